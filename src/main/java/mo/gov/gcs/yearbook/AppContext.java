/*
 * Application object that starts the app and holds state for the whole process. onCreate
 * initialises xUtils and logging. It copies the bundled database from assets on first launch,
 * guarded by a stored flag, then sets up Fetcher, Octopus, ImageLoader, DownloadQueue and
 * DownloadManager and installs AppException as the crash handler. At runtime it tracks the
 * foreground context through a weak reference, maps download tags to operations, feeds the shared
 * DownloadQueue into DownloadManager and refreshes the download or book page when the queue
 * changes. checkUpdate expects the present context to be an AppInit and either shows an update
 * dialog or moves on to Privacy; other helpers build locales, server URIs and share links from the
 * chosen language.
 */
package mo.gov.gcs.yearbook;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telnoro.progressbutton.ProgressButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.activities.Privacy;
import mo.gov.gcs.yearbook.fragments.BookCat;
import mo.gov.gcs.yearbook.fragments.DownloadPage;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.helpers.DownloadQueue;
import mo.gov.gcs.yearbook.helpers.Fetcher;
import mo.gov.gcs.yearbook.helpers.ImageLoader;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.PageStatus;
import mo.gov.gcs.yearbook.utils.Preference;
import mo.gov.gcs.yearbook.utils.Reachability;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.IOUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class AppContext extends Application {

    /**
     * Page status per activity class, not per instance, so two instances of one activity class
     * share one entry.
     */
    private Map<Class, PageStatus> _actStatus;
    /**
     * Held weakly so the application does not keep a finished activity alive; get() can return
     * null once the activity is collected.
     */
    private WeakReference<Context> _presentContext;
    /**
     * Tag to download operation; pushOp keeps the first operation registered under a tag.
     */
    private Map<String, DownloadManager.Operation> _opMap;
    private byte _presentI18n;
    /**
     * currentOP, currentOPTag and currentButton hold a pending resume set through their setters;
     * singleResume consumes and clears all three.
     */
    private DownloadManager.Operation currentOP;
    private String currentOPTag;
    private ProgressButton currentButton;
    /**
     * Starts at 0 in initVariables; only stored and returned here.
     */
    private int _presentNetworkInfo;
    /**
     * False until setAllow3G is called; only stored and returned here.
     */
    private boolean _allow3G;

    /**
     * Kept so checkUpdate can skip while an earlier update dialog is still showing.
     */
    private AlertDialog _checkUpdateDialog;

    @Override
    public void onCreate() {
        super.onCreate();

        // xUtils is initialised before initStack, so the helpers set up there start after it; the
        // library's debug output is turned off.
        x.Ext.init(this);
        x.Ext.setDebug(false);

        SimpleLog.setTag(AppConfig.LOG_TAG);
        SimpleLog.setEnable(true);

        SimpleLog.mark("-----AppContext start to create");

        initStack();
    }

    private void initStack() {
        // Database first, so the bundled file is in place before Fetcher, Octopus and the other
        // helpers are set up.
        initDatabase();
        initVariables();
    }

    private void initDatabase() {
        // postInitDB stores this flag after a successful copy, so the bundled database is copied
        // once and left untouched on later launches.
        boolean dirty = (Boolean) Preference.getPreference(this, Boolean.class, AppConfig.SP_KEY_DIRTY);

        if (dirty) return;
        try {
            // If initDB throws, postInitDB is skipped and the flag stays unset, so the copy is
            // tried again on the next launch.
            initDB();
            postInitDB();
        } catch (IOException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        }
    }

    private void initVariables() {
        // The argument is evaluated before the call, so AppException captures the previous default
        // handler before this one replaces it.
        Thread.setDefaultUncaughtExceptionHandler(AppException.newInstance());

        SimpleLog.mark("setup Fetcher...");
        Fetcher.client().setup(this);

        SimpleLog.mark("setup Octopus...");
        Octopus.client().setup(this);

        SimpleLog.mark("setup ImageLoader...");
        ImageLoader.client().setup(this);

        SimpleLog.mark("setup DownloadQueue...");
        DownloadQueue.my().setup(this);

        SimpleLog.mark("setup DownloadManager...");
        DownloadManager.client().setup(this);

        _actStatus = new HashMap<>();
        _opMap = new HashMap<>();

        _presentNetworkInfo = 0;
        _allow3G = false;
    }

    /* database: copies the bundled database from assets into the app's database folder */
    public void initDB() throws IOException {
        // The target path is built by hand under the package's data folder; FileOutputStream
        // truncates, so an existing database file is overwritten.
        String dbPath = "/data/data/" + getPackageName() + "/databases/" + AppConfig.DB_NAME;
        InputStream in = getAssets().open(AppConfig.DB_NAME);
        File db = new File(dbPath);

        // Creates the databases folder when it does not exist yet, since FileOutputStream does not
        // create parent folders.
        db.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(db);
            IOUtil.copy(in, out);
        } finally {
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(out);
        }
    }

    public void postInitDB() {
        // Marks the copy as done; initDatabase reads the flag on each start.
        Preference.storePreference(this, AppConfig.SP_KEY_DIRTY, true);
    }

    public void silenceFetch() {
        // Probes the current host on port 80 and submits a FETCH job only when it is reachable;
        // both outcomes are only logged.
        Reachability checker = new Reachability(this, AppContext.getCurrentHost(), 80, new Reachability.Callback() {
            @Override
            public void reachable(byte state) {
                if (!Fetcher.client().submit(Fetcher.FETCH)) {
                    SimpleLog.mark("fetch fail...");
                } else {
                    SimpleLog.mark("fetch start");
                }
            }

            @Override
            public void unreachable(byte state) {
                SimpleLog.mark("unreachable: " + state);
            }
        });

        checker.execute();
    }

    public void checkUpdate() {
        // Prevents a second dialog from stacking when this is called again while one is showing.
        if(_checkUpdateDialog!=null && _checkUpdateDialog.isShowing()) {
            SimpleLog.mark("app: checkUpdate skip");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getPresentContext());
        SimpleLog.mark("app: checkUpdate start");
        try {
            // App metadata comes from the Setting row with slug app_meta_android; when no row is
            // found, startup goes straight to Privacy without a dialog.
            Setting appm = Octopus.client().findFirstWith(Setting.class, WhereBuilder.b("slug", "=", "app_meta_android"));
            if(appm!=null){
                String appMeta = appm.getValue();
                SimpleLog.mark("app: appMeta" + appMeta);
                if(appMeta==null) return;
                JSONObject jObj = new JSONObject(appMeta);

                String verChk = "";
                String verKey = "appVersion";
                String msgKey = "msg-key";
                String minAppVerionKey = "minAppVerion";
                String  linkKey= "appLink";
                SimpleLog.mark("app: minAppVerionKey:"+minAppVerionKey);
                SimpleLog.mark("app: verKey:"+verKey);
                // The minimum version is optional. Without it verChk has no three dot-separated
                // parts, so its value is 0 and the update cannot be mandatory.
                if (jObj.has(minAppVerionKey)) {
                    verChk = jObj.getString(minAppVerionKey);
                }
                // appVersion, appLink and msg-key are required: getString throws JSONException
                // when one is missing, and the catch below sends the user to Privacy.
                String newVer = jObj.getString(verKey);

                // The last version the user was prompted about; empty until the first prompt
                // stores one.
                String remindedVer = (String) Preference.getPreference(this, String.class, AppConfig.PREF_KEY_NewVersionRemindedVer);

                String curVer = "";
                try {
                    curVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    SimpleLog.mark("app: Cannot get app version:" + e.toString());
                    // If the package version cannot be read, the reminded version is used as the
                    // current one.
                    curVer = remindedVer;
                }
                // With no reminded version, the installed one is the base. For example, installed
                // 1.2.0 and appVersion 1.3.0 give needUpdate true and store 1.3.0, so the next
                // start compares 1.3.0 with 1.3.0 and skips the optional prompt.
                if (remindedVer==null || "".equals(remindedVer)) {
                    remindedVer = curVer;
                    SimpleLog.mark("app: current_ver:" + curVer);
                } else {
                    SimpleLog.mark("app: current_ver(pref):" + remindedVer);
                }
                String link = jObj.getString(linkKey);
                // getIt: the installed version is below the minimum, so the update is mandatory
                final boolean getIt = compareVersionNames(curVer, verChk);
                // True when the update is mandatory or the latest version is newer than the last
                // one the user was prompted about.
                boolean needUpdate = getIt || compareVersionNames(remindedVer, newVer);
                SimpleLog.mark("app: latest_ver:" + newVer);
                SimpleLog.mark("app: needUpdate:" + needUpdate);
                // The dialog text comes from the Template row whose slug is the msg-key value;
                // with no such row the message stays empty.
                Template msg = Octopus.client().findFirstWith(Template.class, WhereBuilder.b("slug", "=", jObj.getString(msgKey)));
                String querySelected = "";
                byte i18n = this.getI18n();
                if (msg != null) {
                    // Any language other than EN or PT, ZH included, uses the Chinese content.
                    switch (i18n) {
                        case AppConfig.I18N_EN:
                            querySelected = msg.getContentEn();
                            break;
                        case AppConfig.I18N_PT:
                            querySelected = msg.getContentPt();
                            break;
                        default:
                            querySelected = msg.getContentZh();
                            break;
                    }
                }
                final String appLink = link;
                final String latestVer = newVer;

                if (needUpdate) {
                    // Stored before the dialog is shown, so declining still counts as having been
                    // reminded about this version.
                    Preference.storePreference(this, AppConfig.PREF_KEY_NewVersionRemindedVer, latestVer);
                    builder.setTitle(R.string.app_name)
                            .setMessage(querySelected)
                            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                    // started from the application context; the AppInit screen is
                                    // then finished.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(appLink));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AppContext.this.startActivity(intent);
                                    ((AppInit) AppContext.this.getPresentContext()).finish();
                                    SimpleLog.mark("app:ok clicked");
                                }
                            });

                    // The No button exists only for an optional update; a mandatory one offers
                    // only Yes, which leaves the app screen.
                    if (!getIt) {
                        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                {
                                    // Declining continues to Privacy, the same way as when no
                                    // update is needed.
                                    AppInit presentContext = (AppInit) getPresentContext();
                                    if (presentContext != null) {
                                        presentContext.startActivity(new Intent(presentContext, Privacy.class));
                                        presentContext.finish();

                                    }
                                }
                            }
                        });
                    }
                    // Not cancelable, so a back press or an outside touch cannot dismiss it; the
                    // user must choose a button.
                    builder.setCancelable(false);
                    _checkUpdateDialog = builder.create();
                    _checkUpdateDialog.show();

                }else{
                    // No update needed: continue straight to Privacy.
                    AppInit presentContext = (AppInit) getPresentContext();
                    if (presentContext != null) {
                        presentContext.startActivity(new Intent(presentContext, Privacy.class));
                        presentContext.finish();
                    }
                }

            }else{
                AppInit presentContext = (AppInit) getPresentContext();
                if (presentContext != null) {
                    presentContext.startActivity(new Intent(presentContext, Privacy.class));
                    presentContext.finish();
                }
            }
        } catch (JSONException | DbException e) {
            // Bad metadata or a failed query does not block startup; the user proceeds to Privacy.
            e.printStackTrace();
            AppInit presentContext = (AppInit) getPresentContext();
            if (presentContext != null) {
                presentContext.startActivity(new Intent(presentContext, Privacy.class));
                presentContext.finish();
            }
        }
    }

    public String getStringFromRes(int id) {
        return this.getResources().getString(id);
    }

    public int getColorFromRes(int id) {
        return this.getResources().getColor(id);
    }

    /**
     * Width in pixels from the default display's metrics; getScreenHeight reads the height the
     * same way.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }

    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels;
    }

    public void setUserConfiguration(Configuration configuration) {
        // Applies the configuration, for example a new locale, to the base context's resources and
        // keeps the current display metrics.
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    public static Locale getLocaleByI18n(byte i18n) {
        SimpleLog.mark("input: " + i18n);
        String lang = "zh";

        switch (i18n) {
            case AppConfig.I18N_EN: {
                lang = "en";
                break;
            }
            case AppConfig.I18N_PT: {
                lang = "pt";
                break;
            }
            case AppConfig.I18N_ZH: {
                lang = "zh";
                break;
            }
            default: {
                // Any other value follows the device language, and anything besides en or pt falls
                // back to zh; a device language of fr gives zh.
                String currLang = Locale.getDefault().getLanguage();

                SimpleLog.mark("default: " + currLang);

                if (currLang.equals("en")) {
                    lang = "en";
                } else if (currLang.equals("pt")) {
                    lang = "pt";
                } else {
                    lang = "zh";
                }

                SimpleLog.mark("set: " + lang);
            }
        }

        return new Locale(lang);
    }

    /**
     * Normalises a language code: en, pt and zh pass through, and any other code, null included,
     * becomes zh.
     */
    public static String getLanguage(String code) {
        if ("en".equals(code)) {
            return "en";
        } else if ("pt".equals(code)) {
            return "pt";
        } else if ("zh".equals(code)) {
            return "zh";
        }

        return "zh";
    }

    /**
     * Reverse mapping; unknown codes give I18N_NONE rather than a default language.
     */
    public static byte getI18nByLanguage(String lang) {
        SimpleLog.mark("Input i18n: " + lang);

        if ("en".equals(lang)) {
            return AppConfig.I18N_EN;
        } else if ("pt".equals(lang)) {
            return AppConfig.I18N_PT;
        } else if ("zh".equals(lang)) {
            return AppConfig.I18N_ZH;
        }

        return AppConfig.I18N_NONE;
    }

    /**
     * Resolves a data name to its server URI; unknown names return null, and a null name throws
     * NullPointerException from name.equals.
     */
    public static String getURIByName(String name) {
        if (name.equals(AppConfig.NAME_SYNC_MASTER))
            return AppConfig.URI_SYNC_MASTER;

        if (name.equals(AppConfig.NAME_BOOK_XML))
            return AppConfig.URI_BOOK_XML;

        if (name.equals(AppConfig.NAME_EVENT))
            return AppConfig.URI_EVENT;

        if (name.equals(AppConfig.NAME_MEMBER_HTML))
            return AppConfig.URI_MEMBER_HTML;

        if (name.equals(AppConfig.NAME_POLICY))
            return AppConfig.URI_POLICY;

        if (name.equals(AppConfig.NAME_SETTING))
            return AppConfig.URI_SETTING;

        if (name.equals(AppConfig.NAME_STAT))
            return AppConfig.URI_STAT;

        if (name.equals(AppConfig.NAME_STAT_CAT))
            return AppConfig.URI_STAT_CAT;

        if (name.equals(AppConfig.NAME_TEMPLATE))
            return AppConfig.URI_TEMPLATE;

        return null;
    }

    public static String getImageURI(String fileName) {
        return "https://" + getCurrentHost() + "/uploads/book/" + fileName;
    }

    public static String getCoverURI(String fileName) {
        return "https://" + getCurrentHost() + "/uploads/cover/app/cover_" + fileName + ".jpg";
    }

    /**
     * Like getURIByName but returns the ID; NAME_SYNC_MASTER has no entry here, so it yields 0
     * like any unknown name.
     */
    public static int getIdByName(String name) {
        if (name.equals(AppConfig.NAME_BOOK_XML))
            return AppConfig.ID_BOOK_XML;

        if (name.equals(AppConfig.NAME_EVENT))
            return AppConfig.ID_EVENT;

        if (name.equals(AppConfig.NAME_MEMBER_HTML))
            return AppConfig.ID_MEMBER_HTML;

        if (name.equals(AppConfig.NAME_POLICY))
            return AppConfig.ID_POLICY;

        if (name.equals(AppConfig.NAME_SETTING))
            return AppConfig.ID_SETTING;

        if (name.equals(AppConfig.NAME_STAT))
            return AppConfig.ID_STAT;

        if (name.equals(AppConfig.NAME_STAT_CAT))
            return AppConfig.ID_STAT_CAT;

        if (name.equals(AppConfig.NAME_TEMPLATE))
            return AppConfig.ID_TEMPLATE;

        return 0;
    }

    /**
     * App-specific external folder under Downloads, created if missing; mkdirs on an existing
     * folder changes nothing.
     */
    public static File getCacheFolder(Context context) {
        File cacheFolder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yearbook");

        cacheFolder.mkdirs();

        return cacheFolder;
    }

    /**
     * True only when vTarget is strictly newer, and equal versions return false; ("1.2.3",
     * "1.3.0") compares 10203 with 10300 and returns true.
     */
    public static boolean compareVersionNames(String vBase, String vTarget) {
        return versionNameToValue(vTarget) > versionNameToValue(vBase);
    }

    /**
     * Packs major.minor.patch into one int with weights 10000, 100 and 1, so 1.2.3 gives 10000 +
     * 200 + 3 = 10203.
     */
    public static int versionNameToValue(String versionNumber) {
        String numbers[] = versionNumber.split("\\.");
        int versionNameValue = 0;
        int unitMulti = 10000;

        if(numbers.length != 3){
            return 0;
        }

        for(String number : numbers){
            // A non-numeric part throws NumberFormatException from Integer.valueOf.
            versionNameValue += Integer.valueOf(number) * unitMulti;
            unitMulti /= 100;
        }

        SimpleLog.mark("Version is: "+versionNameValue);
        return versionNameValue;
    }

    /* copy all png images from assets */
    public void copyImageFromAsset() {
        String[] fileArray = null;

        try {
            // Lists only the top level of assets, so png files in subfolders are not copied.
            fileArray = getAssets().list("");
        } catch (IOException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        }

        if (fileArray == null)
            return;

        // Each file is copied on its own; an IOException is logged and the loop moves on to the
        // next file.
        for (String file: fileArray) {
            if (!file.endsWith(".png"))
                continue;

            InputStream in = null;
            OutputStream out = null;

            try {
                in = getAssets().open(file);
                // The destination comes from LFS.fileWithName for the same file name.
                File outputFile = LFS.fileWithName(this, file);
                out = new FileOutputStream(outputFile);

                copyFile(in, out);
                in.close();
                out.flush();
                out.close();

                SimpleLog.mark(file + " copied...");
            } catch (IOException e) {
                SimpleLog.mark(e.getLocalizedMessage());
            } finally {
                // Streams are closed again here so they are released even when the copy fails
                // midway; errors while closing are ignored.
                try {
                    if (in != null) in.close();
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException ee) {
                    // ignore;
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed, because the caller
     * owns both.
     */
    public void copyFile(InputStream src, OutputStream dst) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = src.read(buffer)) != -1) dst.write(buffer, 0, read);
    }

    public String readJsonFromAsset(String jsonFile) throws IOException {
        // Lines are joined without newline characters, which keeps JSON valid since line breaks
        // are only whitespace there; the reader is closed in finally.
        BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open(jsonFile)));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }

        return sb.toString();
    }

    public static String getCurrentHost() {
        return "yearbook.example";
    }

    public String getShareHost() {
        return "yearbook.example";
    }

    public String getShareUrl(String id, String theme) {
        byte i18n = getI18n();
        String lang = "zh";

        switch (i18n) {
            case AppConfig.I18N_EN: {
                lang = "en";
                break;
            }
            case AppConfig.I18N_PT: {
                lang = "pt";
                break;
            }
            default: {
                lang = "zh";
            }
        }
        return "https://" + getShareHost() + "/" + lang + AppConfig.DOMAIN_SHARE + id + theme;
    }

    public void createDialog(int resId, String msg){
        // No dialog is shown when no context was ever set; the title is a string resource and the
        // Yes button only closes the dialog.
        if(_presentContext!=null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_presentContext.get());
            builder.setTitle(resId)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_yes, null)
                    .setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Requires currentOP and currentButton to be set. Switches the button icon to pause,
     * re-registers the op under its tag when there is one, resumes it, clears the pending state
     * and starts the downloader if it is idle.
     */
    public void singleResume() {
        final DownloadManager.Operation op = currentOP;
        final String opTag = currentOPTag;
        currentButton.setUnpinnedDrawable(getResources().getDrawable(R.drawable.pause));
        if (opTag != null) {
            AppContext.this.pushOp(opTag, op);
        }
        op.resume();
        currentOP = null;
        currentOPTag = null;
        currentButton = null;
        AppContext.this.resumeOp();
    }

    /**
     * Synchronized on the application so map and queue updates from several threads do not
     * interleave; a tag keeps its first operation, and an operation already queued is not added
     * twice.
     */
    public synchronized void pushOp(String tag, DownloadManager.Operation op) {
        if (!_opMap.containsKey(tag)) {
            _opMap.put(tag, op);
        }

        if (!opInQueue(op)) {
            DownloadQueue.my().push(op);
        }
    }

    /**
     * Same as pushOp, but a new operation goes to the head of the queue so it is downloaded next.
     */
    public synchronized void pushOpAtFront(String tag, DownloadManager.Operation op) {
        if (!_opMap.containsKey(tag)) {
            _opMap.put(tag, op);
        }

        if (!opInQueue(op)) {
            DownloadQueue.my().pushAtFront(op);
        }
    }

    /**
     * Removes and returns the first operation that is not paused; paused ones keep their place. [A
     * paused, B, C] returns B and leaves [A, C]; an empty or all-paused queue returns null.
     */
    public synchronized DownloadManager.Operation popOp() {
        Vector<DownloadManager.Operation> queue = getQueue();

        if (queue == null) return null;

        DownloadManager.Operation op = null;
        int limit = queue.size();

        for (int i = 0; i < limit; i++) {
            if (queue.get(i).getStatus() != DownloadManager.S_PAUSED) {
                op = queue.remove(i);
                break;
            }
        }

        // When the download page is on screen, it is told to refresh so the removed item leaves
        // its list.
        if (op != null && isMainBoard()) {
            if (((MainBoard)_presentContext.get()).getPresentPage().getId() == MainBoard.Category.ID_DL_PAGE) {
                DownloadPage page = (DownloadPage) presentFragment();

                if (page != null) page.onDataSetChanged();
            }
        }

        return op;
    }

    public synchronized void resumeOp() {
        // Starting only when idle keeps a second download run from starting while one is active.
        if (DownloadManager.client().isIdle()) {
            DownloadManager.client().download();

            SimpleLog.mark("Op resumed.");
        }
    }

    public synchronized void removeOp() {

    }

    public synchronized boolean opInQueue(DownloadManager.Operation op) {
        // Membership uses Vector.contains, which compares with equals.
        return getQueue().contains(op);
    }

    public synchronized Vector<DownloadManager.Operation> getQueue() {
        return DownloadQueue.my().getQueue();
    }

    public DownloadManager.Operation getOperationFromMap(String tag) {
        return _opMap.get(tag);
    }

    public boolean isOperationExist(String tag) {
        return _opMap.containsKey(tag);
    }

    public Fragment presentFragment() {
        // Only an exact MainBoard instance counts; its fragment is looked up by the tag of the
        // present category, and null is returned otherwise.
        if (_presentContext != null) {
            if (_presentContext.get().getClass().equals(MainBoard.class)) {
                MainBoard mainBoard = (MainBoard) _presentContext.get();
                MainBoard.Category category = mainBoard.getPresentPage();

                return mainBoard.getFragmentManager().findFragmentByTag(category.getTag());
            }
        }

        return null;
    }

    public boolean isMainBoard() {
        // Also checks the weakly held referent, which may have been collected.
        return _presentContext != null && _presentContext.get() != null && _presentContext.get().getClass().equals(MainBoard.class);
    }

    public void clearMap() {
        _opMap.clear();
    }

    /**
     * Destroys the AppStack, clears page statuses and ends the process with System.exit(0), so
     * nothing after this runs.
     */
    public void exit() {
        AppStack.sharedInstance().destory();
        _actStatus.clear();
        System.exit(0);
    }

    public void debugClear() {
        File cacheFolder = getCacheFolder(this);

        // Deletes only files directly inside the cache folder whose names contain .pdf, .png or
        // .jpg anywhere, so a.pdf.part is removed too; subfolders are left alone.
        if (cacheFolder.isDirectory()) {
            for (File file: cacheFolder.listFiles()) {
                if (file.isFile()) {
                    String absoluteName = file.getAbsolutePath();
                    String[] tmpName = absoluteName.split("/");
                    // Same as file.getName(): the part after the last slash.
                    String onlyName = tmpName[tmpName.length - 1];

                    if (onlyName.contains(".pdf") || onlyName.contains(".png") || onlyName.contains(".jpg")) {
                        file.delete();
                    }
                }
            }
        }

        // Forgets every operation and empties the shared queue, then reloads the book category if
        // it is on screen so it reflects the deleted files.
        _opMap.clear();
        getQueue().clear();

        if (_presentContext !=  null) {
            if (_presentContext.get().getClass() == MainBoard.class) {
                MainBoard mainBoard = (MainBoard) _presentContext.get();
                MainBoard.Category category = mainBoard.getPresentPage();

                if (category.getId() == MainBoard.Category.ID_BOOK_CAT) {
                    BookCat bookCat = (BookCat) mainBoard.getFragmentManager().findFragmentByTag(category.getTag());

                    bookCat.reloadData();
                }
            }
        }
    }

    public byte getI18n() {
        return _presentI18n;
    }

    public void setI18n(byte i18n) {
        this._presentI18n = i18n;
    }

    public Context getPresentContext() {
        // Null when no context was set or when the weakly held one has been collected.
        return _presentContext == null ? null : _presentContext.get();
    }

    public void setPresentContext(Context presentContext) {
        // Each call wraps the context in a new weak reference, replacing the previous one.
        this._presentContext = new WeakReference<>(presentContext);
    }

    public void setContextStatus(Context context, PageStatus status) {
        // Keyed by class, so a later call for another instance of the same class overwrites the
        // status.
        _actStatus.put(context.getClass(), status);
    }

    public PageStatus getContextStatus(Context context) {
        // Returns null for a class with no stored status.
        if (_actStatus.containsKey(context.getClass())) {
            return _actStatus.get(context.getClass());
        }

        return null;
    }

    public ProgressButton getCurrentButton() {
        return currentButton;
    }

    public void setCurrentButton(ProgressButton currentButton) {
        this.currentButton = currentButton;
    }

    public String getCurrentOPTag() {
        return currentOPTag;
    }

    public void setCurrentOPTag(String currentOPTag) {
        this.currentOPTag = currentOPTag;
    }

    public DownloadManager.Operation getCurrentOP() {
        return currentOP;
    }

    public void setCurrentOP(DownloadManager.Operation currentOP) {
        this.currentOP = currentOP;
    }

    public int getNetworkInfo() {
        return _presentNetworkInfo;
    }

    public void setNetworkInfo(int networkInfo) {
        this._presentNetworkInfo = networkInfo;
    }

    public boolean getAllow3G() {
        return _allow3G;
    }

    public void setAllow3G(boolean allow3g) {
        this._allow3G = allow3g;
    }
}
