/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). A pad to sign on with a finger or pen: it records every
 * touch point (TimedPoint, with a pressure 0 point where the pen lifts), draws the strokes and
 * hands them over as a SignatureData.
 */
package com.dalnedor.android.namirialfea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DalnedorFEASignatureView extends View
{
	private static final int PEN_COLOR = Color.BLACK;

	private final ArrayList<TimedPoint> points = new ArrayList<TimedPoint>();
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int padWidth;
	private int padHeight;

	public DalnedorFEASignatureView(Context context)
	{
		super(context);
		paint.setColor(PEN_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/** The pad's size in pixels. The third argument (callers pass false) changes nothing here. */
	public void setDimensions(int width, int height, boolean flag)
	{
		padWidth = width;
		padHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (padWidth > 0 && padHeight > 0)
			setMeasuredDimension(resolveSize(padWidth, widthMeasureSpec), resolveSize(padHeight, heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				add(event.getX(), event.getY(), pressure(event.getPressure()), event.getEventTime());
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++)
				{
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					add(event.getHistoricalX(i), event.getHistoricalY(i),
							pressure(event.getHistoricalPressure(i)), event.getHistoricalEventTime(i));
				}
				path.lineTo(event.getX(), event.getY());
				add(event.getX(), event.getY(), pressure(event.getPressure()), event.getEventTime());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				path.lineTo(event.getX(), event.getY());
				add(event.getX(), event.getY(), 0f, event.getEventTime());
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/** A touching pen always counts as pressing: devices without pressure report 0 or 1. */
	private static float pressure(float reported)
	{
		return reported > 0 ? Math.min(reported, 1f) : 1f;
	}

	private void add(float x, float y, float pressure, long time)
	{
		synchronized (points)
		{
			points.add(new TimedPoint(x, y, pressure, time));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	/** The signature drawn so far, or null when nothing was drawn. */
	public DalnedorFEAData.SignatureData getSignature()
	{
		DalnedorFEAData.SignatureData data = new DalnedorFEAData.SignatureData();
		synchronized (points)
		{
			if (points.isEmpty())
				return null;
			for (TimedPoint p : points)
				data.points.add(new DalnedorFEAData.InkPoint(p.x, p.y, p.time, p.pressure));
		}
		data.width = getWidth() > 0 ? getWidth() : padWidth;
		data.height = getHeight() > 0 ? getHeight() : padHeight;
		data.color = PEN_COLOR;
		data.name = "";
		data.reason = "";
		data.location = "";
		data.device = FCUtils.getGenericDevice(getContext());
		return data;
	}

	/** Wipes the pad. */
	public void clearAll()
	{
		synchronized (points)
		{
			points.clear();
		}
		path.reset();
		invalidate();
	}
}
