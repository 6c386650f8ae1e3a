/*
 * Reads and writes one SharedPreferences file, named and opened in the mode set by AppConfig. It
 * holds the cover cache name, the chosen locale and generic String, Integer or Boolean values.
 * Each setter opens an editor and commits synchronously; the getters return defaults when a key is
 * missing.
 */
package mo.gov.gcs.yearbook.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;

public class Preference {
	
	
	public static String getCoverCacheName (Context context) {
		
		SharedPreferences spf = getSharedPerference (context);
		// Gives APP_COVER_CACHE_NAME_CURRENT until a name has been stored.
		return spf.getString(AppConfig.APP_COVER_CACHE_NAME_KEY, AppConfig.APP_COVER_CACHE_NAME_CURRENT);
	}
	
	public static void setCoverCacheName (Context context, String cacheFileName) {
		
		SharedPreferences spf = getSharedPerference (context);
		SharedPreferences.Editor editor = spf.edit ();
		
		editor.putString(AppConfig.APP_COVER_CACHE_NAME_KEY, cacheFileName);
		
		// commit writes synchronously on the calling thread, so the value is saved before this
		// method returns.
		editor.commit ();
	}
	
	
	public static Locale loadLocale (Context context)
	{
		SharedPreferences spf = getSharedPerference (context);
		
		// AppContext maps the stored language code to an i18n value and then to a Locale; when
		// nothing is stored, an empty code is passed.
		return AppContext.getLocaleByI18n(AppContext.getI18nByLanguage (
				spf.getString(AppConfig.SP_KEY_I18N, "")));
	}
	
	public static void storeLocale (Context context, Locale locale)
	{
		SharedPreferences spf = getSharedPerference (context);
		SharedPreferences.Editor editor = spf.edit ();
		// Only the lower-cased language part is kept, so region is lost, e.g. zh_TW is stored as
		// "zh".
		editor.putString(AppConfig.SP_KEY_I18N, locale.getLanguage().toLowerCase(locale));
		
		editor.commit ();
	}
	
	public static void storePreference (Context context, String key, Object value)
	{
		// A null context makes this a silent no-op.
		if (context == null) return;
		
		SharedPreferences spf = getSharedPerference (context);
		SharedPreferences.Editor editor = spf.edit ();
		// Types are matched by exact class, so any other type, e.g. Long, commits an empty edit. A
		// null value throws on getClass.
		if (String.class.equals(value.getClass())) 		editor.putString(key, (String)value);
		else if (Integer.class.equals(value.getClass())) 	editor.putInt(key, (Integer)value);
		else if (Boolean.class.equals(value.getClass()))	editor.putBoolean(key, (Boolean)value);
		
		editor.commit ();
	}
	
	/**
	 * Type only support String/Integer/Boolean
	 * @param context
	 * @param type
	 * @param key
	 * @return stored value, or null for an unsupported type
	 */
	public static Object getPreference (Context context, Class type, String key)
	{
		if (context == null) return null;
		Object value = null;
		
		SharedPreferences spf = getSharedPerference (context);
		// Missing keys read as "", 0 or false, so an unset value cannot be told apart from a
		// stored default.
		if (String.class.equals(type)) value = spf.getString(key, "");
		else if (Integer.class.equals(type)) value = spf.getInt(key, 0);
		else if (Boolean.class.equals(type)) value = spf.getBoolean(key, false);
		
		return value;
	}
	
	private static SharedPreferences getSharedPerference (Context context)
	{
		// Every method here goes through this one file and mode, reached through the application
		// context.
		return context.getApplicationContext().getSharedPreferences(AppConfig.SP_NAME, AppConfig.SP_MODE);
	}
}
