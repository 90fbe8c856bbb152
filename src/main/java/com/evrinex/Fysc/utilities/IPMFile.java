package com.evrinex.Fysc.utilities;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.FyscBrowser;

import java.io.File;

public class IPMFile
{
	public static boolean Unpack(String ipmFile)
	{
		// IPM will be unpacked at,
		String sUnpackDir = FyscBrowser.IPMVFILESDIR + "/unpack/";
		File unpackDir = new File(sUnpackDir);
		// only cleanup if this an outside ipm file
		if (!ipmFile.contains(sUnpackDir))
		{
			// create the directory if it does not exist
			if (!unpackDir.exists())
			{
				unpackDir.mkdir();
			}
			// otherwise clean it
			else
			{
				cleanupUnpackDir(unpackDir);
			}
		}

		// current pathname is ipmfile
		// find name of the ipm in <path>/<name>.ipm
		int i = ipmFile.lastIndexOf('/');
		String ipmDir = ipmFile.substring(0, i + 1);

		boolean bSuccess = Firefly.unpackIPM(ipmDir, ipmFile.substring(i + 1,
				ipmFile.length()), sUnpackDir);

		return bSuccess;
	}

	/**
	 * Deletes only direct entries. File.delete leaves a non-empty subfolder in place.
	 */
	public static void cleanupUnpackDir(File unpackDir)
	{
		// delete files in unpack folder
		if (unpackDir.exists())
		{
			File[] files = unpackDir.listFiles();
			for (int j = files.length - 1; j >= 0; --j)
			{
				File f = files[j];
				f.delete();
			}
		}
	}
}
