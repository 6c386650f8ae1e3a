/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * a plain bar chart. Each point of each series is a column: its value (when the series shows
 * values), a bar whose height is the value's share of the y range, and its x label.
 */
package org.achartengine;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends LinearLayout {

    /**
     * This stub lays out bars as child views, one weighted column per point, taking dataset and
     * renderer directly; the library's GraphicalView takes a chart and draws it on a canvas with
     * zoom and pan.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        if (renderer.isApplyBackgroundColor()) {
            setBackgroundColor(renderer.getBackgroundColor());
        }
        float range = (float) (renderer.getYAxisMax() - renderer.getYAxisMin());
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float share = range > 0 ? (float) ((series.getY(i) - renderer.getYAxisMin()) / range) : 0;
                LinearLayout column = new LinearLayout(context);
                column.setOrientation(VERTICAL);
                column.setWeightSum(1);
                if (seriesRenderer.isDisplayChartValues()) {
                    column.addView(text(context, seriesRenderer.getChartValuesFormat().format(series.getY(i)),
                            seriesRenderer.getChartValuesTextSize()));
                }
                column.addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1 - share));
                View bar = new View(context);
                bar.setBackgroundColor(seriesRenderer.getColor());
                column.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, 0, share));
                String label = renderer.getXTextLabel(series.getX(i));
                column.addView(text(context, label == null ? "" : label, renderer.getLabelsTextSize()));
                addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    private static TextView text(Context context, String value, float size) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return view;
    }
}
