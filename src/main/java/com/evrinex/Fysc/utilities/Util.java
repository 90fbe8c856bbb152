/*
 * Static, app-wide helpers built on the Activity passed to init: screen shape and orientation
 * queries, resource and asset access, stream-to-file copying, one tracked popup view, and a
 * CPU-speed memory tier used to decide whether a model fits. init must run first; some methods
 * fall back when the activity is null, while others use it directly. downloadFileFromServer
 * combines FileUtil's directory paths with a MyStorage download and returns the local path on
 * success.
 */
package com.evrinex.Fysc.utilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evrinex.Fysc.FyscBrowser;
import com.evrinex.Fysc.R;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;
import com.evrinex.OAuth.NitrogenFileForIPM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import junit.framework.Assert;

public class Util {

	public class ObjectHolder <T> {
		public T object;
	}
	private static Activity activity = null;
	private static Typeface font = null;
	private static View popupWindow = null;
	private static ViewGroup parentOfPopupwindow = null;
	private static String activeModel = null;
	
	public static void init(Activity _activity)
	{
		activity = _activity;
		// The tablet flag is read once from a boolean resource and cached here; it stays false if
		// init is never called.
		isTablet = activity.getResources().getBoolean(R.bool.isTablet);
	}

	private static boolean isTablet;

	public static boolean isTablet() {
		return isTablet;
	}

	public static boolean isLandscape() {
		// Compares the default display's current width and height, so a square display counts as
		// portrait.
		Display display = ((WindowManager)activity.getSystemService(
				Activity.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
        int height = display.getHeight();
        if(width > height) {
            return true;
        }
        else {
        	return false;
        }
	}


	public static void setupBackground(View view)
	{
		RectShape backgroundshape=new RectShape();
		ShapeDrawable background = new ShapeDrawable(backgroundshape);
		Paint paint = background.getPaint();
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.toolbarbackground);
		// REPEAT tiles the toolbar bitmap across the width, and CLAMP extends its edge pixels down
		// the height.
		paint.setShader( new BitmapShader(bitmap,Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.FILL);
		view.setBackgroundDrawable(background);
	}
	
	public static String getString(int stringID)
	{
		// Fails through the JUnit assertion if init has not run, whereas
		// ApplicationResource.getString returns null.
		Assert.assertTrue(activity != null);
		return activity.getResources().getString(stringID);
	}

	public static Activity getActivity()
	{
		return activity;
	}
	
	public static Typeface getFont() {
		// The typeface is loaded from assets on first use and cached for later calls.
		if(font == null) {
			font = Typeface.createFromAsset(activity.getAssets(), 
						"Orbitron Bold.ttf");
		}
		return font;
	}
	
	
	public static void showAsPopupWindow(View view)
	{
		// Only one popup is tracked, so any current one is hidden before the new view is shown and
		// stored.
		Util.dismissPopupWindow();
		view.setVisibility(View.VISIBLE);
		popupWindow = view;
	}
	public static void showAsPopupWindow(ViewGroup parent, View childView)
	{
		parentOfPopupwindow = parent;
		parentOfPopupwindow.addView(childView);
		showAsPopupWindow(childView);
	}
	
	public static boolean dismissPopupWindow()
	{
		// Returns true only if a popup was showing; that popup is hidden, removed from its
		// recorded parent if there is one, and both fields are cleared.
		boolean ok = false;
		if(popupWindow != null)
		{
			popupWindow.setVisibility(View.GONE);
			if(parentOfPopupwindow != null)
				parentOfPopupwindow.removeView(popupWindow);
			popupWindow = null;
			parentOfPopupwindow = null;
			ok = true;
		}
		return ok;
	}
	
	public static void setActiveModel(String activeModelIn)
	{
		activeModel = activeModelIn;
	}
	
	public static String getActiveModel()
	{
		return activeModel;
	}
	
	 private static int _oldScreenOrientation;
	 public static void disableScreenOrientation()
	 {
		 // The previous request is saved so restoreScreenOrientation can put it back; the two
		 // calls must be paired, because a second disable before a restore overwrites the saved
		 // value.
		 _oldScreenOrientation = activity.getRequestedOrientation();
		 if (isLandscape())
			 activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		 else
			 activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		 
	 }
	 public static void restoreScreenOrientation()
	 {
		 activity.setRequestedOrientation(_oldScreenOrientation);
	 }

		public static void detachView(View view)
		{
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent != null)
				parent.removeView(view);
		}
		
		
		public static String getPackageName()
		{
			return activity == null ? "com.lego.mindstorms" : activity.getPackageName();
		}
		
		public static int getResourceID(String name, String subFolder)
		{
			// subFolder is the resource type, such as drawable or raw; the result is 0 when there
			// is no activity or when getIdentifier finds no match.
			return activity == null ? 0 : activity.getResources().getIdentifier(name, subFolder, getPackageName()); 
		}
		
	    public static boolean isAssetExist(String assetName)
	    {
	        boolean bExist = false;
	        if (activity != null)
	        {
		        Resources res = activity.getResources();
		        try 
		        {
		                // Opening the asset is the existence test: a missing asset makes open
		                // throw, and the catch leaves the result false.
		                InputStream is = res.getAssets().open(assetName);
		                if(is != null)
		                {
		                    bExist = true;
		                    is.close();
		                }
		        } 
		        catch (Exception e) 
		        {
		 
		        }
	        }
	        return bExist;
	    }
	    
	    /**
	     * An existing target is deleted first. Data is copied in 4096-byte chunks. The given stream
	     * is closed, and any exception yields false.
	     */
	    static public boolean saveStreamTo(InputStream inputStream, String localFileName)
	    {
	    	boolean success = false;
	        try (BufferedInputStream bufferedInput = new BufferedInputStream(inputStream))
	        {
	            File filePath = new File(localFileName);
	            if(filePath.exists())
	            {
	                filePath.delete();
	            }

	            try (BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(localFileName)))
	            {
	                byte[] excerpt = new byte[4096];
	                int bytesRead = 0;
	                // read returns -1 at end of stream, and only bytesRead bytes are written each
	                // pass, so a final partial chunk of 1000 bytes is copied exactly.
	                while ((bytesRead = bufferedInput.read(excerpt)) != -1) 
	                {
	                	bufferedOutput.write(excerpt,0,bytesRead);
	                }

	                bufferedOutput.flush();
	            }
	        	// success is set only after the output has been flushed and closed, so a failure
	        	// while writing or closing leaves it false.
	        	success = true;
	        } 
	        catch (Exception e)
	        {
	        }
	        return success;
	    }
	    
	    /**
	     * unpack file asset to local disk
	     * @param assetName
	     * @param localFileName
	     */
	    public static boolean unpackAsset(String assetName, String localFileName)
	    {
	    	boolean ok = false;
	        if (activity != null)
	        {
		        Resources res = activity.getResources();
		        try 
		        {
		                InputStream is = res.getAssets().open(assetName);
		                // A missing asset throws from open and is caught here, so the method
		                // returns false.
		                ok = saveStreamTo(is, localFileName);
		        } 
		        catch (Exception e) 
		        {
		 
		        }
	        }
	        return ok;
	    }
	    
	    public static boolean unpackRawResource(int resourceID, String localFileName)
	    {
	    	boolean ok = false;
	        if (activity != null)
	        {
		        Resources res = activity.getResources();
		        try 
		        {
	                // An unknown resource ID throws from openRawResource, which leaves the result
	                // false.
	                ok = saveStreamTo(res.openRawResource(resourceID), localFileName);
		        } 
		        catch (Exception e) 
		        {
		 
		        }
	        }
	        return ok;
	    }

	static private int MaxSizeOfHighEndDevice = 270000000;
	static private int maxSize = 0;	
    public static int getMaxSize() 
    {
		// A value of 0 means the tier is not yet known; it is computed once and cached, but if
		// reading fails it stays 0 and the read is retried on the next call.
		if(maxSize == 0)
		{
	    	String[] DATA = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
	    	ProcessBuilder processBuilder = new ProcessBuilder(DATA);
	    	Process process;
			try 
			{
				process = processBuilder.start();
		    	InputStream is = process.getInputStream();
		    	if (is != null) 
		    	{
		    	    Writer writer = new StringWriter();

		    	    char[] buffer = new char[1024];
		    	    try 
		    	    {
		    	        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    	        int n;
		    	        while ((n = reader.read(buffer)) != -1) 
		    	        {
		    	            writer.write(buffer, 0, n);
		    	        }
		    	    } 
		    	    finally
		    	    {
		    	        is.close();
		    	    }
		    	    // Newlines are stripped so the file's single number parses; for example, a
		    	    // reading of 1200000 is at least 1000000 but below 1600000, so maxSize becomes
		    	    // 160000000.
		    	    String lineStr = writer.toString().replace("\n", ""); 
		    	    long cpuSpeed = Long.parseLong(lineStr);
		    	    if(cpuSpeed >= 1600000)
		    	    	maxSize = MaxSizeOfHighEndDevice;
		    	    else if(cpuSpeed >= 1000000)
		    	    	maxSize = 160000000;  
		    	    else
		    	    	maxSize = 10000000;      
		    	}
				
			} 
			catch (IOException e) 
			{
				// After an I/O failure maxSize stays 0, so isManagedSize rejects any positive
				// estimate.
				e.printStackTrace();
			} 
		}
    	return maxSize;
    }
    
    // check if its safe to load model size of NumProtoTriangles, RawVertexDataSize
    public static boolean isManagedSize(long NumProtoTriangles, long RawVertexDataSize)
    {
    	boolean isManagedSize = true;
    	// Example: 1,000,000 triangles with 20,000,000 bytes of vertex data give 54,000,000 +
    	// 20,000,000 = 74,000,000, which passes on the 160000000 tier and fails on the 10000000
    	// tier.
    	long TotalEstimatedMemory = 54 * NumProtoTriangles + RawVertexDataSize;
    	if(TotalEstimatedMemory > getMaxSize())
    	{
    		isManagedSize = false;
    		Log.e("Fysc",String.valueOf(TotalEstimatedMemory));
    	}
    			
    	return isManagedSize;
    }
    
    public static boolean isHighEndDevice()
    {
    	// True only for the top tier, meaning the CPU reported at least 1600000.
    	return Util.getMaxSize() >= MaxSizeOfHighEndDevice;
    }
    
    public static boolean isManagedSize(NitrogenFile file)
    {
    	boolean isManagedSize = true;
    	// A file reporting zero for both counts carries no size data and is accepted without a
    	// check.
    	if(file.NumProtoTriangles != 0 || file.RawVertexDataSize != 0)
    		isManagedSize = Util.isManagedSize(file.NumProtoTriangles, file.RawVertexDataSize);
    	return isManagedSize;
    }
    
	public static String downloadFileFromServer(MyStorage storage,
			NitrogenFile item, Handler msgHandler, AsyncTask asyncTask)
	{
		/*
		 * Create necessary directories;
		 */
		File theDir = new File(FyscBrowser.IPMVFILESDIR);

		// mkdir creates only the last path element, so the base directory is made first because
		// the thumbnail and property directories sit under it.
		if (!theDir.exists())
		{
			theDir.mkdir();
		}
		File theThumbDir = new File(FileUtil.IPMVTHUMBSDIR);
		if (!theThumbDir.exists())
		{
			theThumbDir.mkdir();
		}
		File propsDir = new File(FileUtil.IPMVPROPSDIR);
		if (!propsDir.exists())
		{
			propsDir.mkdir();
		}

		// Get full file path and name
		String filePath = FyscBrowser.IPMVFILESDIR + "/" + item.PersistentFileName;
		String thumbIconPath = FileUtil.IPMVTHUMBSDIR + "/"
				+ item.PersistentThumbsName;
		String propertyPath = FileUtil.IPMVPROPSDIR + "/"
				+ item.PersistentPropsName;

		// Setup download message handler
		storage.setMessageHandler(msgHandler);

		boolean bSuccess = storage.download(item, filePath, propertyPath,
				asyncTask);

		// The thumbnail is fetched only after a successful download and never for
		// NitrogenFileForIPM items; its outcome does not change the returned path.
		if (bSuccess && !(item instanceof NitrogenFileForIPM))
		{
			// Save Thumbnail
			storage.downloadThumbnail(item, thumbIconPath);
		}

		if (!bSuccess)
		{
			// A failed main download yields null, so callers can test the return value for
			// success.
			filePath = null;
		}

		return filePath;

	}
	
}
