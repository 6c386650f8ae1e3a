/*
 * Stand-in for AChartEngine (org.achartengine, not served by any registry here):
 * the kinds of bar chart.
 */
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        STACKED
    }
}
