/*
 * Binds image cells of a SimpleAdapter list to images that load in the background. A string value
 * is loaded as an image URL, and a NitrogenFile as a storage thumbnail. Each ImageView is tagged
 * with its key before loading. When a download finishes, the callback finds the view by that tag
 * in the ListView, so a recycled row that now shows another item is left alone. The app icon is
 * shown until the image arrives.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evrinex.Fysc.R;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;

public class AsyncImageViewBinder implements SimpleAdapter.ViewBinder {
	private AsyncImageLoader asyncImageLoader = null;
	private AsyncImageLoader.ImageCallback mLoaderCallBack = null;
	private ListView mListView = null;
	private String mPath = null;

	public AsyncImageViewBinder(ListView listview) {
		mListView = listview;
		asyncImageLoader = new AsyncImageLoader();
		// The key passed back is the URL or the file id, the same value used as the view's tag.
		mLoaderCallBack = new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		};
	}

	/**
	 * Only this constructor gives the loader a storage, which is needed to download NitrogenFile
	 * thumbnails.
	 */
	public AsyncImageViewBinder(ListView listview, MyStorage storage) {
		mListView = listview;
		asyncImageLoader = new AsyncImageLoader(storage);
		mLoaderCallBack = new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		};
	}

	public void setLocalPath(String path) {
		mPath = path;
		// A null path is stored here but not passed on, so the loader keeps its previous path.
		if (asyncImageLoader != null && path != null) {
			asyncImageLoader.setLocalPath(mPath);
		}
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (null != view && null != data) {
			if (view instanceof ImageView) {
				if (data instanceof String) {
					ImageView imageView = (ImageView) view;
					String imageUrl = (String) data;
					imageView.setTag(imageUrl);
					Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, mLoaderCallBack);
					if (cachedImage == null) {
						imageView.setImageResource(R.drawable.fyscicon);
					} else {
						imageView.setImageDrawable(cachedImage);
					}
					return true;
				} else if (data instanceof NitrogenFile) {
					ImageView imageView = (ImageView) view;
					NitrogenFile file = (NitrogenFile) data;
					String tag = file.Id;

					imageView.setTag(tag);
					Drawable cachedImage = asyncImageLoader.loadNitrogenDrawable(file, mLoaderCallBack);
					if (cachedImage == null) {
						imageView.setImageResource(R.drawable.fyscicon);
					} else {
						imageView.setImageDrawable(cachedImage);
					}
					return true;
				}
			}
		}
		// Returning false lets SimpleAdapter apply its default binding for other views and data
		// types.
		return false;
	}
}
