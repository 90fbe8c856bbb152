/*
 * Builds the app's thumbnail, properties, temp and unpack directory paths under
 * FyscBrowser.IPMVFILESDIR and deletes single files by path. initialize must run before the path
 * fields are read.
 */
package com.evrinex.Fysc.utilities;

import android.app.Activity;

import com.evrinex.Fysc.FyscBrowser;
import com.evrinex.Fysc.R;

import java.io.File;

public class FileUtil
{
	public static String IPMVTHUMBSDIR = "";
	public static String IPMVPROPSDIR = "";
	public static String IPMVTEMPDIR = "";
	public static String IPMVUNPACKDIR = "";

	public static void initialize(Activity app)
	{
		IPMVTHUMBSDIR = FyscBrowser.IPMVFILESDIR
				+ app.getString(R.string.gallery_location_thumbnails);
		IPMVTEMPDIR = FyscBrowser.IPMVFILESDIR + "/temp";
		IPMVPROPSDIR = FyscBrowser.IPMVFILESDIR
				+ app.getString(R.string.gallery_location_properties);
		IPMVUNPACKDIR = FyscBrowser.IPMVFILESDIR + "/unpack";
	}
	
	public static void delete(String filePath)
	{
		File file = new File(filePath);
		// An absent file is skipped, and the boolean result of delete is not passed back to the
		// caller.
		if( file.exists() )
			file.delete();
	}
}
