/*
 * Holds the app's compile-time constants: names, database and cache file names, URL path segments,
 * preference keys, language codes and text sizes. The class has no methods or state, so other code
 * reads these values directly. Several groups only make sense when joined, such as the URL
 * segments after the protocol and host, or the font sizes with their step and level cap.
 */
package mo.gov.gcs.yearbook;

import android.content.Context;
import android.graphics.Color;

public class AppConfig {

    public static final String APP_VERSION           = "1.3.1000";
    public static final String APP_NAME              = "Yearbook";
    public static final String DB_NAME               = "gpcappv2.db";
    /**
     * The cover key and the two file names are distinct strings, so a current and a next cover
     * image can be stored under different names.
     */
    public static final String APP_COVER_CACHE_NAME_KEY     = "appCover";
    public static final String APP_COVER_CACHE_NAME_CURRENT = "app_cover_current.jpg";
    public static final String APP_COVER_CACHE_NAME_NEXT    = "app_cover_next.jpg";

    //Remote Service
    public static final String PATH_PREFIX   = "uploads/cover/app";
    public static final String COVER_PREFIX  = "cover";
    public static final String COVER_SUFFIX  = ".jpg";

    //Local Service
    public static final String RESOURCE_TYPE = ".json";

    public static final String UNDERLINE = "_";
    public static final String SLASH     = "/";

    /**
     * The IDs run from 1 to 8 with no gaps, and each matches a NAME_ constant below except
     * NAME_SYNC_MASTER, which has no ID.
     */
    public static final int ID_BOOK_XML    = 1;
    public static final int ID_EVENT       = 2;
    public static final int ID_MEMBER_HTML = 3;
    public static final int ID_POLICY      = 4;
    public static final int ID_SETTING     = 5;
    public static final int ID_STAT        = 6;
    public static final int ID_STAT_CAT    = 7;
    public static final int ID_TEMPLATE    = 8;

    // For organized database access

    public static final String NAME_BOOK_XML             = "BookXml";
    public static final String NAME_EVENT                = "Event";
    public static final String NAME_MEMBER_HTML          = "MemberHtml";
    public static final String NAME_POLICY               = "Policy";
    public static final String NAME_SETTING              = "Setting";
    public static final String NAME_STAT                 = "Stat";
    public static final String NAME_STAT_CAT             = "StatCat";
    public static final String NAME_SYNC_MASTER          = "SyncMaster";
    public static final String NAME_TEMPLATE             = "Template";

    // For Preference Use

    // SharedPreference Key-Value pair

    public static final String SP_NAME               = APP_NAME + "_sp";
    /**
     * MODE_PRIVATE keeps the preferences file readable only by this app.
     */
    public static final int    SP_MODE               = Context.MODE_PRIVATE;
    /**
     * The intent extra and the preference key both resolve to "i18n".
     */
    public static final String INTENT_I18N           = "i18n";
    public static final String SP_KEY_I18N           = "i18n";
    public static final String SP_KEY_INIT           = "init";
    public static final String SP_KEY_DIRTY          = "dirty";

    public static final String PREF_KEY_Alerts = "alertDialog";
    public static final String PREF_KEY_NewVersionRemindedVer = "NewVersionRemindedVer";

    // For URI usage
    public static final String DOMAIN_BOOK          = "/uploads/book";
    public static final String DOMAIN_SHARE         = "/share";
    public static final String DOMAIN_API           = "/api";
    public static final String URI_SYNC_MASTER      = "/SyncMaster";
    public static final String URI_BOOK_XML         = "/BookXml";
    public static final String URI_STAT_CAT         = "/StatCat";
    public static final String URI_STAT             = "/Stat";
    public static final String URI_EVENT            = "/Event";
    public static final String URI_MEMBER_HTML      = "/MemberHtml";
    public static final String URI_POLICY           = "/Policy";
    /**
     * The share segments are lowercase, while the data segments above are capitalised.
     */
    public static final String URI_SHARE_POLICY     = "/policy";
    public static final String URI_SHARE_STAT       = "/stat";
    public static final String URI_SHARE_EVENT      = "/event";
    public static final String URI_TEMPLATE         = "/Template";
    public static final String URI_SETTING          = "/Setting";

    public static final boolean NO_CACHE_FORCE_FETCH = true;

    public static final String LOG_TAG = "mTag";

    public static final String HOST_PRODUCTION = "app-host.example";
    public static final String HTTP_PROTOCOL = "https://";
    /**
     * Both flags are static final constants, so changing either one needs a rebuild.
     */
    public static final boolean DEBUG_MODE = false;
    public static final boolean PREVIEW_MODE = false;

    public static final String DEFAULT_LANGUAGE = "en";

    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_PT = "pt";
    public static final String LANGUAGE_ZH = "zh";

    // for mail contact
    public static final String EMAIL_DEFAULT  = "\n\nSend From Android";
    public static final String EMAIL_ADDR = "contact@app-host.example";

    // Internationalization

    public static final byte I18N_NONE = 0;
    public static final byte I18N_EN   = 1;
    public static final byte I18N_PT   = 2;
    public static final byte I18N_ZH   = 3;

    // for Text font size adjustment
    public static final float DEFAULT_FONT_SIZE_J = 40.0f;
    public static final float DEFAULT_FONT_SIZE_JR = 32.0f;

    public static final float DEFAULT_FONT_SIZE_T = 18.0f;
    public static final float DEFAULT_FONT_SIZE_TR = 16.0f;
    public static final float DEFAULT_FONT_SIZE_HT = 20.0f;
    public static final float DEFAULT_FONT_SIZE_HJ = 20.0f;

    /**
     * Five steps of 2.0 span 10.0 points, for example 18.0 to 28.0 when starting from
     * DEFAULT_FONT_SIZE_T.
     */
    public static final float FONT_STEP = 2.0f;
    public static final int MAX_FONT_LVL = 5;

    // for Wheel text preference
    public static final int WHEEL_TEXT_COLOR = Color.GREEN;
    /**
     * Unlike the float font sizes above, this size is an int.
     */
    public static final int WHEEL_TEXT_SIZE = 50;
}
