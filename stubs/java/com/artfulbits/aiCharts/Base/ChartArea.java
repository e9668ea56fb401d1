/*
 * Stand-in for the aiCharts class com.artfulbits.aiCharts.Base.ChartArea (not served by any
 * registry), written from its callers in this app.
 */
package com.artfulbits.aiCharts.Base;

/** A named region of a chart that series are drawn in. */
public class ChartArea {

    private final String mName;

    public ChartArea(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
