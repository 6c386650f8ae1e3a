/*
 * Shows one year's policy text in the app's current language, picked with a numeric year wheel.
 * dataSetChange loads policies from the Octopus database, keeps those inside Block's year range
 * and sets _minYear and _maxYear from the first and last entries. initVariables then builds the
 * wheel adapter over that range, and initViews binds the views, the wheel and the buttons. A wheel
 * index maps to a year as _maxYear minus the index, and setTextSize fills in and sizes the title
 * and body for that year. backup and recoverFromStatus keep the chosen index and scroll offset in
 * Block's _bundle across pause and resume.
 */
package mo.gov.gcs.yearbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.lormeza.sharepage.Exceptions.ContextNotFoundException;
import com.lormeza.sharepage.SharePage;

import java.util.ArrayList;
import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.ex.DbException;

public class Policy extends Block {

    private LinearLayout _llBtnCtr;
    private TextView _tvPkNotice, _tvCtnTitle, _tvCtnCtn;
    private RelativeLayout _rlPkCtr, _rlBtnLarge, _rlBtnSmall, _rlBtnShare, _rlPlaceHolder;
    private ScrollView _svCtn;
    private ImageView _ivPkBg;
    private FrameLayout _flTitle, _flContent;

    private AppContext _appCtx;
    /**
     * Bounds of the wheel's year range. They come from the newest and oldest loaded terms, and
     * both become 2012 when no policy is in range.
     */
    private int _minYear, _maxYear;
    private AbstractWheel _awTerm;
    /**
     * Wheel position of the shown year, where 0 is _maxYear. Each dataSetChange resets it to 0.
     */
    private int _presentIndex;
    private AbstractWheelAdapter _adapter;
    private List<mo.gov.gcs.yearbook.models.Policy> _policies;

    /**
     * Current text sizes. The font buttons shift all three by AppConfig.FONT_STEP together, and
     * _fontLvl counts the steps taken, from 0 up to AppConfig.MAX_FONT_LVL.
     */
    private float _fontSizeJ = AppConfig.DEFAULT_FONT_SIZE_J, _fontSizeT = AppConfig.DEFAULT_FONT_SIZE_T, _fontSizeHT = AppConfig.DEFAULT_FONT_SIZE_HT;
    private int _fontLvl = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_policy, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initVariables must run first because it sets _appCtx and _adapter, which initViews uses.
        initVariables();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after initViews, so the wheel and the scroll view exist when a saved position
        // is restored.
        recoverFromStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Frees the cached drawings of the two text views while the fragment is paused; the null
        // check covers a pause before the views were bound.
        if (_tvCtnCtn != null && _tvCtnTitle != null) {
            _tvCtnCtn.destroyDrawingCache();
            _tvCtnTitle.destroyDrawingCache();
        }
    }

    @Override
    public void backup() {
        // recoverFromStatus reads these back; "offset" is the vertical scroll position of the
        // content.
        _bundle.put("index", _presentIndex);
        _bundle.put("offset", _svCtn.getScrollY());
    }

    private void recoverFromStatus() {
        // An empty bundle means nothing was backed up, so the index set by dataSetChange stays.
        if (!_bundle.isEmpty()) {
            _presentIndex = (Integer)_bundle.get("index");
            _awTerm.setCurrentItem(_presentIndex);
            // onTermChange scrolls the content to the top, so the saved offset is applied after
            // it.
            onTermChange();
            _svCtn.scrollTo(0, (Integer) _bundle.get("offset"));
        }
    }

    private void initVariables() {
        dataSetChange();

        // The adapter spans _minYear to _maxYear inclusive, so 2010..2015 gives six wheel items,
        // including years that have no policy.
        _adapter = new NumericWheelAdapter(_appCtx, _minYear, _maxYear);
        ((NumericWheelAdapter) _adapter).setTextColor(_appCtx.getColorFromRes(R.color.high_light_green));
        ((NumericWheelAdapter) _adapter).setTextSize(AppConfig.WHEEL_TEXT_SIZE);
    }

    private void initViews() {
        View rootView = getView();
        _rlPkCtr = (RelativeLayout) rootView.findViewById(R.id.rl_policy_picker_container);
        _rlBtnLarge = (RelativeLayout) rootView.findViewById(R.id.rl_policy_font_large);
        _rlBtnSmall = (RelativeLayout) rootView.findViewById(R.id.rl_policy_font_small);
        _rlBtnShare = (RelativeLayout) rootView.findViewById(R.id.rl_policy_share);
        _rlPlaceHolder = (RelativeLayout) rootView.findViewById(R.id.rl_policy_placeholder);
        _llBtnCtr = (LinearLayout) rootView.findViewById(R.id.ll_policy_buttons_container);
        _flTitle = (FrameLayout) rootView.findViewById(R.id.fl_policy_content_title);
        _flContent = (FrameLayout) rootView.findViewById(R.id.fl_policy_content_content);
        _tvCtnTitle = (TextView) rootView.findViewById(R.id.tv_policy_title);
        _tvCtnCtn = (TextView) rootView.findViewById(R.id.tv_policy_content);
        _ivPkBg = (ImageView) rootView.findViewById(R.id.iv_policy_picker_bg);
        _svCtn = (ScrollView) rootView.findViewById(R.id.sv_policy_content);
        _tvPkNotice = (TextView) rootView.findViewById(R.id.tv_policy_picker_notice);
        _awTerm = (AbstractWheel) rootView.findViewById(R.id.aw_policy_picker);

        // The intrinsic size of the picker background drawable sets the width and height of the
        // picker container, the wheel, the button row and the notice below.
        int pkBgWidth = _ivPkBg.getDrawable().getIntrinsicWidth();
        int pkBgHeight = _ivPkBg.getDrawable().getIntrinsicHeight();

        // Shows the text for index 0 at the default sizes before the wheel is bound.
        setTextSize();
        _awTerm.setViewAdapter(_adapter);
        _awTerm.addScrollingListener(_termChangeListener);
        _awTerm.setCurrentItem(_presentIndex, true);

        _rlBtnLarge.setOnClickListener(_btnClickListener);
        _rlBtnSmall.setOnClickListener(_btnClickListener);
        _rlBtnShare.setOnClickListener(_btnClickListener);

        setLP(_rlPkCtr, pkBgWidth, pkBgHeight);
        setLP(_llBtnCtr, pkBgWidth, 0);
        setLP(_awTerm, pkBgWidth, pkBgHeight);
        setLP(_tvPkNotice, pkBgWidth, 0);

        // With no policies, setTextSize returns before it touches the placeholder, so the
        // placeholder is made visible here.
        if (_policies == null || _policies.isEmpty()) {
            _rlPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener _btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_policy_font_large:
                    // For example, at level 0 a tap raises all sizes by one FONT_STEP. At
                    // MAX_FONT_LVL further taps do nothing, and the small button stops at level 0,
                    // so the sizes never drop below their defaults.
                    if (_fontLvl < AppConfig.MAX_FONT_LVL) {
                        ++_fontLvl;
                        _fontSizeJ += AppConfig.FONT_STEP;
                        _fontSizeT += AppConfig.FONT_STEP;
                        _fontSizeHT += AppConfig.FONT_STEP;
                        setTextSize();
                    }
                    break;
                case R.id.rl_policy_font_small:
                    if (_fontLvl > 0) {
                        --_fontLvl;
                        _fontSizeJ -= AppConfig.FONT_STEP;
                        _fontSizeT -= AppConfig.FONT_STEP;
                        _fontSizeHT -= AppConfig.FONT_STEP;
                        setTextSize();
                    }
                    break;
                case R.id.rl_policy_share:
                    onShareClick();
                    break;
            }
        }
    };

    private OnWheelScrollListener _termChangeListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {

        }

        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            // The index is read only when scrolling stops, so the text is not reloaded for the
            // positions passed through on the way.
            _presentIndex = wheel.getCurrentItem();
            onTermChange();
        }
    };

    private void onTermChange() {
        setTextSize();
        _svCtn.smoothScrollTo(0, 0);
    }

    private void onShareClick() {
        // The share does nothing when there is no data or when the selected year has no policy.
        if (_policies == null || _policies.isEmpty()) return;

        final mo.gov.gcs.yearbook.models.Policy policy = getPolicy(_presentIndex);
        if (policy == null) return;
        // The year goes into the share URL query, for example "?term=2014".
        String url = _appCtx.getShareUrl(AppConfig.URI_SHARE_POLICY, "?term=" + policy.getTerm());
        String lang;

        // Language code for the share page: Portuguese and Chinese map to their own codes, and any
        // other setting maps to "en".
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_PT:
                lang = "pt";
                break;
            case AppConfig.I18N_ZH:
                lang = "zh";
                break;
            default:
                lang = "en";
        }

        try {
            Template template = Octopus.client().findFirstWith(Template.class, "slug", "policy-share");
            String content = getTemplate(template);
            // The %term% and %title% placeholders are replaced with the year and the localized
            // title, and the same text is used as both the share title and the content.
            content = content.replace("%term%", String.valueOf(policy.getTerm()));
            content = content.replace("%title%", getTitleByLocale(policy));

            SharePage sharePage = SharePage.sharedInstance();
            // The SharePage instance is shared, so its configuration is reset before this share's
            // values are set.
            sharePage.resetConfigs();
            sharePage.setCurrentCtx(getActivity())
                    .setTitle(content)
                    .setContent(content)
                    .setUrl(url)
                    .setLang(lang)
                    .setYear(String.valueOf(policy.getTerm()))
                    .getPage().show();

        } catch (DbException e) {
            // A database failure or a missing context is only logged, and no share page is shown.
            SimpleLog.mark(e.getLocalizedMessage());
        } catch (ContextNotFoundException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        }
    }

    private void setLP(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // A zero keeps the current dimension, so setLP(_llBtnCtr, w, 0) changes only the width.
        if (width != 0) lp.width = width;
        if (height != 0) lp.height = height;

        view.setLayoutParams(lp);
    }

    private void setTextSize() {
        // Besides setting sizes, this refreshes the title and body for _presentIndex. With no data
        // it leaves the views untouched.
        if (_policies == null || _policies.isEmpty()) return;

        mo.gov.gcs.yearbook.models.Policy policy = getPolicy(_presentIndex);
        // The placeholder covers any wheel year that has no policy.
        _rlPlaceHolder.setVisibility(policy == null ? View.VISIBLE : View.GONE);

        if (policy == null)
            return;

        _tvCtnTitle.setText(getTitleByLocale(policy));
        // Leading and trailing whitespace is trimmed from the body before it is shown.
        _tvCtnCtn.setText(getContentByLocale(policy).trim());

        _tvCtnTitle.setTextSize(_fontSizeHT);
        _tvCtnCtn.setTextSize(_fontSizeT);
    }

    // the wheel lists every year from the newest down, the policies only the years that have one
    private mo.gov.gcs.yearbook.models.Policy getPolicy(int index) {
        // Linear search by term. For example, with _maxYear 2015, index 2 looks for term 2013 and
        // returns null if no policy has that term.
        for (mo.gov.gcs.yearbook.models.Policy policy : _policies) {
            if (policy.getTerm() == _maxYear - index)
                return policy;
        }
        return null;
    }

    /**
     * English and Portuguese pick their own fields, and any other language falls back to Chinese;
     * getContentByLocale and getTemplate choose the same way.
     */
    private String getTitleByLocale(mo.gov.gcs.yearbook.models.Policy policy) {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return policy.getTitleEn();
            case AppConfig.I18N_PT:
                return policy.getTitlePt();
            default:
                return policy.getTitleZh();
        }
    }

    private String getContentByLocale(mo.gov.gcs.yearbook.models.Policy policy) {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return policy.getContentEn();
            case AppConfig.I18N_PT:
                return policy.getContentPt();
            default:
                return policy.getContentZh();
        }
    }

    private String getTemplate(Template template) {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return template.getContentEn();
            case AppConfig.I18N_PT:
                return template.getContentPt();
            default:
                return template.getContentZh();
        }
    }

    public void dataSetChange() {
        // This sets _appCtx, which the locale and share lookups use, so it must run before them;
        // the fragment must be attached to an activity here.
        _appCtx = (AppContext) getActivity().getApplication();
        int policiesLength;

        try {
            // The list is sorted by term, and the code below takes entry 0 as the newest and the
            // last entry as the oldest.
            _policies = Octopus.client().findAllOrder(mo.gov.gcs.yearbook.models.Policy.class, "term", true);

            List<mo.gov.gcs.yearbook.models.Policy> _filteredPolicies = new ArrayList<>();
            for (mo.gov.gcs.yearbook.models.Policy policy : _policies) {
                // Keeps only terms inside Block's year range, with both bounds inclusive.
                if (policy.getTerm() >= getMinYear(_appCtx) && policy.getTerm() <= getMaxYear(_appCtx))
                    _filteredPolicies.add(policy);
            }
            _policies = _filteredPolicies;

            policiesLength = _policies != null ? _policies.size() : 0;
        } catch (DbException e) {
            SimpleLog.mark(e.getLocalizedMessage());
            // A failed query leaves an empty list, so the fallback range below applies and the
            // placeholder shows.
            _policies = new ArrayList<>();
            policiesLength = 0;
        }

        // Every data change sends the wheel back to the newest year.
        _presentIndex = 0;

        if (policiesLength == 0) {
            _maxYear = 2012;
            _minYear = 2012;
        } else {
            _maxYear = _policies.get(0).getTerm();
            _minYear = _policies.get(policiesLength-1).getTerm();
        }
    }

    /**
     * Rebuilds the range and the adapter from the database, then rebinds the wheel at index 0. It
     * uses _awTerm, so initViews must have run first.
     */
    public void reloadData() {
        initVariables();
        _awTerm.setViewAdapter(_adapter);
        _awTerm.setCurrentItem(_presentIndex);
        setTextSize();
    }

}
