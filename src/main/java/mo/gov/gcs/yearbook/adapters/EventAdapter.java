/*
 * Shows dated events, one per row, in the app's current language: English, Portuguese, or Chinese
 * for any other setting. Each row gets a short date and a freshly built text view holding the
 * event's title for that language. Rows are not clickable; instead, each row's share area carries
 * its position as a tag and opens a SharePage filled from stored templates, a share url and the
 * language. setContext, setInflater and setEvents must be called before the list draws, since
 * getView reads all three. Font sizes start from AppConfig defaults and move by one step per
 * setFontLvl call.
 */
package mo.gov.gcs.yearbook.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeza.sharepage.Exceptions.ContextNotFoundException;
import com.lormeza.sharepage.SharePage;

import java.util.List;
import java.util.Locale;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Event;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.ex.DbException;

/**
 * Event adapter for list view.
 *
 */
public class EventAdapter extends BaseAdapter {
    private Context _ctx;

    /**
     * Indexed by month minus one, so the month parsed from the date must be 1 to 12.
     */
    private final String[] MONTHS_EN = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };
    private final String[] MONTHS_PT = {
            "Janeiro",
            "Fevereiro",
            "Março",
            "Abril",
            "Maio",
            "Junho",
            "Julho",
            "Agosto",
            "Setembro",
            "Outubro",
            "Novembro",
            "Dezembro"
    };
    /**
     * Chinese month-day and year-month-day patterns for String.format; the year is passed as its
     * four-character string, and month and day are passed as ints.
     */
    private final String FORMAT_ZH = "%d月%d日";
    private final String FORMAT_ZH_YEAR = "%s年%d月%d日";

    private LayoutInflater _inflater;
    private List<Event> _events;

    /**
     * The tag is the row position set in getView; only the share area uses this listener.
     */
    private View.OnClickListener _btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_event_item_share:
                    int position = (int) v.getTag();
                    onShareClick(position);
                    break;
            }
        }
    };

    private float _fontSizeHJ = AppConfig.DEFAULT_FONT_SIZE_HJ;
    private float _fontSizeJ = AppConfig.DEFAULT_FONT_SIZE_JR;
    private float _fontSizeHT = AppConfig.DEFAULT_FONT_SIZE_HT;
    private float _fontSizeT = AppConfig.DEFAULT_FONT_SIZE_T;
    /**
     * Last level passed to setFontLvl; starts at 0.
     */
    private float _fontLvl;
    private Activity _activity;

    public static class PlaceHolder {
        TextView tvDate;
        RelativeLayout rlShare;
        FrameLayout flContent;
    }

    @Override
    public boolean isEnabled(int position) {
        //we don't want enable row click.
        return false;
    }

    @Override
    public int getCount() {
        return _events == null ? 0 : _events.size();
    }

    @Override
    public Object getItem(int position) {
        return _events == null ? 0 : _events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceHolder holder = null;

        if (convertView == null) {
            holder = new PlaceHolder();
            convertView = _inflater.inflate(R.layout.list_item_event, parent, false);

            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_event_item_date);
            holder.rlShare = (RelativeLayout) convertView.findViewById(R.id.rl_event_item_share);
            holder.flContent = (FrameLayout) convertView.findViewById(R.id.fl_event_item_content);

            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        Event e = _events.get(position);

        AppContext appCtx = (AppContext) _ctx.getApplicationContext();

        // a recycled row keeps nothing of the event it showed before
        holder.tvDate.setText("");
        holder.flContent.removeAllViews();
        holder.rlShare.setOnClickListener(null);

        // A null event, or one with no title in the current language, leaves the row blank with no
        // share listener, because the reset above has already cleared it.
        if (e == null) {
            return convertView;
        }

        if (!this.hasTitle(e)) {
            return  convertView;
        }

        // Builds the row's content view from the event title; the date's size is set separately
        // below.
        this.setTextSize(e, holder);
        holder.rlShare.setOnClickListener(_btnClickListener);
        // The position tag is read back by _btnClickListener to find the event to share.
        holder.rlShare.setTag(position);
        holder.tvDate.setText(this.getDateByLocale(e));

        // The date uses _fontSizeHT in Chinese and _fontSizeHJ in other languages.
        if (appCtx.getI18n() != AppConfig.I18N_ZH) {
            holder.tvDate.setTextSize(_fontSizeHJ);
        } else {
            holder.tvDate.setTextSize(_fontSizeHT);
        }

        int color = appCtx.getColorFromRes(R.color.high_light_green);
        holder.tvDate.setTextColor(color);

        return convertView;
    }

    /**
     * Decides whether a row is filled: it checks the title for EN or PT, and the Chinese title for
     * any other language setting.
     */
    private boolean hasTitle(Event event) {
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return !TextUtils.isEmpty(event.getTitleEn());
            case AppConfig.I18N_PT:
                return !TextUtils.isEmpty(event.getTitlePt());
            default:
                return !TextUtils.isEmpty(event.getTitleZh());
        }
    }

    private void onShareClick(int position) {
        Event event = _events.get(position);

        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        // The query holds the event date's first ten characters; for example, "2016-03-05 10:00"
        // gives "?event=2016-03-05&v=1".
        String url = appCtx.getShareUrl(AppConfig.URI_SHARE_EVENT, "?event=" + event.getEventAt().substring(0, 10) + "&v=1");
        SimpleLog.mark("url: " + url);

        // Any language other than PT or ZH shares as "en".
        String lang = "en";
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_PT:
                lang = "pt";
                break;
            case AppConfig.I18N_ZH:
                lang = "zh";
                break;
        }

        try {
            // Templates are looked up by slug. In the chosen language's text, %date% is replaced
            // with the long date and %content% with the event title. A missing title template
            // leaves the title null.
            Template template = Octopus.client().findFirstWith(Template.class, "slug", "event-share");
            Template titleTemplate = Octopus.client().findFirstWith(Template.class, "slug", "event-share-title");
            String content = this.getContentByLocale(event);
            String date = this.getDateYearByLocale(event);
            String message = this.getTemp(template).replace("%date%", date).replace("%content%", content);
            String title = null;

            if (titleTemplate != null) {
                title = this.getTemp(titleTemplate).replace("%date%", date).replace("%content%", content);
            }

            // The year passed to the page is the event's year plus one, so "2016-03-05" gives
            // "2017". Integer.valueOf throws NumberFormatException if the first four characters
            // are not a number.
            String year = String.valueOf(Integer.valueOf(event.getEventAt().substring(0, 4)) + 1);
            SharePage page = SharePage.sharedInstance();
            // The shared page keeps its settings between uses, so they are reset before this
            // share's values are set.
            page.resetConfigs();
            page.setCurrentCtx(_ctx).setTitle(title).setContent(message).setUrl(url).setLang(lang).setYear(year).getPage().show();
        } catch (DbException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        } catch (ContextNotFoundException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        }
    }

    private void setTextSize(Event e, PlaceHolder holder) {
        // A new TextView is created on every bind and replaces whatever the content frame held, so
        // the frame always has just this one child.
        TextView tvContent = new TextView(_ctx);

        tvContent.setText(this.getContentByLocale(e));
        tvContent.setTextSize(_fontSizeT);
        tvContent.setTextIsSelectable(true);
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        tvContent.setTextColor(appCtx.getColorFromRes(R.color.softer_grey));
        // A TextView that has never been added to a parent has no layout params, so new ones are
        // made here; the margins below are in pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvContent.getLayoutParams();

        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(10, 10, 0, 10);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tvContent.setLayoutParams(params);

        holder.flContent.removeAllViews();
        holder.flContent.addView(tvContent);

    }

    /**
     * Long date for share text: "2016-03-05" gives "2016 March 5" in English, "2016 Março 5" in
     * Portuguese and "2016年3月5日" for any other language.
     */
    private String getDateYearByLocale(Event event) {
        String at = event.getEventAt();
        // eventAt is read as text whose first ten characters hold year (0 to 4), month (5 to 7)
        // and day (8 to 10); shorter text throws StringIndexOutOfBoundsException.
        String year = at.substring(0, 4);
        int month = Integer.valueOf(at.substring(5, 7));
        int day = Integer.valueOf(at.substring(8, 10));
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();

        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return year + " " + MONTHS_EN[month - 1] + " " + day;
            case AppConfig.I18N_PT:
                return year + " " + MONTHS_PT[month - 1] + " " + day;
        }

        Locale locale = AppContext.getLocaleByI18n(AppConfig.I18N_ZH);
        return String.format(locale, FORMAT_ZH_YEAR, year, month, day);
    }

    /**
     * Short date for the row, without the year: "March 5", "Março 5" or "3月5日".
     */
    private String getDateByLocale(Event event) {
        String date = event.getEventAt();
        int month = Integer.valueOf(date.substring(5, 7));
        int day = Integer.valueOf(date.substring(8, 10));

        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        String formattedString = "";
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                formattedString = MONTHS_EN[month - 1] + " " + day;
                break;
            case AppConfig.I18N_PT:
                formattedString = MONTHS_PT[month - 1] + " " + day;
                break;
            default:
                Locale locale = AppContext.getLocaleByI18n(AppConfig.I18N_ZH);
                formattedString = String.format(locale, FORMAT_ZH, month, day);
        }

        return formattedString;
    }

    /**
     * The event's title in the current language serves both as the row's body text and as the
     * share content.
     */
    private String getContentByLocale(Event event) {
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return event.getTitleEn();
            case AppConfig.I18N_PT:
                return event.getTitlePt();
        }

        return event.getTitleZh();
    }

    /**
     * Template text for the current language, falling back to Chinese for any language other than
     * EN or PT.
     */
    private String getTemp(Template temp) {
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return temp.getContentEn();
            case AppConfig.I18N_PT:
                return temp.getContentPt();
        }

        return temp.getContentZh();
    }

    /**
     * Each call moves every size by exactly one FONT_STEP, whatever the gap between levels, and a
     * level equal to the last one counts as up. New sizes apply to rows bound after the call.
     */
    public void setFontLvl(int fontLvl) {
        if (fontLvl >= _fontLvl) {
            //up
            _fontSizeHJ += AppConfig.FONT_STEP;
            _fontSizeHT += AppConfig.FONT_STEP;
            _fontSizeJ += AppConfig.FONT_STEP;
            _fontSizeT += AppConfig.FONT_STEP;
        } else {
            //down
            _fontSizeHJ -= AppConfig.FONT_STEP;
            _fontSizeHT -= AppConfig.FONT_STEP;
            _fontSizeJ -= AppConfig.FONT_STEP;
            _fontSizeT -= AppConfig.FONT_STEP;
        }

        _fontLvl = fontLvl;
    }

    //////////////////////
    // User defined api //
    //////////////////////

    public void setEvents(List<Event> events) {
        _events = events;
    }

    public void setInflater(LayoutInflater inflater) {
        _inflater = inflater;
    }

    /**
     * Also resets the shared SharePage and gives it this context, so later shares use it; getView
     * and the share path need this context to be set first.
     */
    public void setContext(Context ctx) {
        _ctx = ctx;
        SharePage.sharedInstance().resetConfigs();
        SharePage.sharedInstance().setCurrentCtx(ctx);
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }
}
