/*
 * Formats a Date, or epoch milliseconds through the Date overload, with a SimpleDateFormat pattern
 * in the default locale. Null or non-positive input yields an empty string.
 */
package com.dalnedor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dates
{
	public static String getStringFromDate(Date date, String format)
	{
		String ret = "";
		
		if(date != null)
		{
			ret = new SimpleDateFormat(format, Locale.getDefault()).format(date);
		}
		
		return ret;
	}
	
	public static String getStringFromDate(long date, String format)
	{
		String ret = "";
		
		if(date > 0)
		{
			Date d = new Date(date);
			ret = getStringFromDate(d, format);
		}
		
		return ret;
	}
}
