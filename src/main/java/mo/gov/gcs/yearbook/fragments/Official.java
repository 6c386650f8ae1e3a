/*
 * Shows the leadership listing for one term and one of three categories as HTML in a WebView. The
 * year wheel index and the category chosen with the radio buttons feed onDataChange. It turns the
 * index into a term counted down from _maxTerm, fetches the first matching MemberHtml row, and has
 * setContent rebuild the page with the text for the app's language. The font buttons change the
 * WebView's default font size without loading data again. backup saves the wheel index and
 * category in the shared _bundle, and onResume puts them back on the wheel and radio buttons
 * before reloading.
 */
package mo.gov.gcs.yearbook.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.MemberHtml;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 年刊 領導層
 */
public class Official extends Block {
  // Constants for rendering the web content
  private final int DEFAULT_FONT_SIZE = 18;
  /**
   * setContent places this style block before the body, colouring the text, which is drawn over a
   * transparent WebView background.
   */
  private final String HEADER = "<header><style type='text/css'>p{color:#dccf4a; text-align:center;}\n.member-title{color:#d0d0d0;}\n.member-section{color:#d0d0d0;}\n.member-name{color:#dccf4a;}</style></header>";
  private final String MIME = "text/html";
  private final String ENCODING = "utf-8";
  /**
   * Values for the cat_id column and for _presentCat, each matching one radio button.
   */
  private final static int CAT_PO = 1;
  private final static int CAT_EC = 2;
  private final static int CAT_TTLA = 3;

  private RelativeLayout _rlYearContainer;
  private RelativeLayout _rlBtnFontLarge;
  private RelativeLayout _rlBtnFontSmall;
  private RelativeLayout _rlPlaceHolder;
  private RadioButton _rbBtnPO;
  private RadioButton _rbBtnEC;
  private RadioButton _rbBtnTTLA;
  private WebView _wvContent;
  private TextView _tvNotice;
  private ImageView _ivYearBg;
  private AbstractWheel _awYear;
  private AppContext _appCtx;
  private NumericWheelAdapter _adapter;
  private MemberHtml _officials;
  private int _minTerm;
  private int _maxTerm;
  /**
   * Wheel index; 0 stands for the latest term, _maxTerm.
   */
  private int _presentIndex = 0;
  private int _presentCat = CAT_PO;

  private OnWheelScrollListener _wheelScrollListener = new OnWheelScrollListener() {
    @Override
    public void onScrollingStarted(AbstractWheel wheel) {
    }

    @Override
    public void onScrollingFinished(AbstractWheel wheel) {
      // Stores the index only; onDataChange converts it to a term.
      _presentIndex = wheel.getCurrentItem();
      onDataChange();
      if(_officials == null) {
        _rlPlaceHolder.setVisibility(View.VISIBLE);
      } else {
        _rlPlaceHolder.setVisibility(View.GONE);
      }
    }
  };

  private int _fontSizeLvl = 0;
  private View.OnClickListener _btnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch(v.getId()) {
        case R.id.rb_official_po:
          // Reloads only when the category actually changes, so tapping the checked button again
          // does nothing.
          if(_presentCat != CAT_PO) {
            _presentCat = CAT_PO;
            onDataChange();
          }
          break;
        case R.id.rb_official_ec:
          if(_presentCat != CAT_EC) {
            _presentCat = CAT_EC;
            onDataChange();
          }
          break;
        case R.id.rb_official_ttla:
          if(_presentCat != CAT_TTLA) {
            _presentCat = CAT_TTLA;
            onDataChange();
          }
          break;
        case R.id.rl_official_font_large:
          // The level stays between 0 and AppConfig.MAX_FONT_LVL, and each step reaches the
          // WebView through setFontSize.
          if(_fontSizeLvl < AppConfig.MAX_FONT_LVL) {
            _fontSizeLvl++;
            setFontSize();
          }
          break;
        case R.id.rl_official_font_small:
          if(_fontSizeLvl > 0) {
            _fontSizeLvl--;
            setFontSize();
          }
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_official, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initVariables();
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    recoverFromStatus();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void backup() {
    // Saves the wheel index and category id that recoverFromStatus reads back.
    _bundle.put("index", _presentIndex);
    _bundle.put("cat", _presentCat);
  }

  private void recoverFromStatus() {
    if(!_bundle.isEmpty()) {
      // Get value from setting bundle
      _presentIndex = (Integer)_bundle.get("index");
      // Set status to controls
      _awYear.setCurrentItem(_presentIndex);
      // Clears all three first so that only the restored category ends up checked. A category
      // other than 1 to 3 leaves none checked.
      _rbBtnPO.setChecked(false);
      _rbBtnEC.setChecked(false);
      _rbBtnTTLA.setChecked(false);

      _presentCat = (Integer)_bundle.get("cat");
      switch (_presentCat) {
        case CAT_PO:
          _rbBtnPO.setChecked(true);
          break;
        case CAT_EC:
          _rbBtnEC.setChecked(true);
          break;
        case CAT_TTLA:
          _rbBtnTTLA.setChecked(true);
          break;
      }

      // Refresh data about current status which is set before
      onDataChange();
    }
  }

  private void initVariables() {
    _appCtx = (AppContext)getActivity().getApplication();
    setMaxMinYear();
    // Term bounds come from setMaxMinYear; unlike the bounds in Event, they are not reduced by
    // one.
    _adapter = new NumericWheelAdapter(_appCtx, _minTerm, _maxTerm);
    _adapter.setTextSize(AppConfig.WHEEL_TEXT_SIZE);
    _adapter.setTextColor(_appCtx.getColorFromRes(R.color.high_light_green));
  }

  private void initViews() {
    View v = getView();

    _rlYearContainer = (RelativeLayout)v.findViewById(R.id.rl_official_year_container);
    _rlBtnFontLarge = (RelativeLayout)v.findViewById(R.id.rl_official_font_large);
    _rlBtnFontSmall = (RelativeLayout)v.findViewById(R.id.rl_official_font_small);
    _rlPlaceHolder = (RelativeLayout)v.findViewById(R.id.rl_official_placeholder);
    _rbBtnPO = (RadioButton)v.findViewById(R.id.rb_official_po);
    _rbBtnEC = (RadioButton)v.findViewById(R.id.rb_official_ec);
    _rbBtnTTLA = (RadioButton)v.findViewById(R.id.rb_official_ttla);
    _wvContent = (WebView)v.findViewById(R.id.wv_official_content);
    _ivYearBg = (ImageView)v.findViewById(R.id.iv_official_year_bg);
    _tvNotice = (TextView)v.findViewById(R.id.tv_official_notice);
    _awYear = (AbstractWheel)v.findViewById(R.id.aw_official_year);

    _rbBtnPO.setOnClickListener(_btnClickListener);
    _rbBtnEC.setOnClickListener(_btnClickListener);
    _rbBtnTTLA.setOnClickListener(_btnClickListener);
    _rlBtnFontLarge.setOnClickListener(_btnClickListener);
    _rlBtnFontSmall.setOnClickListener(_btnClickListener);

    // The natural size of the year background image sizes the wheel and its containers below.
    int width = _ivYearBg.getDrawable().getIntrinsicWidth();
    int height = _ivYearBg.getDrawable().getIntrinsicHeight();

    _awYear.setViewAdapter(_adapter);
    _awYear.addScrollingListener(_wheelScrollListener);
    // Index 0 matches the starting _presentIndex, so the first load shows term _maxTerm.
    _awYear.setCurrentItem(0);

    // Runs before setWebView, so the first page is built with default WebView settings and then
    // rebuilt by setContent below.
    onDataChange();
    switch (_presentCat) {
      case CAT_PO:
        _rbBtnPO.setChecked(true);
        break;
      case CAT_EC:
        _rbBtnEC.setChecked(true);
        break;
      case CAT_TTLA:
        _rbBtnTTLA.setChecked(true);
        break;
    }

    setWebView();
    setContent();

    // The wheel takes half the background width and its full height, while the notice takes half
    // the width and keeps its own height.
    setLP(_awYear, width / 2, height);
    setLP(_rlYearContainer, width, height);
    setLP(_tvNotice, width / 2, 0);

    if(_officials == null) {
      _rlPlaceHolder.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Initial WebView client and settings
   */
  private void setWebView() {
    // A plain WebViewClient keeps page loads inside this WebView instead of passing them to
    // another app.
    _wvContent.setWebViewClient(new WebViewClient());

    WebSettings setting = _wvContent.getSettings();
    setting.setJavaScriptEnabled(true);
    setting.setDisplayZoomControls(true);
    setFontSize();
  }

  private void setLP(View v, int width, int height) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    // Zero keeps the existing dimension.
    if(width != 0) lp.width = width;
    if(height != 0) lp.height = height;

    v.setLayoutParams(lp);
  }

  private void setMaxMinYear() {
    _maxTerm = this.getMaxYear(_appCtx);
    _minTerm = this.getMinYear(_appCtx);
  }

  /**
   * Fill content inside webview with appropriated style sheet
   */
  private void setContent() {
    StringBuilder sb = new StringBuilder();
    sb
        .append("<html>")
        .append(HEADER)
        .append("<body>")
        .append((_officials != null) ? getContentByLocale() : "")
        .append("</body>")
        .append("</html>");

    // With a null base URL and an explicit MIME type and encoding, the string is loaded as a page.
    // When there is no MemberHtml the body is empty.
    _wvContent.loadDataWithBaseURL(null, sb.toString(), MIME, ENCODING, null);
    _wvContent.setBackgroundColor(Color.TRANSPARENT);
    // Make sure that pages is focused on top of it
    _wvContent.scrollTo(0, 0);
  }

  /**
   * Fit font size of main content
   */
  private void setFontSize() {
    // Level n gives 18 + n * FONT_STEP, cut to an int, so level 0 is 18.
    int pageSize = (int)(DEFAULT_FONT_SIZE + (_fontSizeLvl * AppConfig.FONT_STEP));
    WebSettings settings = _wvContent.getSettings();
    settings.setDefaultFontSize(pageSize);
  }

  private String getContentByLocale() {
    // English and Portuguese get their own text; any other language setting falls back to the
    // Chinese content.
    byte lang = _appCtx.getI18n();
    switch (lang) {
      case AppConfig.I18N_EN:
        return _officials.getContentEn();
      case AppConfig.I18N_PT:
        return _officials.getContentPt();
      default:
        return _officials.getContentZh();
    }
  }

  /**
   * Some event happen that bring data changing
   */
  public void onDataChange() {
    // The index counts back from the newest term, so with _maxTerm T, index 3 asks for term T - 3.
    int term = _maxTerm - _presentIndex;

    try {
      // Takes the first row that matches both the term and the current category.
      _officials = Octopus.client().findFirstWith(
          MemberHtml.class, WhereBuilder.b("term", "=", term)
              .and("cat_id", "=", _presentCat)
      );
    } catch (DbException e) {
      SimpleLog.mark(e.getLocalizedMessage());
      // A database error is handled like a missing row, giving an empty body and a visible
      // placeholder.
      _officials = null;
    }

    setContent();
    _rlPlaceHolder.setVisibility((_officials == null) ? View.VISIBLE : View.GONE);
  }
}
