/*
 * Stand-in for the aiCharts class com.artfulbits.aiCharts.Base.ChartPalette (not served by any
 * registry), written from its callers in this app.
 */
package com.artfulbits.aiCharts.Base;

/** The colours given to the points of a chart in turn. */
public final class ChartPalette {

    /** A palette of clear, well-separated colours. */
    public static final ChartPalette OpenOffice = new ChartPalette(new int[] {
            0xff3366cc, 0xffff9900, 0xff109618, 0xffdc3912, 0xff990099,
            0xff0099c6, 0xffdd4477, 0xff66aa00, 0xffb82e2e, 0xff316395 });

    private final int[] mColors;

    private ChartPalette(int[] colors) {
        mColors = colors;
    }

    /** The colour of the {@code index}-th point (0-based); the colours repeat. */
    public int getColor(int index) {
        return mColors[Math.floorMod(index, mColors.length)];
    }
}
