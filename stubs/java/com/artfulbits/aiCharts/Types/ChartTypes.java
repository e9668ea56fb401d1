/*
 * Stand-in for the aiCharts class com.artfulbits.aiCharts.Types.ChartTypes (not served by any
 * registry), written from its callers in this app.
 */
package com.artfulbits.aiCharts.Types;

/** How a series is drawn. */
public enum ChartTypes {
    /** A circle cut into slices, one per point, sized by the point's y value. */
    Pie
}
