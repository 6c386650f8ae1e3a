/*
 * Shows the yearbook's chronicle of events for one year and month picked on two spinner wheels,
 * listing matching rows from the local database. The wheel positions are kept as indices in
 * _curYear and _curMonth; getCurrentYear and getCurrentMonth turn them into a real year and month,
 * setEvents builds a LIKE pattern from them and queries Octopus, and dataSetChange hands the
 * result to EventAdapter and toggles the empty placeholder. onActivityCreated must run
 * initVariables before initViews, because the views bind the adapters and read the _events list
 * created there. backup stores both indices in the shared _bundle, and onResume restores them,
 * moves the wheels and reloads the list.
 */
package mo.gov.gcs.yearbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.adapters.EventAdapter;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.ex.DbException;

/**
 * 年刊 大事紀
 */
public class Event extends Block {
  private LinearLayout _llPkCtr;
  private RelativeLayout _rlPkCtr;
  private LinearLayout _llBtnCtr;
  private RelativeLayout _rlBtnLarge;
  private RelativeLayout _rlBtnSmall;
  private ImageView _ivPkBg;
  private TextView _tvPkNotice;
  private ListView _lvEvent;
  private AbstractWheel _awYear;
  private AbstractWheel _awMonth;
  private RelativeLayout _rlPlaceHolder;
  private AppContext _appCtx;
  /**
   * Year bounds for the year wheel, each one below the value Block returns; _maxYear is also the
   * year shown at wheel index 0.
   */
  private int _maxYear;
  private int _minYear;
  /**
   * These are wheel indices, not calendar values. Both start at 0, which maps to year _maxYear and
   * month 01.
   */
  private int _curYear;
  private int _curMonth;
  private NumericWheelAdapter _adpYear;
  private NumericWheelAdapter _adpMonth;
  private EventAdapter _adapter;
  private List<mo.gov.gcs.yearbook.models.Event> _events;

  private OnWheelScrollListener _wheelScrollListener = new OnWheelScrollListener() {
    @Override
    public void onScrollingStarted(AbstractWheel wheel) {
    }

    @Override
    public void onScrollingFinished(AbstractWheel wheel) {
      // Only the wheel that moved is read. The other index is taken from its field, so the year
      // and month stay paired.
      switch(wheel.getId()) {
        case R.id.aw_event_year:
          _curYear = wheel.getCurrentItem();
          setDate(wheel.getCurrentItem(), _curMonth);
          break;
        case R.id.aw_event_month:
          _curMonth = wheel.getCurrentItem();
          setDate(_curYear, wheel.getCurrentItem());
          break;
      }
    }
  };

  /**
   * Text size step for the list rows, kept between 0 and AppConfig.MAX_FONT_LVL by the button
   * handler below.
   */
  private int _fontLvl = 0;
  private View.OnClickListener _btnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch(v.getId()) {
        case R.id.rl_event_font_large:
          // Max level is 5
          if(_fontLvl < AppConfig.MAX_FONT_LVL) {
            _fontLvl++;
            setFontSize();
          }
          break;
        case R.id.rl_event_font_small:
          // Min level is 0
          if(_fontLvl > 0) {
            _fontLvl--;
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
    return inflater.inflate(R.layout.fragment_event, container, false);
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
    // Drops the activity reference that initVariables handed to the adapter.
    _adapter.setActivity(null);
  }

  @Override
  public void backup() {
    // Saves wheel indices, not real dates; recoverFromStatus reads the same two keys back.
    _bundle.put("year", _curYear);
    _bundle.put("month", _curMonth);
  }

  private void recoverFromStatus() {
    // Runs only once backup has filled the bundle. Both keys must then be present, because their
    // values are unboxed into ints.
    if(!_bundle.isEmpty()) {
      // Get value from setting bundle
      _curYear = (Integer)_bundle.get("year");
      _curMonth = (Integer)_bundle.get("month");
      // Set status to controls
      _awYear.setCurrentItem(_curYear);
      _awMonth.setCurrentItem(_curMonth);
      // Refresh data about current status which is set before
      dataSetChange();
    }
  }

  private void initVariables() {
    _appCtx = (AppContext)getActivity().getApplication();
    // Must run before the year adapter is built, since it sets the bounds passed to it.
    setYearRange();
    _adpYear = new NumericWheelAdapter(_appCtx, _minYear, _maxYear);
    // The month wheel's index is turned into a month by getCurrentMonth rather than read from its
    // label.
    _adpMonth = new NumericWheelAdapter(_appCtx, 12, 1, "%02d");
    _adapter = new EventAdapter();
    // Loads the first list while both indices are still 0, so with no restored state the list
    // starts at month 01 of _maxYear.
    setEvents();
    _adapter.setContext(getActivity());
    _adapter.setInflater(LayoutInflater.from(_appCtx));
    _adapter.setEvents(_events);
    _adapter.setFontLvl(_fontLvl);
    _adapter.setActivity(getActivity());
    _adpYear.setTextColor(_appCtx.getColorFromRes(R.color.high_light_green));
    _adpYear.setTextSize(AppConfig.WHEEL_TEXT_SIZE);
    _adpMonth.setTextColor(_appCtx.getColorFromRes(R.color.high_light_green));
    _adpMonth.setTextSize(AppConfig.WHEEL_TEXT_SIZE);
  }

  private void initViews() {
    View v = getView();

    _ivPkBg = (ImageView)v.findViewById(R.id.iv_event_picker);
    _tvPkNotice = (TextView)v.findViewById(R.id.tv_event_picker_notice);
    _rlPkCtr = (RelativeLayout)v.findViewById(R.id.rl_event_picker_container);
    _rlBtnLarge = (RelativeLayout)v.findViewById(R.id.rl_event_font_large);
    _rlBtnSmall = (RelativeLayout)v.findViewById(R.id.rl_event_font_small);
    _rlPlaceHolder = (RelativeLayout)v.findViewById(R.id.rl_event_placeholder);
    _llPkCtr = (LinearLayout)v.findViewById(R.id.ll_event_picker_container);
    _llBtnCtr = (LinearLayout)v.findViewById(R.id.ll_event_button_container);
    _awYear = (AbstractWheel)v.findViewById(R.id.aw_event_year);
    _awMonth = (AbstractWheel)v.findViewById(R.id.aw_event_month);
    _lvEvent = (ListView)v.findViewById(R.id.lv_event);

    // The picker background's natural size drives the layout of the picker, notice and button
    // containers below.
    int width = _ivPkBg.getDrawable().getIntrinsicWidth();
    int height = _ivPkBg.getDrawable().getIntrinsicHeight();

    _awYear.setViewAdapter(_adpYear);
    _awYear.addScrollingListener(_wheelScrollListener);
    _awMonth.setViewAdapter(_adpMonth);
    _awMonth.addScrollingListener(_wheelScrollListener);
    _lvEvent.setAdapter(_adapter);
    // A null divider removes the separator lines between event rows.
    _lvEvent.setDivider(null);

    _rlBtnLarge.setOnClickListener(_btnClickListener);
    _rlBtnSmall.setOnClickListener(_btnClickListener);

    setLP(_llPkCtr, width, height);
    // A height of 0 leaves the current height alone, so the notice and the button row only take
    // the width.
    setLP(_tvPkNotice, width, 0);
    setLP(_llBtnCtr, width, 0);
    setLP(_rlPkCtr, width, height);

    // Covers only the first load; dataSetChange shows or hides the placeholder on every later
    // load.
    if(_events.isEmpty()) {
      _rlPlaceHolder.setVisibility(View.VISIBLE);
    }
  }

  private void setLP(View v, int width, int height) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    // Zero means keep the existing dimension, not set it to zero.
    if(width != 0) lp.width = width;
    if(height != 0) lp.height = height;

    v.setLayoutParams(lp);
  }

  private void setDate(int year, int month) {
    // Calculate setting month and year
    _curYear = year;
    _curMonth = month;

    // Refresh data and make list first item based on new data is visible
    dataSetChange();
    // Scrolls back to the first row, so a new month does not open at the old scroll position.
    _lvEvent.setSelectionAfterHeaderView();
  }

  /**
   * Public so that other code can force a reload for the current indices.
   */
  public void dataSetChange() {
    setEvents();
    _adapter.setEvents(_events);
    if(_events.isEmpty()) {
      _rlPlaceHolder.setVisibility(View.VISIBLE);
    } else {
      _rlPlaceHolder.setVisibility(View.GONE);
    }
    _adapter.notifyDataSetChanged();
  }

  private void setYearRange() {
    _maxYear = this.getMaxYear(_appCtx) - 1;
    _minYear = this.getMinYear(_appCtx) - 1;
  }

  private void setEvents() {
    // Matches every event_at within the selected year and month
    String pattern = getCurrentYear() + "-" + String.format("%02d", getCurrentMonth()) + "%";
    // With _curYear 2 and _curMonth 4 the pattern is (_maxYear - 2) + "-05%", so LIKE matches any
    // event_at that starts with that year and month. The rows are ordered by event_at.
    try {
      _events = Octopus.client().findAllLikeOrder(
          mo.gov.gcs.yearbook.models.Event.class, "event_at", pattern, "event_at", false
      );
    } catch (DbException e) {
      SimpleLog.mark(e.getLocalizedMessage());
      // On a database error the list becomes empty rather than null, so the isEmpty checks show
      // the placeholder.
      _events = new ArrayList<>();
    }
  }

  private void setFontSize() {
    // Only the adapter's level changes; the data is not queried again.
    _adapter.setFontLvl(_fontLvl);
    _adapter.notifyDataSetChanged();
  }

  /**
   * Inversion of wheel wrongdoing
   * @return Actually year which should be
   */
  private int getCurrentYear() {
    // Wheel index 0 is the newest year. With _maxYear M, index 3 gives M - 3.
    return _maxYear - _curYear;
  }

  /**
   * Get really month which should be
   * @return Actually month which should be
   */
  private int getCurrentMonth() {
    // Indices 0 to 11 become months 1 to 12; index 4 gives 5.
    return _curMonth + 1;
  }
}
