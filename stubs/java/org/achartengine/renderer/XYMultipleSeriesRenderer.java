/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * how a chart is drawn. This plain bar chart uses the y range, the x labels, the label size and
 * the colours; the other settings (pan, zoom, grid, titles, paddings, margins) are taken and not used.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {

    /**
     * Only HORIZONTAL exists here; AChartEngine's Orientation also has VERTICAL.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private final List<XYSeriesRenderer> _seriesRenderers = new ArrayList<>();
    private final Map<Double, String> _xTextLabels = new HashMap<>();
    private double _yAxisMin;
    private double _yAxisMax;
    private float _labelsTextSize = 10;
    private boolean _applyBackgroundColor;
    private int _backgroundColor;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        _seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return _seriesRenderers.get(index);
    }

    public void addXTextLabel(double x, String text) {
        _xTextLabels.put(x, text);
    }

    public String getXTextLabel(double x) {
        return _xTextLabels.get(x);
    }

    public void setYAxisMin(double min) {
        _yAxisMin = min;
    }

    public double getYAxisMin() {
        return _yAxisMin;
    }

    public void setYAxisMax(double max) {
        _yAxisMax = max;
    }

    public double getYAxisMax() {
        return _yAxisMax;
    }

    public void setLabelsTextSize(float size) {
        _labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return _labelsTextSize;
    }

    public void setApplyBackgroundColor(boolean apply) {
        _applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return _applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        _backgroundColor = color;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * The orientation is dropped here, while AChartEngine keeps it and turns the chart by it.
     */
    public void setOrientation(Orientation orientation) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setYTitle(String title) {
    }

    public void setChartTitle(String title) {
    }

    public void setShowGrid(boolean show) {
    }

    public void setGridColor(int color) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setYLabels(int labels) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setXLabels(int labels) {
    }

    public void setBarSpacing(double spacing) {
    }

    /**
     * The x bounds are dropped here, while AChartEngine sets the chart's visible x range from
     * them.
     */
    public void setXAxisMin(double min) {
    }

    public void setXAxisMax(double max) {
    }

    public void setXLabelsPadding(float padding) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setMargins(int[] margins) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setMarginsColor(int color) {
    }

    public void setPanLimits(double[] limits) {
    }
}
