/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). One point of a signature: where, how hard (0 = pen up,
 * up to 1) and when (milliseconds).
 */
package com.dalnedor.android.namirialfea;

public class TimedPoint
{
	public final float x;
	public final float y;
	public final float pressure;
	public final long time;

	public TimedPoint(float x, float y, float pressure, long time)
	{
		this.x = x;
		this.y = y;
		this.pressure = pressure;
		this.time = time;
	}
}
