/*
 * Holds an extended answer row: the ids idq, idd and idgr, a progressive number, a key value, ten
 * string slots and optional TabGen and TabGenAcq links. Four constructors form a chain, each
 * shorter one filling defaults and passing on to the next, so all state is set in the 17-argument
 * constructor. Every field except keyval has a setter, so keyval stays as it was built.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class AnswerExt implements ModelInterface, Serializable {

	private static final long serialVersionUID = 5772060224317342543L;

	private int idd;
	private int idgr;
	private int idq;
	/**
	 * Set through a constructor or setProgressivo; no range check is made here.
	 */
	private int progressivo;
	private String keyval;
	private String val01;
	private String val02;
	private String val03;
	private String val04;
	private String val05;
	private String val06;
	private String val07;
	private String val08;
	private String val09;
	private String val10;
	/**
	 * Both links may be null, since the shorter constructors pass null for them.
	 */
	private TabGen tg;
	private TabGenAcq tga;

	/**
	 * Ids come as idq, idd, idgr here, unlike Answer's idq, idgr, idd, so argument order matters
	 * when converting between the two.
	 */
	public AnswerExt(int idq, int idd, int idgr, int progressivo, String keyval,
					 String val01, String val02, String val03, String val04,
					 String val05, String val06, String val07, String val08,
					 String val09, String val10,
					 TabGen tg, TabGenAcq tga) {
		this.idq = idq;
		this.idd = idd;
		this.idgr = idgr;
		this.progressivo = progressivo;
		this.keyval = keyval;
		this.val01 = val01;
		this.val02 = val02;
		this.val03 = val03;
		this.val04 = val04;
		this.val05 = val05;
		this.val06 = val06;
		this.val07 = val07;
		this.val08 = val08;
		this.val09 = val09;
		this.val10 = val10;
		this.tg = tg;
		this.tga = tga;
	}

	/**
	 * Omits tga, which is then null.
	 */
	public AnswerExt(int idq, int idd, int idgr, int progressivo, String keyval,
					 String val01, String val02, String val03, String val04,
					 String val05, String val06, String val07, String val08,
					 String val09, String val10,
					 TabGen tg) {
		this(idq, idd, idgr, progressivo, keyval, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, tg, null);
	}

	/**
	 * Omits both links; tg and tga end up null.
	 */
	public AnswerExt(int idq, int idd, int idgr, int progressivo, String keyval,
					 String val01, String val02, String val03, String val04,
					 String val05, String val06, String val07, String val08,
					 String val09, String val10) {
		this(idq, idd, idgr, progressivo, keyval, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, null);
	}

	/**
	 * Takes only ids, progressive and key: the ten slots become empty strings, not null, and both
	 * links null, so getVal01 to getVal10 return "" until set.
	 */
	public AnswerExt(int idq, int idd, int idgr, int progressivo, String keyval) {
		this(idq, idd, idgr, progressivo, keyval, "", "", "", "", "", "", "", "", "","");
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public void setTg(TabGen tg) {
		this.tg = tg;
	}

	public void setTga(TabGenAcq tga) {
		this.tga = tga;
	}

	public void setProgressivo(int progressivo) {
		this.progressivo = progressivo;
	}

	public void setVal01(String val01) {
		this.val01 = val01;
	}

	public void setVal02(String val02) {
		this.val02 = val02;
	}

	public void setVal03(String val03) {
		this.val03 = val03;
	}

	public void setVal04(String val04) {
		this.val04 = val04;
	}

	public void setVal05(String val05) {
		this.val05 = val05;
	}

	public void setVal06(String val06) {
		this.val06 = val06;
	}

	public void setVal07(String val07) {
		this.val07 = val07;
	}

	public void setVal08(String val08) {
		this.val08 = val08;
	}

	public void setVal09(String val09) {
		this.val09 = val09;
	}

	public void setVal10(String val10) {
		this.val10 = val10;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdq() {
		return idq;
	}

	public String getKeyval() {
		return keyval;
	}
	public int getProgressivo() {
		return progressivo;
	}

	public String getVal01() {
		return val01;
	}

	public String getVal02() {
		return val02;
	}

	public String getVal03() {
		return val03;
	}

	public String getVal04() {
		return val04;
	}

	public String getVal05() {
		return val05;
	}

	public String getVal06() {
		return val06;
	}

	public String getVal07() {
		return val07;
	}

	public String getVal08() {
		return val08;
	}

	public String getVal09() {
		return val09;
	}

	public String getVal10() {
		return val10;
	}

	public TabGen getTg() {
		return tg;
	}

	public TabGenAcq getTga() {
		return tga;
	}

	/**
	 * Includes tg and tga through their own toString; an absent link prints as "null" by string
	 * concatenation.
	 */
	@Override
	public String toString() {
		return "AnswerExt{" +
				"idq=" + idq +
				", idd=" + idd +
				", idgr=" + idgr +
				", progressivo=" + progressivo +
				", keyval='" + keyval + '\'' +
				", val01='" + val01 + '\'' +
				", val02='" + val02 + '\'' +
				", val03='" + val03 + '\'' +
				", val04='" + val04 + '\'' +
				", val05='" + val05 + '\'' +
				", val06='" + val06 + '\'' +
				", val07='" + val07 + '\'' +
				", val08='" + val08 + '\'' +
				", val09='" + val09 + '\'' +
				", val10='" + val10 + '\'' +
				", tg=" + tg +
				", tga=" + tga +
				'}';
	}

	/**
	 * Empty string; no XML is produced.
	 */
	@Override
	public String toXML() {
		return "";
	}
}
