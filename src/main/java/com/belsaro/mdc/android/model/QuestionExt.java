/*
 * Stores up to five text blocks for a question, keyed by two integer ids and a type code that
 * decides what the blocks mean. The panel getters decode them. For TYPE_PANEL_HTML_CONTENT the
 * five slots hold HTML body, CSS, script, head content and document-ready script, and for
 * TYPE_PANEL_HTML_LIBS data01 holds the JS library list. Asking for a block under the other type
 * gives an empty string instead of the stored value.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * Salvataggio dati esterni alla tabella principale delle domande.
 */
@SuppressWarnings({"serial","rawtypes"})
public class QuestionExt implements ModelInterface, Serializable {

	public static final int TYPE_PANEL_HTML_CONTENT = 0;
	public static final int TYPE_PANEL_HTML_LIBS = 1;
	
	private String data01;
	private String data02;
	private String data03;
	private String data04;
	private String data05;
	private int idd;
	private int idq;
	private int type;
	
	
	// Constructor
	public QuestionExt(String data01, String data02, String data03,
			String data04, String data05, int idd, int idq, int type) {
		super();
		this.data01 = data01;
		this.data02 = data02;
		this.data03 = data03;
		this.data04 = data04;
		this.data05 = data05;
		this.idd = idd;
		this.idq = idq;
		this.type = type;
	}
	
	
	
	// Getter
	public String getData01() {
		return data01;
	}
	public String getData02() {
		return data02;
	}
	public String getData03() {
		return data03;
	}
	public String getData04() {
		return data04;
	}
	public String getData05() {
		return data05;
	}
	public int getIdd() {
		return idd;
	}
	public int getIdq() {
		return idq;
	}
	public int getType() {
		return type;
	}

	
	
	// Setter
	public void setData01(String data01) {
		this.data01 = data01;
	}
	public void setData02(String data02) {
		this.data02 = data02;
	}
	public void setData03(String data03) {
		this.data03 = data03;
	}
	public void setData04(String data04) {
		this.data04 = data04;
	}
	public void setData05(String data05) {
		this.data05 = data05;
	}
	public void setIdd(int idd) {
		this.idd = idd;
	}
	public void setIdq(int idq) {
		this.idq = idq;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	// Utility Getter
	public String getPanelHtmlContent(){
		// Only a type match returns the field, and it returns it as stored, so a null data01 still
		// comes back null. For type 1 or any other code the result is "".
		if (type == TYPE_PANEL_HTML_CONTENT){
			return getData01();
		} else {
			return "";
		}
	}

	public String getPanelCSSContent(){
		if (type == TYPE_PANEL_HTML_CONTENT){
			return getData02();
		} else {
			return "";
		}
	}
	
	public String getPanelScriptContent(){
		if (type == TYPE_PANEL_HTML_CONTENT){
			return getData03();
		} else {
			return "";
		}
	}
	
	
	// Note the slot order: document-ready script is data05, while head content below is data04.
	public String getPanelScriptDocumentReadyContent(){
		if (type == TYPE_PANEL_HTML_CONTENT){
			return getData05();
		} else {
			return "";
		}
	}
	
	
	public String getPanelHtmlHeadContent(){
		if (type == TYPE_PANEL_HTML_CONTENT){
			return getData04();
		} else {
			return "";
		}
	}

	
	public String getPanelJSLibs(){
		// Shares data01 with getPanelHtmlContent, and the type field alone decides which reading
		// applies.
		if (type == TYPE_PANEL_HTML_LIBS){
			return getData01();
		} else {
			return "";
		}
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
