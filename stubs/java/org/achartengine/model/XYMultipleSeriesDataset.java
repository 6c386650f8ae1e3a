/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * the series of one chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> _series = new ArrayList<>();

    public void addSeries(XYSeries series) {
        _series.add(series);
    }

    public int getSeriesCount() {
        return _series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return _series.get(index);
    }
}
