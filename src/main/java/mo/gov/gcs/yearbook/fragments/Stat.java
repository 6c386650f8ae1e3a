/*
 * Draws a horizontally panning bar chart of one statistic category's yearly values. setId must
 * supply the category id before the activity is created. initVariables then loads the StatCat and
 * its Stat rows, keeping only terms inside Block's year range, and initViews builds the chart, the
 * unit label and the title from them. Each year becomes one bar, and the value labels use a number
 * format chosen by language. The share button fills the "stat-share" template with the names of
 * the category, its parent and its root, then opens the share page.
 */
package mo.gov.gcs.yearbook.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeza.sharepage.Exceptions.ContextNotFoundException;
import com.lormeza.sharepage.SharePage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.StatCat;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class Stat extends Block {

    private LinearLayout _llChart;
    private RelativeLayout _rlShare;
    private TextView _tvUnit, _tvTitle;

    /**
     * Category id, set by setId and saved by backup under "catId".
     */
    private int _id;
    private StatCat _cat;
    private AppContext _appCtx;
    private List<mo.gov.gcs.yearbook.models.Stat> _stats;

    /**
     * Layout, text-size and colour values that are passed to the achartengine renderer.
     */
    private final int CHART_MARGIN_LEFT = 155;
    private final int CHART_MARGIN_TOP = 20;
    private final int CHART_MARGIN_RIGHT = -10;
    private final int CHART_MARGIN_BOTTOM = 10;
    private final int CHART_AXIS_TITLE_TEXT_SIZE = 28;
    private final float CHART_LABEL_TEXT_SIZE = 45f;
    private final float CHART_VALUE_TEXT_SIZE = 45f;
    private final int CHART_Y_LABELS = 8;
    private final String CHART_BAR_COLOR = "#FF527537";
    private final String CHART_MARGIN_COLOR = "#FF23160D";
    private final String CHART_BACKGROUND_COLOR = "#FFD1C8AE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initVariables runs first because initViews reads _cat and _stats.
        initVariables();
        initViews();
    }

    @Override
    public void backup() {
        _bundle.put("catId", _id);
    }

    private void initVariables() {
        _appCtx = (AppContext) getActivity().getApplication();
        try {
            int maxYear = getMaxYear(_appCtx);
            int minYear = getMinYear(_appCtx);
            _cat = Octopus.client().findFirstWith(StatCat.class, "id", _id);

            // Stat rows of this category ordered by term; this order becomes the order of the bars
            // from left to right.
            _stats = Octopus.client().findAllWithOrder(
                    mo.gov.gcs.yearbook.models.Stat.class,
                    "cat_id", _cat.getId(),
                    "term", false
            );

            List<mo.gov.gcs.yearbook.models.Stat> _filteredStats = new ArrayList<>();
            for (mo.gov.gcs.yearbook.models.Stat stat : _stats) {
                // Keeps only terms within Block's year range, with both bounds inclusive.
                if (stat.getTerm() <= maxYear && stat.getTerm() >= minYear)
                    _filteredStats.add(stat);
            }
            _stats = _filteredStats;
        } catch (DbException e) {
            SimpleLog.mark(e.getLocalizedMessage());
            // On a failed query _cat is cleared, but _stats is not reset here.
            _cat = null;
        }
    }

    private void initViews() {
        View rootView = getView();
        _llChart = (LinearLayout) rootView.findViewById(R.id.ll_stat_chart);
        _tvUnit = (TextView) rootView.findViewById(R.id.tv_stat_unit);
        _tvTitle = (TextView) rootView.findViewById(R.id.tv_stat_title);
        _rlShare = (RelativeLayout) rootView.findViewById(R.id.rl_stat_share);

        _rlShare.setOnClickListener(_btnClickListener);

        setupChart();

        // A unit of "/" means the category has none, so the label stays empty. Otherwise the label
        // is the resource prefix, a space and the unit.
        String unit = getUnit();
        String tmp = "";
        _tvUnit.setText(tmp);
        if (! unit.equals("/")) {
            tmp = _appCtx.getStringFromRes(R.string.stat_unit) + " " + unit;
            _tvUnit.setText(tmp);
        }
        _tvTitle.setText(getName(_cat));
    }

    private View.OnClickListener _btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_stat_share:
                    onShareClick();
                    break;
            }
        }
    };

    private void onShareClick() {
        // The category slug goes into the share URL query after "?stat=".
        String url = _appCtx.getShareUrl(AppConfig.URI_SHARE_STAT, "?stat=" + _cat.getSlug());

        String lang;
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
        // The parent and root names are looked up before the template, and each one is empty on a
        // database error.
        String parent = getParent();
        String root = getRoot();

        try {
            Template template = Octopus.client().findFirstWith(Template.class, "slug", "stat-share");
            // Without a "stat-share" template, nothing is shown.
            if (template != null) {
                String content = getTemp(template);
                    content = content.replace("%root_title%", root);
                    content = content.replace("%cat_title%", parent);
                    content = content.replace("%title%", getName(_cat));

                SharePage  sharePage = SharePage.sharedInstance();
                            sharePage.resetConfigs();
                            sharePage.setCurrentCtx(getActivity())
                    .setTitle(content)
                    .setContent(content)
                    .setUrl(url)
                    .setLang(lang)
                    .setYear(String.valueOf(getMaxYear(_appCtx)));
                sharePage.getPage().show();
            }
        } catch (DbException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        } catch (ContextNotFoundException e) {
            SimpleLog.mark(e.getLocalizedMessage());
        }

    }

    private void setupChart() {
        View chartView = geteChartView();

        WindowManager w = getActivity().getWindowManager();
        Point size = new Point();
        w.getDefaultDisplay().getSize(size);

        // The chart size comes from the display. For example, 1080x1920 gives a 918x1152 chart
        // with a left margin of 108 and a top margin of 57.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (size.x * 0.85), (int) (size.y * 0.6));
        params.setMargins((int)(size.x * 0.1), (int)(size.y*0.03), 0, 0);
        // Removing the old chart keeps repeated setups from stacking charts.
        _llChart.removeAllViews();
        _llChart.addView(chartView);
        _llChart.setLayoutParams(params);
    }

    private View geteChartView() {
        List<String> xVal = new ArrayList<>();
        List<String> yVal = new ArrayList<>();
        setupValue(xVal, yVal);

        float maxVal = 0f;

        XYMultipleSeriesDataset xyDataset = new XYMultipleSeriesDataset();
        XYSeries xySeries = new XYSeries("");
        int n = 0;
        for (String yV : yVal) {
            // setupValue already stripped the commas, so "1,234.5" parses to 1234.5. A value that
            // is still not numeric makes parseFloat throw.
            float yTmp = Float.parseFloat(yV);
            // Bars sit at x = 1..n in list order, and the year labels are added at the same
            // positions further down.
            xySeries.add(++n, yTmp);

            if (yTmp > maxVal) maxVal = yTmp;
        }
        xyDataset.addSeries(xySeries);

        XYMultipleSeriesRenderer xyRenderer;
        xyRenderer = new XYMultipleSeriesRenderer();
        xyRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        xyRenderer.setPanEnabled(true, false);
        xyRenderer.setZoomEnabled(false, false);

        xyRenderer.setYTitle("");
        xyRenderer.setChartTitle("");
        xyRenderer.setShowGrid(true);
        xyRenderer.setGridColor(Color.BLACK);

        xyRenderer.setAxisTitleTextSize(CHART_AXIS_TITLE_TEXT_SIZE);
        xyRenderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);

        xyRenderer.setYAxisMin(0d);
        // The Y axis runs from 0 to 10% above the largest value, so a largest value of 200 gives
        // 220 and the tallest bar stays below the top.
        xyRenderer.setYAxisMax((double) maxVal * 1.1d);
        xyRenderer.setYLabels(CHART_Y_LABELS);
        xyRenderer.setYLabelsPadding(80f);

        // A count of 0 turns off the numeric x labels; the year text labels added below take their
        // place.
        xyRenderer.setXLabels(0);
        xyRenderer.setBarSpacing(0.5d);
        // Sets the first visible window. With 10 bars it spans 6.5 to 10.5, showing the last four.
        // Panning is horizontal only and is limited to 0 through size+1.
        xyRenderer.setXAxisMin((float) xVal.size() - 3.5d);
        xyRenderer.setXAxisMax((float) xVal.size() + 0.5d);
        xyRenderer.setXLabelsPadding(10f);

        xyRenderer.setXLabelsAlign(Paint.Align.CENTER);
        // achartengine takes the margins in the order top, left, bottom, right.
        xyRenderer.setMargins(new int[]{CHART_MARGIN_TOP, CHART_MARGIN_LEFT, CHART_MARGIN_BOTTOM, CHART_MARGIN_RIGHT});
        // The last grid setting wins, so the chart is drawn without a grid.
        xyRenderer.setShowGrid(false);
        xyRenderer.setShowLegend(false);

        xyRenderer.setApplyBackgroundColor(true);
        xyRenderer.setBackgroundColor(Color.parseColor(CHART_BACKGROUND_COLOR));
        xyRenderer.setMarginsColor(Color.parseColor(CHART_MARGIN_COLOR));

        xyRenderer.setPanLimits(new double[]{0, xVal.size()+1, xyRenderer.getYAxisMin(), xyRenderer.getYAxisMax()});


        n = 0;
        for (String xV : xVal) {
            xyRenderer.addXTextLabel(++n, xV);
        }

        XYSeriesRenderer xySeriesRenderer = new XYSeriesRenderer();
        NumberFormat numberFormat = getI18nFormat();
        xySeriesRenderer.setColor(Color.parseColor(CHART_BAR_COLOR));
        xySeriesRenderer.setDisplayChartValues(true);
        xySeriesRenderer.setChartValuesTextSize(CHART_VALUE_TEXT_SIZE);
        xySeriesRenderer.setChartValuesFormat(numberFormat);
        xySeriesRenderer.setChartValuesSpacing(10f);
        xySeriesRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
        xyRenderer.addSeriesRenderer(xySeriesRenderer);

        return ChartFactory.getBarChartView(_appCtx, xyDataset, xyRenderer, BarChart.Type.STACKED);
    }

    /**
     * Formats the bar value labels: Portuguese uses German grouping (1.234,5), and the other
     * languages use the China locale (1,234.5).
     */
    private NumberFormat getI18nFormat() {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return NumberFormat.getInstance(Locale.CHINA);
            case AppConfig.I18N_PT:
                return NumberFormat.getInstance(Locale.GERMAN);
            default:
                return NumberFormat.getInstance(Locale.CHINA);
        }
    }

    private void setupValue(List<String> xVal, List<String> yVal) {
        for (mo.gov.gcs.yearbook.models.Stat stat : _stats) {
            xVal.add(String.valueOf(stat.getTerm()));
            yVal.add(stat.getVal().replaceAll(",", ""));
        }
    }

    /**
     * English and Portuguese pick their own fields, and any other language falls back to Chinese;
     * getName and getTemp choose the same way.
     */
    private String getUnit() {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return _cat.getUnitEn();
            case AppConfig.I18N_PT:
                return _cat.getUnitPt();
            default:
                return _cat.getUnitZh();
        }
    }

    private String getName(StatCat cat) {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return cat.getNameEn();
            case AppConfig.I18N_PT:
                return cat.getNamePt();
            default:
                return cat.getNameZh();
        }
    }

    private String getTemp(Template temp) {
        switch (_appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return temp.getContentEn();
            case AppConfig.I18N_PT:
                return temp.getContentPt();
            default:
                return temp.getContentZh();
        }
    }

    private String getParent() {
        String out = "";

        try {
            // Nested-set lookup: the parent is the node in the same tree, one level up, whose
            // lft/rgt interval encloses this one. For example, a child at level 3 with lft 5 and
            // rgt 6 matches a level-2 node with lft 2 and rgt 9.
            out = getName(Octopus.client().findFirstWith(StatCat.class, WhereBuilder.b("root_id", "=", _cat.getRootId())
                    .and("level", "=", _cat.getLevel() - 1).and("lft", "<", _cat.getLft()).and("rgt", ">", _cat.getRgt())));
        } catch (DbException e) {
            // On a database error the method returns an empty string.
            e.printStackTrace();
        }

        return out;
    }

    private String getRoot() {
        String out = "";

        try {
            // The root category is the row whose id equals this category's root_id.
            out = getName(Octopus.client().findFirstWith(StatCat.class, "id", _cat.getRootId()));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Must be called before onActivityCreated, because initVariables reads _id.
     */
    public void setId(int id) {
        _id = id;
    }

}
