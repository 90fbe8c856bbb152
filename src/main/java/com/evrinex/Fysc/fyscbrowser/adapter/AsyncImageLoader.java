/*
 * Loads drawables from URLs or, through MyStorage, from downloaded thumbnail files. A cached copy
 * still held is returned at once; otherwise a background task starts and null is returned. Results
 * are kept in a map of soft references, keyed by URL or by file id, so the garbage collector can
 * reclaim images and a later request downloads them again. When a task finishes on the UI thread,
 * it passes the drawable and its key to the caller's ImageCallback. setLocalPath must be called
 * before thumbnail loads, because the thumbnail task builds its directory and file path from it.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
	private String mPath = null;
	private MyStorage mStorage = null;
	// filled by background tasks while the UI thread reads it
	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	public AsyncImageLoader() {

	}
	public AsyncImageLoader(MyStorage storage) {
		mStorage = storage;
	}
	public void setLocalPath(String path) {
		mPath = path;
	}
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		// A key whose soft reference was cleared falls through, and the image is fetched again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// A URL ending in "null" is treated as having no image, so no task is started.
		if(imageUrl.endsWith("null")) 
			return null;
		new DownloadImageTask().execute(imageUrl, imageCallback);
		return null;

	}

	private class DownloadImageTask extends AsyncTask<Object, Integer, Drawable> {
		String mImgUrl = "";
		ImageCallback mcallback = null;

		protected Drawable doInBackground(Object... params) {
			mImgUrl = (String) params[0];
			mcallback = (ImageCallback) params[1];
			Drawable drawable = loadImageFromUrl(mImgUrl);
			imageCache.put(mImgUrl, new SoftReference<Drawable>(drawable));
			return drawable;
		}

		// 在doInBackground方法执行结束之后在运行,并且运行在UI thread当中 可以对UI空间进行设置

		@Override
		protected void onPostExecute(Drawable result) {
			mcallback.imageLoaded(result, mImgUrl);
		}
	}
	private class DownloadFileTask extends AsyncTask<Object, Integer, Drawable> {
		String mKey = "";
		ImageCallback mcallback = null;

		protected Drawable doInBackground(Object... params) {
			Drawable drawable = null;
			NitrogenFile file = (NitrogenFile) params[0];
			if (file.ThumbnailID == null) {
				return null;
			}

			mcallback = (ImageCallback) params[1];
			if (mStorage != null) {
				File dir = new File(mPath);
				if (!dir.exists()) {
					dir.mkdir();
				}
				String path = mPath + "/" + file.ThumbnailName;
				boolean bSuccess = mStorage.downloadThumbnail(file, path);

				if (bSuccess) {
					String imgUrl = "file://" + path;
					drawable = loadImageFromUrl(imgUrl);
					// Cached under the file id, which matches the key that loadNitrogenDrawable
					// checks and the key the callback receives.
					mKey = file.Id;
					imageCache.put(mKey, new SoftReference<Drawable>(drawable));
				}
			}
			return drawable;
		}

		// 在doInBackground方法执行结束之后在运行,并且运行在UI thread当中 可以对UI空间进行设置

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				mcallback.imageLoaded(result, mKey);
			}
		}
	}

	public Drawable loadImageFromUrl(String url) {
		URL location;
		InputStream stream = null;
		try {
			location = new URL(url);
			// Any malformed URL or I/O failure while opening prints the stack trace and returns
			// null.
			stream = (InputStream) location.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Drawable d = Drawable.createFromStream(stream, "src");
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	public Drawable loadNitrogenDrawable(final NitrogenFile file, final ImageCallback imageCallback) {
		if (imageCache.containsKey(file.Id)) {
			SoftReference<Drawable> softReference = imageCache.get(file.Id);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		if (file.ThumbnailID == null) {
			return null;
		}
		new DownloadFileTask().execute(file, imageCallback);
		return null;

	}
	// 回调的接口，用来把执行的结果返回给UI
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
