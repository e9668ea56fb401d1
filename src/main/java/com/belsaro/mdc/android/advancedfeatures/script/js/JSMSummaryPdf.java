/*
 * Gathers, from page script, the data for a summary PDF: field values with their page numbers, a
 * page selection string and an annotation link flag. Java code reads these through the getters.
 * Values build up across calls until clear() resets them.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import java.util.Vector;

public class JSMSummaryPdf extends AJSM {

	//
	// Variables
	//
	private Vector<PdfField> mFieldList = null;
	private String mShowPages = "";
	private boolean mProcessAnnotationLink = false;
	
	
	//
	// Constructors
	//
	public JSMSummaryPdf(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
		mFieldList = new Vector<PdfField>();
	}

	
	//
	// Methods
	//
	public void clear(){
		// Needed before reuse, since otherwise fields added in earlier runs stay in the list.
		mFieldList.clear();
		mShowPages = "";
		mProcessAnnotationLink = false;
	}
	
	/**
	 * Returns the stored vector itself, so changes made by the caller change this object's list.
	 */
	public Vector<PdfField> getFieldList(){
		return mFieldList;
	}
	
	public String getShowPages(){
		return mShowPages;
	}
	
	public boolean isProcessAnnotationLink(){
		return mProcessAnnotationLink;
	}
	
	//
	// JavaScript interface methods
	//
	@JavascriptInterface
	public void setField(String fieldName, String fieldValue, int pageNumber) {
		// Entries are not merged: setting the same name twice leaves two entries.
		PdfField field = new PdfField(fieldName, fieldValue, pageNumber);
		mFieldList.add(field);
	}
	
	@JavascriptInterface
	public void setShowPages(String showPages) {
		// Stored exactly as given, with no parsing or checking here.
		mShowPages = showPages;
	}
	
	@JavascriptInterface
	public void setProcessAnnotationLink(boolean process) {
		mProcessAnnotationLink = process;
	}
	
	
	public static final String getName() {
		return "JSMSummaryPdf";
	}
}
