/*
 * Returns a named directory under the app's cache storage and creates it if needed.
 * getDiskCacheFile uses this to place a file name inside a fixed "cover" subdirectory.
 */
package mo.gov.gcs.yearbook.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Caching {
	/*
	 * Return disk cache directory
	 */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        
        // External cache is chosen when storage is mounted or built in (not removable); otherwise
        // the internal app cache is used.
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? 
        		context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();

        File f = new File (cachePath + File.separator + uniqueName);
        // mkdir makes only this last level; the cache root above it comes from the context.
        if (f.isDirectory() == false)
        	f.mkdir();
        
        return f ;
    }
    
    /**
	 * Get disk cache file
	 * 
	 * @param app
	 * @param fileName
	 * @return File object
	 */
    public static File getDiskCacheFile (Context app, String fileName){
    	// Every file goes into "cover", e.g. "a.jpg" becomes <cache>/cover/a.jpg.
    	File f = getDiskCacheDir(app, "cover");
    	
    	return new File(f, fileName);
    }
}
