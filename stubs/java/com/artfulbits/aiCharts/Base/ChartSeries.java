/*
 * Stand-in for the aiCharts class com.artfulbits.aiCharts.Base.ChartSeries (not served by any
 * registry), written from its callers in this app.
 */
package com.artfulbits.aiCharts.Base;

import com.artfulbits.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.List;

/** A named list of points drawn in one way, in one area of a chart. */
public class ChartSeries {

    private final String mName;
    private final ChartTypes mType;
    private final List<ChartPoint> mPoints = new ArrayList<>();
    private boolean mShowLabel;
    private String mArea;

    public ChartSeries(String name, ChartTypes type) {
        mName = name;
        mType = type;
    }

    public ChartTypes getType() {
        return mType;
    }

    /** The series' points, to be added to directly. */
    public List<ChartPoint> getPoints() {
        return mPoints;
    }

    public boolean isShowLabel() {
        return mShowLabel;
    }

    /** Whether the points' labels are shown. */
    public void setShowLabel(boolean showLabel) {
        mShowLabel = showLabel;
    }

    public String getArea() {
        return mArea;
    }

    /** Names the area ({@link ChartArea#getName}) the series is drawn in. */
    public void setArea(String area) {
        mArea = area;
    }
}
