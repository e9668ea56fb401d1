/*
 * Holds one calendar event as plain fields: display text, color, start and end times, record keys,
 * flags and ids. Start and end times are kept as strings, and nothing here converts or checks
 * them. The idi field holds several item ids joined by "|", and getIdisList turns it back into
 * integers on demand. The class has no other logic.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;

import java.io.Serializable;
import java.util.Vector;

public class CalendarEvent implements ModelInterface, Serializable{

	private String
			color,
			custom1,
			custom2,
			custom3,
			custom4,
			custom5,
			description,
			endmillis,
			eventkey,
			idi,
			reckey,
			sourcereckey,
			sourcetabname,
			startmillis,
			tabname,
			title;

	private int
			deleted,
			flag1,
			flag2,
			flag3,
			idd,
			idq,
			idri,
			progressivo;

	/**
	 * Parameters run alphabetically, strings first and then ints. Many neighbours share a type, so
	 * swapping two arguments still compiles and silently stores values in the wrong fields.
	 */
	public CalendarEvent(	String color,
							String custom1,
							String custom2,
							String custom3,
							String custom4,
							String custom5,
							String description,
							String endmillis,
							String eventkey,
							String idi,
							String reckey,
							String sourcereckey,
							String sourcetabname,
							String startmillis,
							String tabname,
							String title,
							int deleted,
							int flag1,
							int flag2,
							int flag3,
							int idd,
							int idq,
							int idri,
							int progressivo) {
		super();
		this.color = color;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.description = description;
		this.endmillis = endmillis;
		this.eventkey = eventkey;
		this.idi = idi;
		this.reckey = reckey;
		this.sourcereckey = sourcereckey;
		this.sourcetabname = sourcetabname;
		this.startmillis = startmillis;
		this.tabname = tabname;
		this.title = title;
		this.deleted = deleted;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.idd = idd;
		this.idq = idq;
		this.idri  = idri;
		this.progressivo = progressivo;
	}

	public String getColor() {
		return color;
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

	public String getDescription() {
		return description;
	}

	public String getEndmillis() {
		return endmillis;
	}

	public String getEventkey() {
		return eventkey;
	}

	/**
	 * Returns the raw "|"-joined text exactly as stored; use getIdisList for the parsed ids.
	 */
	public String getIdisString() {
		return idi;
	}

	public String getReckey() {
		return reckey;
	}

	public String getSourcereckey() {
		return sourcereckey;
	}

	public String getSourcetabname() {
		return sourcetabname;
	}

	public String getStartmillis() {
		return startmillis;
	}

	public String getTabname() {
		return tabname;
	}

	public String getTitle() {
		return title;
	}

	public int getDeleted() {
		return deleted;
	}

	public int getFlag1() {
		return flag1;
	}

	public int getFlag2() {
		return flag2;
	}

	public int getFlag3() {
		return flag3;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdq() {
		return idq;
	}

	public int getIdri() {
		return idri;
	}

	public int getProgressivo() {
		return progressivo;
	}

	public void setColor(String color) {
		this.color = color;
	}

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

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndmillis(String endmillis) {
		this.endmillis = endmillis;
	}

	public void setEventkey(String eventkey) {
		this.eventkey = eventkey;
	}

	/**
	 * Replaces the whole joined id string. Values must use "|" between ids for getIdisList to
	 * split them.
	 */
	public void setIdi(String idi) {
		this.idi = idi;
	}

	public void setReckey(String reckey) {
		this.reckey = reckey;
	}

	public void setSourcereckey(String sourcereckey) {
		this.sourcereckey = sourcereckey;
	}

	public void setSourcetabname(String sourcetabname) {
		this.sourcetabname = sourcetabname;
	}

	public void setStartmillis(String startmillis) {
		this.startmillis = startmillis;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setFlag1(int flag1) {
		this.flag1 = flag1;
	}

	public void setFlag2(int flag2) {
		this.flag2 = flag2;
	}

	public void setFlag3(int flag3) {
		this.flag3 = flag3;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setIdri(int idri) {
		this.idri = idri;
	}

	public void setProgressivo(int progressivo) {
		this.progressivo = progressivo;
	}

	/**
	 * Splits the stored idi text on "|" and converts each token with
	 * NumberUtils.convertStringToInteger, keeping token order; for example "3|7|12" gives [3, 7,
	 * 12]. A new Vector is built on every call, so changing the result never alters the event.
	 */
	public Vector<Integer> getIdisList(){
		//Create the array of data
		Vector<Integer> idisData = new Vector<Integer>();

		//Create the tokenizer
		StringTokenizerUtils tokenizer = new StringTokenizerUtils(getIdisString(), "|");

		while(tokenizer.hasMoreElements()){
			String elem = tokenizer.nextString();
			int elemInt = NumberUtils.convertStringToInteger(elem);
			idisData.add(elemInt);
		}

		return idisData;
	}



	/**
	 * Returns an empty string, so logging an event shows none of its fields.
	 */
	@Override
	public String toString() {
		return "";
	}

	@Override
	public String toXML() {
		return "";
	}

}
