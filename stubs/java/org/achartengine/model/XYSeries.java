/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * a series of (x, y) points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String _title;
    private final List<double[]> _points = new ArrayList<>();

    public XYSeries(String title) {
        _title = title;
    }

    public void add(double x, double y) {
        // Points stay in adding order with duplicate x kept; AChartEngine sorts them by x.
        _points.add(new double[]{x, y});
    }

    public int getItemCount() {
        return _points.size();
    }

    public double getX(int index) {
        return _points.get(index)[0];
    }

    public double getY(int index) {
        return _points.get(index)[1];
    }
}
