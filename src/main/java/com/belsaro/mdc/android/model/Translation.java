package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One row of the translations table. A row is identified by lang, id, idt, idk and tipo; tipo
 * tells what is translated (1 answer item, 2 question, 3 acquisition field, 4 questionnaire,
 * 5 question action, 6 lookup table definition), and id, idt and idk hold that object's keys.
 * custom1 carries extra translated data for some types (an image path for questions, a JSON
 * object of descvals for table definitions). Values are stored as given, without checks.
 */
public class Translation implements ModelInterface, Serializable {

	private static final long serialVersionUID = -4390416655563410137L;

	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String lang;
	private String translation;
	private int id;
	private int idt;
	private String idk;
	private int tipo;

	/**
	 * Arguments follow the column order of TABLE_TRANSLATIONS.
	 */
	public Translation(String custom1, String custom2, String custom3, String custom4, String custom5,
			String lang, String translation, int id, int idt, String idk, int tipo) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.lang = lang;
		this.translation = translation;
		this.id = id;
		this.idt = idt;
		this.idk = idk;
		this.tipo = tipo;
	}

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

	public String getLang() {
		return lang;
	}

	public String getTranslation() {
		return translation;
	}

	public int getId() {
		return id;
	}

	public int getIdt() {
		return idt;
	}

	public String getIdk() {
		return idk;
	}

	public int getTipo() {
		return tipo;
	}

	@Override
	public String toString() {
		return "Translation [lang=" + lang + ", id=" + id + ", idt=" + idt + ", idk=" + idk + ", tipo=" + tipo
				+ ", translation=" + translation + ", custom1=" + custom1 + ", custom2=" + custom2 + ", custom3="
				+ custom3 + ", custom4=" + custom4 + ", custom5=" + custom5 + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
