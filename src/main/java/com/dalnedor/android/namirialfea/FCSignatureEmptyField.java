/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). One empty signature field as read from the PDF.
 */
package com.dalnedor.android.namirialfea;

public class FCSignatureEmptyField
{
	public String name;
	public String description;
	public boolean required;
	public float x;
	public float y;
	public float width;
	public float height;
	public int page;
}
