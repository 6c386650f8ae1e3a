/*
 * Maps a file name to a File inside the folder returned by AppContext.getCacheFolder. The other
 * helpers build on that File to give its absolute path or check whether it is a regular file.
 */
package mo.gov.gcs.yearbook.utils;

import android.content.Context;

import java.io.File;

import mo.gov.gcs.yearbook.AppContext;

/**
 * Local Files Service
 */
public class LFS
{
	public static boolean isFile (Context context, String file)
	{
		return fileWithName (context, file).isFile();
	}
	
	public static String filePathWithName (Context context, String file)
	{
		return fileWithName (context, file).getAbsolutePath();
	}
	
	public static File fileWithName (Context context, String file)
	{
		return new File (AppContext.getCacheFolder(context), file);
	}
	
	public static void createCacheFolder (Context context)
	{
		// The returned folder is discarded, so any creation has to happen inside getCacheFolder.
		AppContext.getCacheFolder(context);
	}
}
