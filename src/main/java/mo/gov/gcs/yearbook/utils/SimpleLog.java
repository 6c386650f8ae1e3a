/*
 * Wraps Log.i and Log.w behind a global flag that starts off, so nothing is logged until
 * setEnable(true). The typed mark overloads turn their value into a string with an optional prefix
 * and pass it to mark(String). The tag is empty until setTag is called.
 */
package mo.gov.gcs.yearbook.utils;

import android.util.Log;

public class SimpleLog {
	private static boolean _isEnable = false;
	private static String _logTag = "";
	
	
	public static void mark (byte info) {
		mark ("", info);
	}
	public static void mark (String pre, byte info) {
		// e.g. mark("n=", (byte)5) logs "n=5".
		mark (pre + String.valueOf(info));
	}
	
	
	public static void mark (int info) {
		mark ("", info);
	}
	public static void mark (String pre, int info) {
		mark (pre + String.valueOf(info));
	}
	
	
	public static void mark (float info) {
		mark ("", info);
	}
	public static void mark (String pre, float info) {
		mark (pre + String.valueOf(info));
	}
	
	
	public static void mark (long info) {
		mark ("", info);
	}
	public static void mark (String pre, long info) {
		mark (pre + String.valueOf(info));
	}
	
	
	public static void mark (boolean info) {
		mark ("", info);
	}
	public static void mark (String pre, boolean info) {
		mark (pre + String.valueOf(info));
	}
	
	
	public static void mark (String info)
	{
		if (isEnable ()) Log.i(_logTag, info);
	}
	
	public static void warn (String info)
	{
		// Warnings get a "**** ---- " prefix so they stand out among the info lines.
		if (isEnable ()) Log.w(_logTag, "**** ---- " + info);
	}
	
	
	public static void setEnable (boolean isEnable)
	{
		_isEnable = isEnable;
	}
	
	public static void setTag (String tag)
	{
		_logTag = tag;
	}
	
	
	private static boolean isEnable ()
	{
		return _isEnable;
	}
}
