/*
 * Stand-in for the aiCharts class com.artfulbits.aiCharts.Base.ChartPoint (not served by any
 * registry), written from its callers in this app.
 */
package com.artfulbits.aiCharts.Base;

/** One value of a series, with an optional label. */
public class ChartPoint {

    private final double mX;
    private final double mY;
    private String mLabel;

    public ChartPoint(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getY() {
        return mY;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }
}
