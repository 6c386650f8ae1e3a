/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * how one series is drawn. Spacing and alignment of the values are taken and not used.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;

public class XYSeriesRenderer {

    private int _color = 0xFF0000FF;
    private boolean _displayChartValues;
    private float _chartValuesTextSize = 10;
    private NumberFormat _chartValuesFormat = NumberFormat.getInstance();

    public void setColor(int color) {
        _color = color;
    }

    public int getColor() {
        return _color;
    }

    public void setDisplayChartValues(boolean display) {
        _displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return _displayChartValues;
    }

    public void setChartValuesTextSize(float size) {
        _chartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return _chartValuesTextSize;
    }

    public void setChartValuesFormat(NumberFormat format) {
        _chartValuesFormat = format;
    }

    public NumberFormat getChartValuesFormat() {
        return _chartValuesFormat;
    }

    public void setChartValuesSpacing(float spacing) {
    }

    public void setChartValuesTextAlign(Paint.Align align) {
    }
}
