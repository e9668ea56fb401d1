/*
 * Holds one script as text together with five free-form strings, three integer ids and an integer
 * type code, and exposes all of them through plain getters and setters. The type code is kept as a
 * bare int, so the SCRIPT_TYPE_ constants are the only vocabulary for it, and nothing here checks
 * that a stored value is one of them. The class implements Serializable, so whole instances can be
 * passed through Java serialization.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MdcScript implements ModelInterface, Serializable {


	/**
	 * Type codes fall into bands: 1 to 6 for questionnaire-level scripts, 10 to 22 plus 100 and
	 * 101 for question-level ones, 201 to 203 for the HTML group, and 300 on its own. Every
	 * constant has a distinct value, so a stored code maps back to exactly one name.
	 */
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_GLOBAL = 1;

	public static final int SCRIPT_TYPE_QUESTIONNAIRE_ENTER = 2;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_EXIT = 3;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_BEACON = 4;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_FOREGROUND = 5;

	public static final int SCRIPT_TYPE_QUESTIONNAIRE_BROADCASTRECEIVER = 6;

	public static final int SCRIPT_TYPE_MDC_GLOBAL = 300;

	/**
	 * These two are listed out of numeric order (101 before 100), as are several below, so match
	 * on the constant itself and not on its position or on a range.
	 */
	public static final int SCRIPT_TYPE_QUESTION_ACTION = 101;
	public static final int SCRIPT_TYPE_QUESTION_ENTERED = 100;

	public static final int SCRIPT_TYPE_QUESTION_MESSAGE_CALLBACK = 15;
	public static final int SCRIPT_TYPE_QUESTION_RECORD_CLICK = 14;

	public static final int SCRIPT_TYPE_QUESTION_RECORD_ITEM_CLICK = 18;
	public static final int SCRIPT_TYPE_QUESTION_LOOKUPACQFRM_CHANGE = 17;
	public static final int SCRIPT_TYPE_QUESTION_LOOKUPMANUALSORT_CALLBACK = 20;
	public static final int SCRIPT_TYPE_QUESTION_SINGLEFORM_CALLBACK = 19;

	public static final int SCRIPT_TYPE_QUESTION_LOCATION_CALLBACK = 16;

	public static final int SCRIPT_TYPE_QUESTION_SUMMARY_PDF_MAPPING = 12;

	public static final int SCRIPT_TYPE_QUESTION_ENTER = 10;
	public static final int SCRIPT_TYPE_QUESTION_EXIT = 11;

	public static final int SCRIPT_TYPE_QUESTION_BARCODE_DATA = 13;

	public static final int SCRIPT_TYPE_QUESTION_NFC_DATA = 21;

	public static final int SCRIPT_TYPE_QUESTION_BTPRINT_CALLBACK = 22;
	

	// HTML type
	public static final int SCRIPT_TYPE_QUESTION_HTML_EXIT = 201;
	public static final int SCRIPT_TYPE_QUESTION_HTML_MESSAGE_CALLBACK = 202;
	public static final int SCRIPT_TYPE_QUESTION_HTML_EVENT = 203;
	
	
	// Class Var
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;

	private String script;
	private int idd;
	private int idq;
	private int idref;
	private int type;
	
	
	// Constructor
	public MdcScript(String custom1, String custom2, String custom3, String custom4, String custom5,
			String scriptContent, int idd, int idq, int idref, int type) {
		super();
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.script = scriptContent;
		this.idd = idd;
		this.idq = idq;
		this.idref = idref;
		this.type = type;
	}
	
	
	
	// Getter
	public String getCustom1() {
		return custom1;
	}
	public String getCustom2() {
		return custom2;
	}
	public String getCustom3() {
		return custom3;
	}
	public String getCustom4() {
		return custom4;
	}
	public String getCustom5() {
		return custom5;
	}
	public String getScript() {
		return script;
	}
	public int getIdd() {
		return idd;
	}
	public int getIdq() {
		return idq;
	}
	public int getIdref() {
		return idref;
	}
	public int getType() {
		return type;
	}
	
	
	// Setter
	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}
	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}
	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}
	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}
	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public void setIdd(int idd) {
		this.idd = idd;
	}
	public void setIdq(int idq) {
		this.idq = idq;
	}
	public void setIdref(int idref) {
		this.idref = idref;
	}
	/**
	 * Any int is accepted here, including values that match none of the SCRIPT_TYPE_ constants.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	
	// Utility method
	@Override
	public String toString() {
		return "";
	}

	@Override
	public String toXML() {
		return "";
	}

}
