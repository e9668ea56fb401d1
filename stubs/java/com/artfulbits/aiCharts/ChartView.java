/*
 * Stand-in for the aiCharts view com.artfulbits.aiCharts.ChartView (not served by any registry),
 * written from its callers in this app.
 */
package com.artfulbits.aiCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartPalette;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart that keeps its areas and series. Series of type {@link ChartTypes#Pie} are drawn as a
 * simple pie of their points' y values (points of 0 or less are left out), followed, when the
 * series shows labels, by a legend of the points' labels; other series are not drawn.
 */
public class ChartView extends View {

    private final List<ChartArea> mAreas = new ArrayList<>();
    private final List<ChartSeries> mSeries = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private ChartPalette mPalette = ChartPalette.OpenOffice;

    public ChartView(Context context) {
        super(context);
        mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPalette(ChartPalette palette) {
        mPalette = palette;
        invalidate();
    }

    /** Adds an area, named "Area1", "Area2", ... in order, and returns it. */
    public ChartArea addArea() {
        ChartArea area = new ChartArea("Area" + (mAreas.size() + 1));
        mAreas.add(area);
        return area;
    }

    /** The chart's series, to be added to directly. */
    public List<ChartSeries> getSeries() {
        return mSeries;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int height = 0;
        for (ChartSeries series : mSeries) {
            if (series.getType() == ChartTypes.Pie) {
                height += pieDiameter(width) + lineHeight() * legendLines(series) + 2 * gap();
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = 0;
        for (ChartSeries series : mSeries) {
            if (series.getType() == ChartTypes.Pie) {
                top = drawPie(canvas, series, top);
            }
        }
    }

    /** Draws one pie series from {@code top}; returns where the next one starts. */
    private float drawPie(Canvas canvas, ChartSeries series, float top) {
        int width = getWidth();
        float diameter = pieDiameter(width);
        float left = (width - diameter) / 2f;
        top += gap();
        mOval.set(left, top, left + diameter, top + diameter);

        double total = 0;
        for (ChartPoint p : series.getPoints()) {
            if (p.getY() > 0) {
                total += p.getY();
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (total > 0) {
            float start = -90f;
            int i = 0;
            for (ChartPoint p : series.getPoints()) {
                if (p.getY() > 0) {
                    float sweep = (float) (360.0 * p.getY() / total);
                    mPaint.setColor(mPalette.getColor(i));
                    canvas.drawArc(mOval, start, sweep, true, mPaint);
                    start += sweep;
                }
                i++;
            }
        }
        top += diameter + gap();

        if (series.isShowLabel()) {
            float line = lineHeight();
            float box = mPaint.getTextSize();
            int i = 0;
            for (ChartPoint p : series.getPoints()) {
                if (p.getY() > 0) {
                    mPaint.setColor(mPalette.getColor(i));
                    canvas.drawRect(gap(), top + (line - box) / 2, gap() + box, top + (line + box) / 2, mPaint);
                    mPaint.setColor(Color.DKGRAY);
                    String label = p.getLabel() != null ? p.getLabel() : String.valueOf(p.getY());
                    canvas.drawText(label, 2 * gap() + box, top + line / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
                    top += line;
                }
                i++;
            }
        }
        return top;
    }

    private int legendLines(ChartSeries series) {
        if (!series.isShowLabel()) {
            return 0;
        }
        int lines = 0;
        for (ChartPoint p : series.getPoints()) {
            if (p.getY() > 0) {
                lines++;
            }
        }
        return lines;
    }

    private float pieDiameter(int width) {
        return width * 0.6f;
    }

    private float lineHeight() {
        return mPaint.getTextSize() * 1.6f;
    }

    private float gap() {
        return mPaint.getTextSize() * 0.5f;
    }
}
