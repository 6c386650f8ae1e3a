/*
 * Runs the app's main screen: a head bar with back and options controls, a body container that
 * shows one page fragment at a time, and a footer of five radio tabs. Every navigation goes
 * through pageChangeTo, which updates the head title, then the checked tab, then the body
 * fragment, and only then records the new present page. When a page is left or the activity
 * pauses, the fragment's state is saved into a PageStatus keyed by page tag. That PageStatus is
 * kept in AppContext and read back on each resume to reopen the same page. The options menu opens
 * popups for language, text pages, contact and a debug menu, with a shared mask popup shown
 * beneath them.
 */
package mo.gov.gcs.yearbook.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.fragments.Block;
import mo.gov.gcs.yearbook.fragments.BookCat;
import mo.gov.gcs.yearbook.fragments.DownloadPage;
import mo.gov.gcs.yearbook.fragments.Edition;
import mo.gov.gcs.yearbook.fragments.Event;
import mo.gov.gcs.yearbook.fragments.Fact;
import mo.gov.gcs.yearbook.fragments.Official;
import mo.gov.gcs.yearbook.fragments.Policy;
import mo.gov.gcs.yearbook.fragments.Stat;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.models.StatCat;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.FragBundle;
import mo.gov.gcs.yearbook.utils.JustifiedTextView;
import mo.gov.gcs.yearbook.utils.PageStatus;
import mo.gov.gcs.yearbook.utils.Preference;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class MainBoard extends Templity
{
    // view
    private View bodyContainer, headBarContainer;
    /**
     * Back (left) and options (right) wrappers in the head bar; the back wrapper's tag also
     * carries the book id of an open download page, so backClicked can return to that book's
     * catalogue.
     */
    private RelativeLayout wpHeadBarBack, wpHeadBarOption;
    private ImageView ivHeadBarBack;
    private TextView tvHeadBarTitle;
    private Button btnLanguage, btnAbout, btnContact, btnDebug, btnDisclaimer, btnPrivacy, btnVersion;
    private LinearLayout footerContainer;
    private RadioButton btnFootBarEdition, btnFootBarFact, btnFootBarEvent, btnFootBarOfficial, btnFootBarPolicy;

    /**
     * Application context, cast from getApplication() in initVariables; every getAppContext() call
     * reads this field, so it is null until initStack has run.
     */
    private AppContext _appCtx;
    /**
     * The option, language and debug popups are built once and reused, while about, disclaimer and
     * privacy are rebuilt on every opening; _mask is the full-screen shade shown under the option
     * popup.
     */
    private PopupWindow _optPW, _i18nPW, _mask, _aboutPW, _disclaimerPW, _privacyPW, _debugPW;

    /**
     * Page currently shown in the body; NONE until the first pageChangeTo, which compares against
     * it by identity to skip re-showing the same page.
     */
    private Category _psPage;

    // tag for transaction between pages
    public static final String TAG_NONE = "none", TAG_EDITION = "edition", TAG_BOOK_CAT = "book_cat", TAG_DL_PAGE = "dl_page", TAG_FACT = "fact", TAG_STAT = "stat", TAG_EVENT = "event", TAG_OFFICIAL = "official", TAG_POLICY = "policy";

    // page statue control
    private PageStatus _pageStatus = new PageStatus();

    // check status for some page
    private boolean shouldBackVisible;
    /**
     * shouldBackVisible drives setupViews; headBarText and backVisible hold a snapshot of the
     * title and back state taken when a text popup opens, put back by _OptionTextListener when
     * that popup is dismissed.
     */
    private String headBarText;
    private boolean backVisible;

    // constant
    private final float ALPHA_DIM = 0.5F;
    /**
     * The checked footer tab is drawn fully opaque, the unchecked one at ALPHA_DIM (half opacity).
     */
    private final float ALPHA_CHECKED = 1.0F;

    public static Category getCategory()
    {
        return Category.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs initStack on every resume, not just the first, so the views are rebuilt and the page
     * saved by onPause is reopened each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        initStack();
        checkPopUp();
    }

    /**
     * Saves the present page and its fragment state before the activity leaves the foreground;
     * initStack reads it back on the next resume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        backupAct();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Receives the return from the activity started by languageChangedTo: pops back-stack entries
     * until the manager reports none and relabels the option menu in the new language. onResume,
     * which follows, runs initStack and rebuilds the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getFragmentManager();
        while (fragmentManager.getBackStackEntryCount() != 0)
            fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        changeMenuLangText();
    }

    /**
     * Relabels the option buttons from string resources in the current language. It needs the
     * buttons bound by setupOptionView, which happens when the option popup is first built. The
     * version label appends the app version after five spaces.
     */
    private void changeMenuLangText()
    {
        btnLanguage.setText(getAppContext().getStringFromRes(R.string.option_i18n));
        btnAbout.setText(getAppContext().getStringFromRes(R.string.option_about));
        btnDisclaimer.setText(getAppContext().getStringFromRes(R.string.option_disclaimer));
        btnPrivacy.setText(getAppContext().getStringFromRes(R.string.option_privacy));
        btnContact.setText(getAppContext().getStringFromRes(R.string.option_contact));
        btnDebug.setText(getAppContext().getStringFromRes(R.string.option_debug));
        btnVersion.setText(getAppContext().getStringFromRes(R.string.option_version) + "     v" + AppConfig.APP_VERSION);
    }

    /**
     * Order matters here. initVariables resets the present page to NONE, so the pageChangeTo calls
     * below never return early on a page that was shown before the pause. restoreAct must load
     * PageStatus before the saved category id is read. Sub-pages that need a context id reopen
     * with it, or fall back to their parent tab when it is missing.
     */
    private void initStack()
    {
        initVariables();
        SimpleLog.mark("MainBoard variables initialized");
        initViews();
        SimpleLog.mark("MainBoard views initialized");
        restoreAct();
        SimpleLog.mark("MainBoard status restored");
        showAlert();
        SimpleLog.mark("Alert has shown");
        showFooter();
        SimpleLog.mark("Footer setup hide or show ");
        // check resume page
        Category page = Category.getCategoryById(getPageStatue().getCatId());
        int contextId = -1;
        // The saved BOOK_CAT bundle holds the edition term. The book row is looked up by that term
        // together with the root id that Edition.rootIdFromI18n gives for the current language. No
        // row, or a database error, falls back to the Edition tab.
        if (page.getId() == Category.BOOK_CAT.getId())
        {
            int term = (Integer) getPageStatue().get(Category.BOOK_CAT.getTag()).get("term");
            int rootId = Edition.rootIdFromI18n(getAppContext().getI18n());
            try
            {
                BookXml bookParent = Octopus.client().findFirstWith(BookXml.class, WhereBuilder.b("term", "=", term).and("root_id", "=", rootId));
                contextId = (bookParent != null) ? bookParent.getId() : -1;
                SimpleLog.mark("id----------" + contextId);
            }
            catch (DbException e)
            {
                // After this fallback contextId is still -1, so the else branch below calls
                // pageChangeTo(EDITION) again, which returns at once because EDITION is already
                // the present page.
                pageChangeTo(Category.EDITION);
            }
            if (contextId != -1)
            {
                pageChangeTo(page, contextId);
            }
            else
            {
                pageChangeTo(Category.EDITION);
            }
        }
        else if (page.getId() == Category.DOWN_PAGE.getId())
        {
            // DOWN_PAGE reopens with the saved bookId, and STAT below with the saved catId; a
            // stored -1 means no context and sends the user to the parent tab instead.
            contextId = (Integer) getPageStatue().get(Category.DOWN_PAGE.getTag()).get("bookId");
            if (contextId != -1)
            {
                pageChangeTo(page, contextId);
            }
            else
            {
                pageChangeTo(Category.EDITION);
            }
        }
        else if (page.getId() == Category.STAT.getId())
        {
            contextId = (Integer) getPageStatue().get(Category.STAT.getTag()).get("catId");
            if (contextId != -1)
            {
                pageChangeTo(page, contextId);
            }
            else
            {
                pageChangeTo(Category.FACT);
            }
        }
        else
        {
            // Top-level tabs reopen directly; getCategoryById maps NONE or an unknown id to
            // EDITION.
            pageChangeTo(page);
        }
        // A text popup still showing from before the rebuild is dismissed and rebuilt against the
        // new views. Its title is then written over the page title set above.
        if (isAboutShowing())
        {
            getAboutPW().dismiss();
            showAbout();
            tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.option_about));
        }
        if (isDisclaimerShowing())
        {
            getDisclaimerPW().dismiss();
            showDisclaimer();
            tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.option_disclaimer));
        }
    }

    /**
     * Reads the app_meta_android setting row as JSON. When its footer-show flag is true, the
     * footer gets a fixed height of 60 dp (120 px at density 2.0); otherwise the height from XML
     * is kept. A missing row leaves the footer alone, and a missing flag or bad JSON is logged and
     * also leaves it.
     */
    private void showFooter()
    {
        try
        {
            Setting setting = Octopus.client().findFirstWith(Setting.class, WhereBuilder.b("slug", "=", "app_meta_android"));
            if (setting != null)
            {
                String value = setting.getValue();
                JSONObject object = new JSONObject(value);
                boolean showFooter = object.getBoolean("footer-show");
                if (showFooter)
                {
                    //show custom footer
                    ViewGroup.LayoutParams params = footerContainer.getLayoutParams();
                    params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    footerContainer.setLayoutParams(params);
                }
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-time, non-cancelable reminder. Its text comes from the alerts object of the same
     * setting, under the key made of the current year followed by -reminder, in the en, pt or zh
     * entry matching the app language. Tapping OK stores the preference flag so later resumes skip
     * the dialog. If this year's key is missing, a JSONException is logged and nothing is shown.
     */
    private void showAlert()
    {
        Boolean alertOnce = (Boolean)Preference.getPreference(this, Boolean.class, AppConfig.PREF_KEY_Alerts);
        if (!alertOnce)
        {
            try
            {
                SimpleLog.mark("app: alert dialog start");
                Setting setting = Octopus.client().findFirstWith(Setting.class, WhereBuilder.b("slug", "=", "app_meta_android"));
                if (setting != null)
                {
                    String value = setting.getValue();
                    JSONObject object = new JSONObject(value);
                    Calendar now = Calendar.getInstance();
                    int currentYear = now.get(Calendar.YEAR);
                    String key = currentYear + "-reminder";
                    JSONObject alerts = object.getJSONObject("alerts");
                    JSONObject jsonAlertText = alerts.getJSONObject(key);
                    String i18n = "zh";
                    switch (getAppContext().getI18n())
                    {
                    case AppConfig.I18N_EN:
                        i18n = "en";
                        break;
                    case AppConfig.I18N_PT:
                        i18n = "pt";
                        break;
                    case AppConfig.I18N_ZH:
                    default:
                        i18n = "zh";
                        break;
                    }
                    String contentText = jsonAlertText.getString(i18n);
                    // we're only instantiating the dialog now, we haven't com-
                    // mited it to displaying yet.
                    android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(contentText).setCancelable(false);
                    alertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Preference.storePreference(getAppContext(), AppConfig.PREF_KEY_Alerts, true);
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            }
            catch (DbException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void cleanUp()
    {
    }

    /**
     * Resets per-resume state: the present page goes back to NONE so the first page change is
     * always applied, and the back button starts hidden.
     */
    private void initVariables()
    {
        _appCtx = (AppContext) getApplication();
        _psPage = Category.NONE;
        shouldBackVisible = false;
    }

    /**
     * setContentView replaces the whole view tree on each resume, so every view field is looked up
     * again. The footer radio buttons are re-registered as the weak references held by the
     * Category constants, which footBarChangeTo uses to find the tab to check.
     */
    private void initViews()
    {
        // generate body container
        setContentView(R.layout.activity_main_board);
        wpHeadBarBack = (RelativeLayout) this.findViewById(R.id.wrapper_head_bar_left);
        wpHeadBarOption = (RelativeLayout) this.findViewById(R.id.wrapper_head_bar_right);

        ivHeadBarBack = (ImageView) this.findViewById(R.id.iv_head_bar_back);
        tvHeadBarTitle = (TextView) this.findViewById(R.id.tv_head_bar_title);

        footerContainer = (LinearLayout) findViewById(R.id.foot_bar_container);
        btnFootBarEdition = (RadioButton) this.findViewById(Category.EDITION.getViewId());
        btnFootBarFact = (RadioButton) this.findViewById(Category.FACT.getViewId());
        btnFootBarEvent = (RadioButton) this.findViewById(Category.EVENT.getViewId());
        btnFootBarOfficial = (RadioButton) this.findViewById(Category.OFFICIAL.getViewId());
        btnFootBarPolicy = (RadioButton) this.findViewById(Category.POLICY.getViewId());

        Category.EDITION.setReference(btnFootBarEdition);
        Category.FACT.setReference(btnFootBarFact);
        Category.EVENT.setReference(btnFootBarEvent);
        Category.OFFICIAL.setReference(btnFootBarOfficial);
        Category.POLICY.setReference(btnFootBarPolicy);

        // attach listener
        wpHeadBarBack.setOnClickListener(getHeadBarCKL());
        wpHeadBarOption.setOnClickListener(getHeadBarCKL());
        btnFootBarEdition.setOnClickListener(getFootBarCKL());
        btnFootBarFact.setOnClickListener(getFootBarCKL());
        btnFootBarEvent.setOnClickListener(getFootBarCKL());
        btnFootBarOfficial.setOnClickListener(getFootBarCKL());
        btnFootBarPolicy.setOnClickListener(getFootBarCKL());

        headBarContainer = findViewById(R.id.head_bar_container);
        bodyContainer = findViewById(R.id.main_body_container);

        tvHeadBarTitle.setSelected(true);

        // Creates the mask only if none exists yet; later resumes keep the existing one.
        createPopupMask();
    }

    /**
     * Enables the back wrapper and its icon only when shouldBackVisible is set, so callers set
     * that flag first, as bodyChangeTo does through setupBack.
     */
    private void setupViews()
    {
        // back button
        wpHeadBarBack.setEnabled(false);
        ivHeadBarBack.setEnabled(false);
        if (shouldBackVisible)
        {
            wpHeadBarBack.setEnabled(true);
            ivHeadBarBack.setEnabled(true);
        }
    }

    /**
     * The back key is never passed to the superclass; backClicked decides whether to step back to
     * a parent page or finish the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            backClicked();
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * An id of -1 means the page has no context id, which makes it a top-level page with the back
     * button off.
     */
    private void pageChangeTo(Category category)
    {
        pageChangeTo(category, -1);
    }

    /**
     * Entry point for fragments: maps the BookCat, DownloadPage or Stat class to its category, and
     * any other class to NONE.
     */
    public void pageChangeTo(Class fragment, int id)
    {
        Category category = getCategoryFromClass(fragment);
        pageChangeTo(category, id);
    }

    /**
     * Asking for the page already shown returns without touching anything, even if the id differs.
     * For example, a request for another book's catalogue while BOOK_CAT is shown is ignored.
     * Otherwise head, footer and body are updated before the present page changes, because
     * footBarChangeTo and bodyChangeTo still need the old page to dim its tab and save its
     * fragment.
     */
    private void pageChangeTo(Category category, int id)
    {
        if (getPresentPage() == category)
            return;

        headBarChangeTo(category, id);
        footBarChangeTo(category, id);
        bodyChangeTo(category, id);

        setPresentPage(category);
        SimpleLog.mark("page change to: " + category.getId());
        return;
    }

    /**
     * With a context id, BOOK_CAT shows the book_cat_title format filled with the book's term, and
     * STAT shows the stat category's name in the current language. Every other case, including
     * DOWN_PAGE, takes the category's string resource. If the book row is not found, the title
     * keeps its previous text.
     */
    private void headBarChangeTo(Category category, int id)
    {
        if (id != -1 && !Category.DOWN_PAGE.getTag().equals(category.getTag()))
        {
            if (category == Category.BOOK_CAT)
            {
                BookXml bookChild = null;
                String bookChildTitle = getAppContext().getStringFromRes(R.string.book_cat_title);
                try
                {
                    bookChild = Octopus.client().findFirstWith(BookXml.class, "id", id);
                }
                catch (DbException e)
                {
                    SimpleLog.mark(e.getLocalizedMessage());
                }
                if (bookChild != null)
                {
                    String formatTitle = String.format(bookChildTitle, bookChild.getTerm());
                    tvHeadBarTitle.setText(formatTitle);
                }
            }
            else if (category == Category.STAT)
            {
                try
                {
                    StatCat statCat = Octopus.client().findFirstWith(StatCat.class, "id", id);
                    // The parent category is found by removing every run of digits from the slug,
                    // so a slug like trade2 looks up trade. When no such row exists, the child
                    // category's own name is used.
                    StatCat statCatParent = Octopus.client().findFirstWith(StatCat.class, "slug", statCat.getSlug().replaceAll("[0-9]+", ""));
                    if (statCatParent != null)
                    {
                        statCat = statCatParent;
                    }
                    switch (getAppContext().getI18n())
                    {
                    case AppConfig.I18N_ZH:
                    default:
                        tvHeadBarTitle.setText(statCat.getNameZh());
                        break;
                    case AppConfig.I18N_EN:
                        tvHeadBarTitle.setText(statCat.getNameEn());
                        break;
                    case AppConfig.I18N_PT:
                        tvHeadBarTitle.setText(statCat.getNamePt());
                        break;
                    }
                }
                catch (DbException e)
                {
                    // On a database error, the title falls back to the Fact tab's label.
                    SimpleLog.mark(e.getLocalizedMessage());
                    tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.category_fact));
                }
            }
        }
        else
        {
            tvHeadBarTitle.setText(getTitleFromResource(category));
        }
    }

    /**
     * Saves the outgoing fragment's state under its tag (skipped for NONE, the state before any
     * page) and hands the context id to a new sub-page fragment. It then restores any saved state
     * for the incoming tag and only then commits a replace into the body with the category tag, so
     * findFragmentByTag can find it later. getFragment builds a new fragment on every call, so
     * saved state is the only thing carried across visits.
     */
    private void bodyChangeTo(Category category, int id)
    {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = category.getFragment();
        // Looked up before the replace, under the tag of the page still shown.
        Fragment previous = fragmentManager.findFragmentByTag(getPresentPage().getTag());

        if (getPresentPage() != Category.NONE)
        {
            backupFrag(getPresentPage().getTag(), previous);
        }
        // With -1, no cast happens, so top-level fragments never reach the switch below.
        if (id != -1)
        {
            switch (category.getId())
            {
            case Category.ID_BOOK_CAT:
                BookCat bookCat = (BookCat) fragment;
                bookCat.setId(id);
                break;
            case Category.ID_DL_PAGE:
                // The book id is also stored on the back wrapper, so leaving the download page can
                // reopen the matching catalogue.
                wpHeadBarBack.setTag(id);
                DownloadPage downloadPage = (DownloadPage) fragment;
                downloadPage.setId(id);
                break;
            case Category.ID_STAT:
                Stat stat = (Stat) fragment;
                stat.setId(id);
                break;
            }
        }
        restoreFrag(category.getTag(), fragment);

        setupBack(id);
        setupViews();

        fragmentTransaction.replace(R.id.main_body_container, fragment, category.getTag());
        fragmentTransaction.commit();
    }

    // we have no non-RadioButton, so we do not need to consider else cases
    private void footBarChangeTo(Category category, int id)
    {
        // Sub-pages share their parent's tab: BOOK_CAT and DOWN_PAGE map to EDITION, STAT to FACT.
        // Moving from EDITION to BOOK_CAT therefore resolves both sides to the Edition button, so
        // the dimming step is skipped and the button stays checked. On the first page change the
        // present page is NONE, whose reference is null, so nothing is dimmed.
        Category presentPage = getPresentPage();
        if (isEditionCat(presentPage))
        {
            presentPage = Category.EDITION;
        }
        else if (isFactCat(presentPage))
        {
            presentPage = Category.FACT;
        }
        if (isEditionCat(category))
        {
            category = Category.EDITION;
        }
        else if (isFactCat(category))
        {
            category = Category.FACT;
        }

        // After the mapping above, the footer references come from the ones registered in
        // initViews; only NONE has none.
        RadioButton btnFootBarPresent = (RadioButton) presentPage.getReference();
        RadioButton btnFootBarNext = (RadioButton) category.getReference();
        if (btnFootBarPresent != null && !btnFootBarPresent.equals(btnFootBarNext))
        {
            btnFootBarPresent.setSelected(false);
            btnFootBarPresent.setChecked(false);
            btnFootBarPresent.setAlpha(ALPHA_DIM);
        }
        if (btnFootBarNext != null)
        {
            btnFootBarNext.setSelected(true);
            btnFootBarNext.setChecked(true);
            btnFootBarNext.setAlpha(ALPHA_CHECKED);
        }
    }

    private boolean isEditionCat(Category category)
    {
        String target = category.getTag();
        return target.equals(Category.BOOK_CAT.getTag()) || target.equals(Category.DOWN_PAGE.getTag());
    }

    private boolean isFactCat(Category category)
    {
        String target = category.getTag();
        return target.equals(Category.STAT.getTag());
    }

    /**
     * Choosing the current language does nothing. Otherwise the Blocker activity is started for a
     * result with the chosen language code, and onActivityResult handles its return.
     */
    private void languageChangedTo(byte i18n)
    {
        // check changed
        if (i18n == getAppContext().getI18n())
            return;

        Intent intent = new Intent(this, Blocker.class);
        intent.putExtra(AppConfig.INTENT_I18N, i18n);
        startActivityForResult(intent, 0);
    }

    private String getTitleFromResource(Category category)
    {
        return getAppContext().getStringFromRes(category.getStringId());
    }

    private Category getCategoryFromClass(Class fragment)
    {
        if (fragment.equals(BookCat.class))
            return Category.BOOK_CAT;
        else if (fragment.equals(DownloadPage.class))
            return Category.DOWN_PAGE;
        else if (fragment.equals(Stat.class))
            return Category.STAT;
        else
            return Category.NONE;
    }

    /**
     * Back from a sub-page goes to its parent: BOOK_CAT to EDITION, DOWN_PAGE to the catalogue of
     * the book id stored on the back wrapper, STAT to FACT. On any top-level page it closes the
     * activity.
     */
    private void backClicked()
    {
        if (getPresentPage().getId() == Category.ID_BOOK_CAT)
        {
            pageChangeTo(Category.EDITION);
        }
        else if (getPresentPage().getId() == Category.ID_DL_PAGE)
        {
            int bookChildId = (Integer) wpHeadBarBack.getTag();
            pageChangeTo(Category.BOOK_CAT, bookChildId);
        }
        else if (getPresentPage().getId() == Category.ID_STAT)
        {
            pageChangeTo(Category.FACT);
        }
        else
        {
            showBackNotification();
        }
    }

    private void showBackNotification()
    {
        finish();
    }

    /**
     * The option wrapper is disabled while the menu is open so repeated taps cannot open it again;
     * a dismiss listener re-enables it. The mask is shown below the head bar, and the option popup
     * is built on first use and reused afterwards.
     */
    private void showOptions()
    {
        wpHeadBarOption.setEnabled(false);
        if (getPopupMask() != null)
        {
            getPopupMask().showAsDropDown(headBarContainer, 0, 0);
        }
        if (getOptionPW() == null)
        {
            View optionView = createPopupView(R.layout.popup_head_bar_option);
            setupOptionView(optionView);
            // On a freshly inflated view both measured values are 0, which as a MeasureSpec means
            // unspecified, so the view measures to its content size; the popup then takes that
            // size.
            optionView.measure(optionView.getMeasuredWidth(), optionView.getMeasuredHeight());
            PopupWindow optionPW = createPopupWindow(optionView, optionView.getMeasuredWidth(), optionView.getMeasuredHeight());
            optionPW.setAnimationStyle(R.style.PopupOptionAnim);
            optionPW.setOnDismissListener(getOptDL());
            setOptionPW(optionPW);
        }
        getOptionPW().showAsDropDown(wpHeadBarOption);
    }

    /**
     * Built once with the same sizing. Its final dismiss listener clears the mask and re-enables
     * the option wrapper, which the option popup's own listener leaves alone while this popup is
     * showing.
     */
    private void showLanguage()
    {
        if (getLanguagePW() == null)
        {
            View languageView = createPopupView(R.layout.popup_head_bar_option_i18n);
            setupLanguageView(languageView);
            languageView.measure(languageView.getMeasuredWidth(), languageView.getMeasuredHeight());
            PopupWindow languagePW = createPopupWindow(languageView, languageView.getMeasuredWidth(), languageView.getMeasuredHeight());
            languagePW.setAnimationStyle(R.style.PopupOptionAnim);
            languagePW.setOnDismissListener(getFinalDL());
            setLanguagePW(languagePW);
        }
        getLanguagePW().showAsDropDown(wpHeadBarOption);
    }

    /**
     * Each call inflates a fresh text popup filled from the template with the given slug, sized to
     * the full screen width and the screen height less 80 px, and turns the back button on. The
     * dismiss listener later restores the title and back state saved by the option click.
     */
    private void showAbout()
    {
        View aboutView = createPopupView(R.layout.popup_option_text);
        setupOptionTextView(aboutView, "About the Macao Yearbook");
        aboutView.measure(aboutView.getMeasuredWidth(), aboutView.getMeasuredHeight());
        PopupWindow aboutPW = createPopupWindow(aboutView, getAppContext().getScreenWidth(), getAppContext().getScreenHeight() - 80);
        aboutPW.setOnDismissListener(getOptionTextDL());
        setAboutPW(aboutPW);
        getAboutPW().showAsDropDown(wpHeadBarOption);
        shouldBackVisible = true;
        setupViews();
    }

    /**
     * Same flow as showAbout, filled from the Disclaimer template.
     */
    private void showDisclaimer()
    {
        View disclaimerView = createPopupView(R.layout.popup_option_text);
        setupOptionTextView(disclaimerView, "Disclaimer");
        disclaimerView.measure(disclaimerView.getMeasuredWidth(), disclaimerView.getMeasuredHeight());
        PopupWindow disclaimerPW = createPopupWindow(disclaimerView, getAppContext().getScreenWidth(), getAppContext().getScreenHeight() - 80);
        disclaimerPW.setOnDismissListener(getOptionTextDL());
        setDisclaimerPW(disclaimerPW);
        getDisclaimerPW().showAsDropDown(wpHeadBarOption);
        shouldBackVisible = true;
        setupViews();
    }

    /**
     * Same flow as showAbout, filled from the privacy template.
     */
    private void showPrivacy()
    {
        View privacyView = createPopupView(R.layout.popup_option_text);
        setupOptionTextView(privacyView, "privacy");
        privacyView.measure(privacyView.getMeasuredWidth(), privacyView.getMeasuredHeight());
        PopupWindow privacyPW = createPopupWindow(privacyView, getAppContext().getScreenWidth(), getAppContext().getScreenHeight() - 80);
        privacyPW.setOnDismissListener(getOptionTextDL());
        setPrivacyPW(privacyPW);
        getPrivacyPW().showAsDropDown(wpHeadBarOption);
        shouldBackVisible = true;
        setupViews();
    }

    /**
     * Opens a mail composer through an ACTION_SENDTO mailto intent with a subject and the default
     * body. Any failure to start it, such as no app to handle it, is only logged.
     */
    private void onContactClick()
    {
        String email = "feedback@mailbox.example";
        String subject = getAppContext().getStringFromRes(R.string.option_about);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.EMAIL_DEFAULT);
        try
        {
            startActivity(sendIntent);
        }
        catch (Exception e)
        {
            SimpleLog.mark(e.getLocalizedMessage());
        }
    }

    /**
     * Debug popup, built once and reused; its buttons trigger a background fetch or a clear
     * through AppContext.
     */
    private void showDebugMenu()
    {
        if (getDebugPW() == null)
        {
            View debugView = createPopupView(R.layout.popup_debug);
            setupDebugView(debugView);
            debugView.measure(debugView.getMeasuredWidth(), debugView.getMeasuredHeight());
            PopupWindow debugPW = createPopupWindow(debugView, debugView.getMeasuredWidth(), debugView.getMeasuredHeight());

            debugPW.setAnimationStyle(R.style.PopupOptionAnim);
            debugPW.setOnDismissListener(getFinalDL());
            setDebugPW(debugPW);
        }
        getDebugPW().showAsDropDown(wpHeadBarOption);
    }

    /**
     * Saves the current fragment's state under its tag, records the present page id, and stores
     * the whole PageStatus in AppContext, keyed by this activity, for restoreAct.
     */
    private void backupAct()
    {
        Fragment nowFragment = getFragmentManager().findFragmentByTag(getPresentPage().getTag());
        backupFrag(getPresentPage().getTag(), nowFragment);
        getPageStatue().setCatId(getPresentPage().getId());
        getAppContext().setContextStatus(this, getPageStatue());
    }

    /**
     * Reuses the PageStatus stored in AppContext for this activity, or starts with an empty one
     * when nothing is stored yet.
     */
    private void restoreAct()
    {
        if (getAppContext().getContextStatus(this) == null)
        {
            _pageStatus = new PageStatus();
        }
        else
        {
            _pageStatus = getAppContext().getContextStatus(this);
        }
    }

    /**
     * With a live fragment, the old bundle for the tag is cleared and replaced by the fragment's
     * backupClone. With no fragment, the existing bundle (possibly null) is put back unchanged, so
     * earlier state is not lost. A non-null fragment must be a Block.
     */
    private void backupFrag(String tag, Fragment fragment)
    {
        FragBundle buffer = getPageStatue().get(tag);
        if (buffer != null && fragment != null)
            buffer.clear();

        FragBundle frameState = null;
        if (fragment != null)
        {
            frameState = ((Block) fragment).backupClone();
        }
        else
        {
            frameState = buffer;
        }
        getPageStatue().put(tag, frameState);
    }

    private void restoreFrag(String tag, Fragment fragment)
    {
        // Nothing is restored when no state was saved for the tag, so a first visit shows the
        // fragment's defaults; the fragment must be a Block.
        FragBundle frameBuffer = getPageStatue().get(tag);

        if (frameBuffer != null)
        {
            ((Block) fragment).restore(frameBuffer);
        }
    }

    private void setupBack(int id)
    {
        shouldBackVisible = (id != -1) ? true : false;
    }

    /**
     * Binds the option buttons, registers them as the Menu references, and gives them all one
     * size: the height of the language button and the widest button's width, capped at the screen
     * width. The version button is disabled and shows the app version.
     */
    private void setupOptionView(View view)
    {
        btnLanguage = (Button) view.findViewById(Menu.LANGUAGE.getViewId());
        btnAbout = (Button) view.findViewById(Menu.ABOUT.getViewId());
        btnDisclaimer = (Button) view.findViewById(Menu.DISCLAIMER.getViewId());
        btnPrivacy = (Button) view.findViewById(Menu.PRIVACY.getViewId());
        btnContact = (Button) view.findViewById(Menu.CONTACT.getViewId());
        btnVersion = (Button) view.findViewById(Menu.VERSION.getViewId());
        btnDebug = (Button) view.findViewById(Menu.DEBUG.getViewId());
        String strVersion = getAppContext().getStringFromRes(R.string.option_version);
        btnVersion.setEnabled(false);
        btnVersion.setSelected(true);
        btnVersion.setText(strVersion + "     v" + AppConfig.APP_VERSION);

        Menu.LANGUAGE.setReference(btnLanguage);
        Menu.ABOUT.setReference(btnAbout);
        Menu.DISCLAIMER.setReference(btnDisclaimer);
        Menu.PRIVACY.setReference(btnPrivacy);
        Menu.CONTACT.setReference(btnContact);
        Menu.VERSION.setReference(btnVersion);
        Menu.DEBUG.setReference(btnDebug);

        int maxHeight = measuerMaxHeight(0, btnLanguage);
        int maxWidth = 0;
        // The first loop finds the widest button and attaches the shared listener; the second
        // applies the size, which needs the final width.
        for (Menu instance : Menu.values())
        {
            maxWidth = measuerMaxWidth(maxWidth, instance.getReference());
            instance.getReference().setOnClickListener(getOptionCKL());
        }
        for (Menu instance : Menu.values())
        {
            setLayoutSize(instance.getReference(), maxWidth, maxHeight);
        }

        changeMenuLangText();

    }

    /**
     * Same sizing as the option menu for the three language buttons: the height of the English
     * button and the width of the widest of the three.
     */
    private void setupLanguageView(View view)
    {
        Button btnEN, btnPT, btnZH;

        btnEN = (Button) view.findViewById(R.id.btn_i18n_en);
        btnPT = (Button) view.findViewById(R.id.btn_i18n_pt);
        btnZH = (Button) view.findViewById(R.id.btn_i18n_zh);

        btnEN.setOnClickListener(getLanguageCKL());
        btnPT.setOnClickListener(getLanguageCKL());
        btnZH.setOnClickListener(getLanguageCKL());

        int maxHeight = 0;
        int maxWidth = 0;
        maxHeight = measuerMaxHeight(maxHeight, btnEN);
        maxWidth = measuerMaxWidth(maxWidth, btnEN);
        maxWidth = measuerMaxWidth(maxWidth, btnPT);
        maxWidth = measuerMaxWidth(maxWidth, btnZH);
        setLayoutSize(btnEN, maxWidth, maxHeight);
        setLayoutSize(btnPT, maxWidth, maxHeight);
        setLayoutSize(btnZH, maxWidth, maxHeight);
    }

    /**
     * Fills the popup's scroll view with the template whose slug matches the given tag, in the
     * current language. Chinese text uses a plain TextView at DEFAULT_FONT_SIZE_T; other languages
     * use a JustifiedTextView at DEFAULT_FONT_SIZE_J. If no template is found, or a database error
     * occurs, the scroll view keeps its inflated content.
     */
    private void setupOptionTextView(View view, String tag)
    {
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_popup_container);
        String content;
        Template template = null;
        try
        {
            template = Octopus.client().findFirstWith(Template.class, "slug", tag);
        }
        catch (DbException e)
        {
            SimpleLog.mark(e.getLocalizedMessage());
        }
        if (template != null)
        {
            switch (getAppContext().getI18n())
            {
            case AppConfig.I18N_EN:
                content = template.getContentEn();
                break;
            case AppConfig.I18N_PT:
                content = template.getContentPt();
                break;
            case AppConfig.I18N_ZH:
            default:
                content = template.getContentZh();
                break;
            }

            if (getAppContext().getI18n() != AppConfig.I18N_ZH)
            {
                JustifiedTextView tv = new JustifiedTextView(getAppContext(), content);
                tv.setTextColor(getAppContext().getColorFromRes(R.color.soft_dark));
                tv.setTextSize(AppConfig.DEFAULT_FONT_SIZE_J);
                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView.removeAllViews();
                scrollView.addView(tv);
            }
            else
            {
                TextView tv = new TextView(getAppContext());
                tv.setTextColor(getAppContext().getColorFromRes(R.color.soft_dark));
                tv.setTextSize(AppConfig.DEFAULT_FONT_SIZE_T);
                tv.setText(content);
                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView.removeAllViews();
                scrollView.addView(tv);
            }
        }
    }

    private void setupDebugView(View view)
    {
        Button btnUpdate, btnClear;
        btnUpdate = (Button) view.findViewById(R.id.btn_debug_update);
        btnClear = (Button) view.findViewById(R.id.btn_debug_clear);

        btnUpdate.setOnClickListener(_debugClickListener);
        btnClear.setOnClickListener(_debugClickListener);

        int maxHeight = 0;
        int maxWidth = 0;
        maxHeight = measuerMaxHeight(maxHeight, btnUpdate);
        maxWidth = measuerMaxWidth(maxWidth, btnUpdate);
        maxWidth = measuerMaxWidth(maxWidth, btnClear);
        setLayoutSize(btnUpdate, maxWidth, maxHeight);
        setLayoutSize(btnClear, maxWidth, maxHeight);
    }

    /**
     * Requires the view to already have layout params, which the buttons get from their parent in
     * the inflated layout.
     */
    private void setLayoutSize(View view, int width, int height)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Measures the view at its content size and returns the larger of it and the running maximum.
     * A view wider than the screen returns the screen width outright. With a 1080 px screen,
     * maxWidth 200 and a 150 px view give 200; a 1200 px view gives 1080.
     */
    private int measuerMaxWidth(int maxWidth, View view)
    {
        view.measure(view.getMeasuredWidth(), view.getMeasuredHeight());
        if (view.getMeasuredWidth() > getAppContext().getScreenWidth())
            return getAppContext().getScreenWidth();
        else
            return Math.max(maxWidth, view.getMeasuredWidth());
    }

    /**
     * Same running maximum for heights, without a screen cap.
     */
    private int measuerMaxHeight(int maxHeight, View view)
    {
        view.measure(view.getMeasuredWidth(), view.getMeasuredHeight());
        return Math.max(maxHeight, view.getMeasuredHeight());
    }

    /**
     * The shade covers the whole screen and is neither focusable nor dismissed by outside touches,
     * with no background. It closes only when a listener dismisses it explicitly.
     */
    private void createPopupMask()
    {
        if (getPopupMask() == null)
        {
            View maskView = createPopupView(R.layout.popup_mask);
            PopupWindow maskPW = createPopupWindow(maskView, getAppContext().getScreenWidth(), getAppContext().getScreenHeight());

            maskPW.setFocusable(false);
            maskPW.setOutsideTouchable(false);
            maskPW.setBackgroundDrawable(null);
            maskPW.setAnimationStyle(R.style.PopupMaskAnim);
            setPopupMask(maskPW);
        }
    }

    /**
     * Inflated with no parent, so the root element's layout attributes from XML are ignored; popup
     * sizes come from the explicit width and height instead.
     */
    private View createPopupView(int res)
    {
        return LayoutInflater.from(this).inflate(res, null);
    }

    /**
     * Content popups take focus and close on an outside touch; PopupWindow handles outside-touch
     * dismissal through its background, hence the transparent drawable.
     */
    private PopupWindow createPopupWindow(View view, int width, int height)
    {
        PopupWindow pw = new PopupWindow(view, width, height);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new ColorDrawable(getAppContext().getColorFromRes(R.color.transparent)));
        return pw;
    }

    /**
     * Checked by the option popup's dismiss listener: while the language or debug popup is open,
     * the mask and disabled option wrapper must stay.
     */
    private boolean isSubPopupShowing()
    {
        return isLanguagePopupShowing() || isDebugPopupShowing();
    }

    private boolean isLanguagePopupShowing()
    {
        return (getLanguagePW() != null) && getLanguagePW().isShowing();
    }

    private boolean isDebugPopupShowing()
    {
        return (getDebugPW() != null) && getDebugPW().isShowing();
    }

    private boolean isAboutShowing()
    {
        return (getAboutPW() != null) && getAboutPW().isShowing();
    }

    private boolean isDisclaimerShowing()
    {
        return (getDisclaimerPW() != null) && getDisclaimerPW().isShowing();
    }

    private boolean isPopupMaskShowing()
    {
        return (getPopupMask() != null) && getPopupMask().isShowing();
    }

    private void checkPopUp()
    {

    }

    private void debugUpdate()
    {
        getAppContext().silenceFetch();
    }

    private void debugClear()
    {
        getAppContext().debugClear();
    }

    /**
     * Reloads the data of the fragment on the present top-level tab, found by its tag; on a
     * sub-page or NONE nothing happens. Each fragment type is called through its own reload
     * method.
     */
    public void reset()
    {
        switch (_psPage.getId())
        {
        case Category.ID_EDITION:
            Edition edition = (Edition) getFragmentManager().findFragmentByTag(_psPage.getTag());
            edition.reloadData();
            break;
        case Category.ID_FACT:
            Fact fact = (Fact) getFragmentManager().findFragmentByTag(_psPage.getTag());
            fact.reloadData();
            break;
        case Category.ID_POLICY:
            Policy policy = (Policy) getFragmentManager().findFragmentByTag(_psPage.getTag());
            policy.reloadData();
            break;
        case Category.ID_EVENT:
            Event event = (Event) getFragmentManager().findFragmentByTag(_psPage.getTag());
            event.dataSetChange();
            break;
        case Category.ID_OFFICIAL:
            Official official = (Official) getFragmentManager().findFragmentByTag(_psPage.getTag());
            official.onDataChange();
            break;
        }
    }

    private AppContext getAppContext()
    {
        return _appCtx;
    }

    private PageStatus getPageStatue()
    {
        return _pageStatus;
    }

    public Category getPresentPage()
    {
        return _psPage;
    }

    private void setPresentPage(Category category)
    {
        _psPage = category;
    }

    private PopupWindow getOptionPW()
    {
        return _optPW;
    }

    private void setOptionPW(PopupWindow pw)
    {
        _optPW = pw;
    }

    private PopupWindow getLanguagePW()
    {
        return _i18nPW;
    }

    private void setLanguagePW(PopupWindow pw)
    {
        _i18nPW = pw;
    }

    private PopupWindow getAboutPW()
    {
        return _aboutPW;
    }

    private void setAboutPW(PopupWindow pw)
    {
        _aboutPW = pw;
    }

    private PopupWindow getDisclaimerPW()
    {
        return _disclaimerPW;
    }

    private void setDisclaimerPW(PopupWindow pw)
    {
        _disclaimerPW = pw;
    }

    public PopupWindow getPrivacyPW()
    {
        return _privacyPW;
    }

    public void setPrivacyPW(PopupWindow pw)
    {
        _privacyPW = pw;
    }

    private PopupWindow getPopupMask()
    {
        return _mask;
    }

    private void setPopupMask(PopupWindow pw)
    {
        _mask = pw;
    }

    public PopupWindow getDebugPW()
    {
        return _debugPW;
    }

    public void setDebugPW(PopupWindow pw)
    {
        _debugPW = pw;
    }

    private View.OnClickListener getHeadBarCKL()
    {
        return _headBarClickedListener;
    }

    /**
     * The left wrapper steps back, and the right wrapper opens the option menu.
     */
    private View.OnClickListener _headBarClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.wrapper_head_bar_left:
                backClicked();
                break;
            case R.id.wrapper_head_bar_right:
                showOptions();
                break;
            }
        }
    };

    private View.OnClickListener getFootBarCKL()
    {
        return _footBarClickedListener;
    }

    /**
     * Each footer tab switches to its top-level page; tapping the tab already shown does nothing,
     * since pageChangeTo returns early.
     */
    private View.OnClickListener _footBarClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.btn_foot_bar_edition:
                pageChangeTo(Category.EDITION);
                break;
            case R.id.btn_foot_bar_fact:
                pageChangeTo(Category.FACT);
                break;
            case R.id.btn_foot_bar_event:
                pageChangeTo(Category.EVENT);
                break;
            case R.id.btn_foot_bar_official:
                pageChangeTo(Category.OFFICIAL);
                break;
            case R.id.btn_foot_bar_policy:
                pageChangeTo(Category.POLICY);
                break;
            }
        }
    };

    private View.OnClickListener getOptionCKL()
    {
        return _optionClickedListener;
    }

    /**
     * Each choice is handled and then the option popup is dismissed. Its dismiss listener keeps
     * the mask only if a language or debug popup was just opened.
     */
    private View.OnClickListener _optionClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.btn_option_i18n:
                showLanguage();
                break;
            case R.id.btn_option_about:
                // Title and back state are saved before showAbout changes them, so
                // _OptionTextListener can put them back. The mask is cleared and the option
                // wrapper re-enabled right away, since the text popup is not one of the sub-popups
                // the mask waits for.
                backVisible = shouldBackVisible;
                headBarText = tvHeadBarTitle.getText().toString();
                showAbout();
                tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.option_about));
                if (isPopupMaskShowing())
                {
                    getPopupMask().dismiss();
                }
                wpHeadBarOption.setEnabled(true);
                break;
            case R.id.btn_option_disclaimer:
                backVisible = shouldBackVisible;
                headBarText = tvHeadBarTitle.getText().toString();
                showDisclaimer();
                tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.option_disclaimer));
                if (isPopupMaskShowing())
                {
                    getPopupMask().dismiss();
                }
                wpHeadBarOption.setEnabled(true);
                break;
            case R.id.btn_option_privacy:
                backVisible = shouldBackVisible;
                headBarText = tvHeadBarTitle.getText().toString();
                showPrivacy();
                tvHeadBarTitle.setText(getAppContext().getStringFromRes(R.string.option_privacy));
                if (isPopupMaskShowing())
                {
                    getPopupMask().dismiss();
                }
                wpHeadBarOption.setEnabled(true);
                break;
            case R.id.btn_option_version:
                // The version entry starts a background fetch through AppContext.
                getAppContext().silenceFetch();
                break;
            case R.id.btn_option_contact:
                onContactClick();
                if (isPopupMaskShowing())
                {
                    getPopupMask().dismiss();
                }
                wpHeadBarOption.setEnabled(true);
                break;
            case R.id.btn_option_debug:
                showDebugMenu();
                break;
            }
            if (getOptionPW() != null)
            {
                getOptionPW().dismiss();
            }
        }
    };

    private View.OnClickListener getLanguageCKL()
    {
        return _languageClickedListener;
    }

    /**
     * The mask and the language popup are both closed before the choice is applied; picking the
     * current language then does nothing more.
     */
    private View.OnClickListener _languageClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (isPopupMaskShowing())
                getPopupMask().dismiss();
            if (isLanguagePopupShowing())
                getLanguagePW().dismiss();

            switch (view.getId())
            {
            case R.id.btn_i18n_en:
                languageChangedTo(AppConfig.I18N_EN);
                break;
            case R.id.btn_i18n_pt:
                languageChangedTo(AppConfig.I18N_PT);
                break;
            case R.id.btn_i18n_zh:
                languageChangedTo(AppConfig.I18N_ZH);
                break;
            }
        }
    };

    /**
     * Closes the debug popup first, then runs the chosen debug action.
     */
    private View.OnClickListener _debugClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (isDebugPopupShowing())
                getDebugPW().dismiss();
            switch (view.getId())
            {
            case R.id.btn_debug_update:
                debugUpdate();
                break;
            case R.id.btn_debug_clear:
                debugClear();
                break;
            }
        }
    };

    private PopupWindow.OnDismissListener getOptDL()
    {
        return _optDismissListener;
    }

    /**
     * Runs when the option popup closes. If a language or debug popup took its place, the mask and
     * the disabled option wrapper are left for that popup's own dismiss listener.
     */
    private PopupWindow.OnDismissListener _optDismissListener = new PopupWindow.OnDismissListener()
    {
        @Override
        public void onDismiss()
        {
            if (!isSubPopupShowing())
            {
                if (isPopupMaskShowing())
                    getPopupMask().dismiss();
                wpHeadBarOption.setEnabled(true);
            }
        }
    };

    private PopupWindow.OnDismissListener getFinalDL()
    {
        return _finalDismissListener;
    }

    /**
     * Dismiss listener for the language and debug popups: always clears the mask and re-enables
     * the option wrapper.
     */
    private PopupWindow.OnDismissListener _finalDismissListener = new PopupWindow.OnDismissListener()
    {
        @Override
        public void onDismiss()
        {
            if (isPopupMaskShowing())
                getPopupMask().dismiss();
            wpHeadBarOption.setEnabled(true);
        }
    };

    private PopupWindow.OnDismissListener getOptionTextDL()
    {
        return _OptionTextListener;
    }

    /**
     * Shared by the about, disclaimer and privacy popups: restores the title and back-button state
     * saved when the popup was opened.
     */
    private PopupWindow.OnDismissListener _OptionTextListener = new PopupWindow.OnDismissListener()
    {
        @Override
        public void onDismiss()
        {
            tvHeadBarTitle.setText(headBarText);
            shouldBackVisible = backVisible;
            setupViews();
        }
    };

    /**
     * Pages the body can show. Top-level tabs carry a footer button id and a title string. The
     * three sub-pages BOOK_CAT, DOWN_PAGE and STAT have view id 0 and are opened with a context
     * id. NONE, built by the no-argument constructor, has id 0 and the none tag and stands for no
     * page yet. The tag names both the fragment in the manager and its saved state in PageStatus.
     */
    public static final class Category extends ViewEnumerator
    {
        public static final int ID_PARENT = -1, ID_EDITION = 1, ID_BOOK_CAT = 2, ID_DL_PAGE = 3, ID_FACT = 4, ID_STAT = 5, ID_EVENT = 6, ID_OFFICIAL = 7, ID_POLICY = 8;

        static Category NONE = new Category();
        static Category EDITION = new Category(ID_EDITION, R.id.btn_foot_bar_edition, R.string.category_edition, TAG_EDITION);
        static Category BOOK_CAT = new Category(ID_BOOK_CAT, 0, 0, TAG_BOOK_CAT);
        static Category DOWN_PAGE = new Category(ID_DL_PAGE, 0, R.string.download_page_title, TAG_DL_PAGE);
        static Category FACT = new Category(ID_FACT, R.id.btn_foot_bar_fact, R.string.category_fact, TAG_FACT);
        static Category STAT = new Category(ID_STAT, 0, 0, TAG_STAT);
        static Category EVENT = new Category(ID_EVENT, R.id.btn_foot_bar_event, R.string.category_event, TAG_EVENT);
        static Category OFFICIAL = new Category(ID_OFFICIAL, R.id.btn_foot_bar_official, R.string.category_official, TAG_OFFICIAL);
        static Category POLICY = new Category(ID_POLICY, R.id.btn_foot_bar_policy, R.string.category_policy, TAG_POLICY);

        private final String _tag;

        private Category()
        {
            _tag = MainBoard.TAG_NONE;
        }

        private Category(int id, int viewId, int stringId, String tag)
        {
            super(id, viewId, stringId);
            _tag = tag;
        }

        public static ArrayList<Category> values()
        {
            ArrayList<Category> list = new ArrayList<>();
            list.add(Category.NONE);
            list.add(Category.EDITION);
            list.add(Category.BOOK_CAT);
            list.add(Category.DOWN_PAGE);
            list.add(Category.FACT);
            list.add(Category.STAT);
            list.add(Category.EVENT);
            list.add(Category.OFFICIAL);
            list.add(Category.POLICY);

            return list;
        }

        /**
         * Skips NONE and returns the first category with a matching id; an unknown id, or NONE's
         * 0, gives EDITION. For example, 5 returns STAT.
         */
        public static Category getCategoryById(int id)
        {
            for (Category category : Category.values())
            {
                if (category.getId() != id || Category.NONE.getId() == id)
                    continue;
                else
                    return category;
            }
            return Category.EDITION;
        }

        /**
         * Returns a new fragment on every call; any other id, including NONE's 0, gets an Edition
         * fragment.
         */
        public Fragment getFragment()
        {
            switch (getId())
            {
            case ID_STAT:
                SimpleLog.mark("page change to STAT");
                return new Stat();
            case ID_BOOK_CAT:
                SimpleLog.mark("page change to BookCat");
                return new BookCat();
            case ID_DL_PAGE:
                return new DownloadPage();
            case ID_EDITION:
                SimpleLog.mark("page change to ID_EDITION");
                return new Edition();
            case ID_EVENT:
                return new Event();
            case ID_FACT:
                return new Fact();
            case ID_OFFICIAL:
                return new Official();
            case ID_POLICY:
                return new Policy();
            default:
                return new Edition();
            }
        }

        public String getTag()
        {
            return _tag;
        }
    }

    /**
     * Option menu entries; values() lists them in a fixed order, which setupOptionView walks to
     * size them and attach the listener.
     */
    private static final class Menu extends ViewEnumerator
    {
        public static final int ID_NONE = 0, ID_LANGUAGE = 1, ID_ABOUT = 2, ID_DISCLAIMER = 3, ID_PRIVACY = 4, ID_CONTACT = 5, ID_VERSION = 6, ID_DEBUG = 7;

        public static final Menu DEBUG = new Menu(ID_DEBUG, R.id.btn_option_debug, R.string.option_debug);
        public static final Menu VERSION = new Menu(ID_VERSION, R.id.btn_option_version, R.string.option_version);
        public static final Menu CONTACT = new Menu(ID_CONTACT, R.id.btn_option_contact, R.string.option_contact);
        public static final Menu DISCLAIMER = new Menu(ID_DISCLAIMER, R.id.btn_option_disclaimer, R.string.option_disclaimer);
        public static final Menu PRIVACY = new Menu(ID_PRIVACY, R.id.btn_option_privacy, R.string.option_privacy);
        public static final Menu ABOUT = new Menu(ID_ABOUT, R.id.btn_option_about, R.string.option_about);
        public static final Menu LANGUAGE = new Menu(ID_LANGUAGE, R.id.btn_option_i18n, R.string.option_i18n);

        private Menu()
        {
        }

        private Menu(int id, int viewId, int stringId)
        {
            super(id, viewId, stringId);
        }

        public static ArrayList<Menu> values()
        {
            ArrayList<Menu> list = new ArrayList<>();
            list.add(Menu.LANGUAGE);
            list.add(Menu.ABOUT);
            list.add(Menu.DISCLAIMER);
            list.add(Menu.PRIVACY);
            list.add(Menu.CONTACT);
            list.add(Menu.VERSION);
            list.add(Menu.DEBUG);

            return list;
        }
    }

    /**
     * Base for Category and Menu: fixed ids for the entry, its view and its string, plus a weak
     * reference to the bound view. Because the reference is weak, the static constants do not keep
     * an old view tree reachable after setContentView replaces it.
     */
    private static class ViewEnumerator
    {
        protected static final int ID_NONE = 0;
        public final int _id, _viewId, _stringId;
        protected WeakReference<View> _weakRefInstance;

        protected ViewEnumerator()
        {
            _id = ID_NONE;
            _viewId = ID_NONE;
            _stringId = ID_NONE;
            _weakRefInstance = null;
        }

        protected ViewEnumerator(int id, int viewId, int stringId)
        {
            _id = id;
            _viewId = viewId;
            _stringId = stringId;
            _weakRefInstance = null;
        }

        public final int getViewId()
        {
            return _viewId;
        }

        public final int getStringId()
        {
            return _stringId;
        }

        public final int getId()
        {
            return _id;
        }

        /**
         * Returns null before setReference has been called, or after the referenced view has been
         * collected.
         */
        public View getReference()
        {
            if (_weakRefInstance != null)
                return _weakRefInstance.get();

            return null;
        }

        public void setReference(View view)
        {
            _weakRefInstance = new WeakReference<View>(view);
        }
    }
}
