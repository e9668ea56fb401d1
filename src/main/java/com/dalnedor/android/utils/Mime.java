/*
 * Part of com.dalnedor.android.utils of the first commit, written from its callers (a stand-in
 * for the vendor SDK's class). The file types Android's file helpers take.
 */
package com.dalnedor.android.utils;

public class Mime
{
	public enum TYPE
	{
		PDF("application/pdf");

		private final String mimeType;

		TYPE(String mimeType)
		{
			this.mimeType = mimeType;
		}

		public String getMimeType()
		{
			return mimeType;
		}
	}
}
