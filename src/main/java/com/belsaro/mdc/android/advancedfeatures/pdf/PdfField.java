package com.belsaro.mdc.android.advancedfeatures.pdf;

import android.graphics.Bitmap;

/**
 * One value to write into a form field (AcroForm) of a PDF through PdfMapper: the field name, the
 * page of the widget it is meant for and either a text value or an image.
 * <p>
 * A text value is set as the field value (for check boxes and radio buttons it selects the
 * matching state, see PdfMapper). An image is drawn inside the field's rectangle, for example a
 * signature into a signature field.
 * <p>
 * The page is 1-based and counts the pages of the PDF that is read (the template). It only
 * chooses among the widgets of a field that appears on more than one page; 0 or a page without
 * a widget of the field means every widget.
 */
public class PdfField {

	private final String mName;
	private final String mValue;
	private final Bitmap mImage;
	private final int mPage;

	/**
	 * Text value; a null value is written as an empty string.
	 */
	public PdfField(String name, String value, int page) {
		mName = name;
		mValue = (value == null) ? "" : value;
		mImage = null;
		mPage = page;
	}

	/**
	 * Image value, drawn into the field's rectangle.
	 */
	public PdfField(String name, Bitmap image, int page) {
		mName = name;
		mValue = "";
		mImage = image;
		mPage = page;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The text value, "" for an image field.
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * The image, null for a text field.
	 */
	public Bitmap getImage() {
		return mImage;
	}

	public int getPage() {
		return mPage;
	}

	public boolean isImage() {
		return mImage != null;
	}

	@Override
	public String toString() {
		return "PdfField{" +
				"mName='" + mName + '\'' +
				", mValue='" + mValue + '\'' +
				", mImage=" + (mImage == null ? "null" : mImage.getWidth() + "x" + mImage.getHeight()) +
				", mPage=" + mPage +
				'}';
	}
}
