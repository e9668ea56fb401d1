/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). The data DalnedorFEA takes and gives back.
 */
package com.dalnedor.android.namirialfea;

import java.util.ArrayList;
import java.util.Date;

public class DalnedorFEAData
{
	/** One point of a drawn signature; pressure 0 is a pen-up point. */
	public static class InkPoint
	{
		public float x;
		public float y;
		public long time;
		public float pressure;

		public InkPoint(float x, float y, long time, float pressure)
		{
			this.x = x;
			this.y = y;
			this.time = time;
			this.pressure = pressure;
		}
	}

	/** A drawn signature: the pad's size, its points and pen colour, and who signs. */
	public static class SignatureData
	{
		public int width;
		public int height;
		public ArrayList<InkPoint> points = new ArrayList<InkPoint>();
		public int color;
		public String name;
		public String reason;
		public String location;
		public FCUtils.Device device;
	}

	/**
	 * A signature field of the PDF not signed yet. Position and size are in PDF points, from the
	 * bottom left of the page. Sorted by page, then top to bottom, then left to right.
	 */
	public static class SignatureFieldEmpty implements Comparable<SignatureFieldEmpty>
	{
		public String name;
		public String description;
		public boolean required;
		public float x;
		public float y;
		public float width;
		public float height;
		public int page;

		@Override
		public int compareTo(SignatureFieldEmpty other)
		{
			if (page != other.page)
				return page < other.page ? -1 : 1;
			float top = y + height;
			float otherTop = other.y + other.height;
			if (top != otherTop)
				return top > otherTop ? -1 : 1;
			return Float.compare(x, other.x);
		}
	}

	/** A signature field of the PDF already signed. */
	public static class SignatureFieldSigned
	{
		public boolean valid;
		public String name;
		public String hashAlgorithm;
		public boolean coverWholeDocument;
		public Date date;
		public Date certNotBefore;
		public Date certNotAfter;
		public String certAlgorithm;
		public String certRootState;
		public String certRootOrganization;
		public String certRootOrganizationUnity;
		public String certRootAuthority;
		public String certUserState;
		public String certUserOrganization;
		public String certUserName;
		public String certUserSerialNumber;
		public String location;
		public String reason;
		public String contactInfo;
		public int page;
	}
}
