/*
 * Holds one group of questionnaires: a description, an image, three int and two string flags, and
 * a pipe-separated string of questionnaire ids. getIdqList turns that string into integer ids,
 * dropping repeats. Every field has a setter, so instances are mutable.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;

import java.io.Serializable;
import java.util.Vector;

public class QuestionnairesGroups implements ModelInterface, Serializable {

	private static final long serialVersionUID = -441157810559016675L;

	private String descrizione;
	private String flag4;
	private String flag5;
	private String idqlist;
	private String img;
	private int flag1;
	private int flag2;
	private int flag3;
	private int idqg;
	/**
	 * Passed to the tokenizer in getIdqList to split idqlist.
	 */
	public static final String QUESTIONNAIRE_LIST_VALUES_SEPARATOR = "|";
	
	public QuestionnairesGroups(String descrizione, String flag4,
			String flag5, String idqlist, String img, int flag1, int flag2,
			int flag3, int idqg) {
		this.descrizione = descrizione;
		this.flag4 = flag4;
		this.flag5 = flag5;
		this.idqlist = idqlist;
		this.img = img;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.idqg = idqg;		
	}

	public String getDescrizione() {
		return descrizione;
	}

	public String getFlag4() {
		return flag4;
	}

	public String getFlag5() {
		return flag5;
	}

	/**
	 * Returns the stored string as is; getIdqList gives the parsed form.
	 */
	public String getIdqStringList() {
		return idqlist;
	}

	public String getImg() {
		return img;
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

	public int getIdqg() {
		return idqg;
	}

	/**
	 * Parses idqlist anew on every call, so setIdqStringList takes effect with no cached list to
	 * reset.
	 */
	public Vector<Integer> getIdqList() {
		Vector<Integer> list = new Vector<Integer>();
		StringTokenizerUtils st = new StringTokenizerUtils(idqlist, QUESTIONNAIRE_LIST_VALUES_SEPARATOR);
		while (st.hasMoreElements()) {
			Integer n = NumberUtils.convertStringToInteger(st.nextString());
			// Keeps only the first occurrence of each id in string order, so "3|5|3" yields [3,
			// 5].
			if (list.contains(n) == false) {
				list.add(n);
			}
		}
		return list;
	}
	
	
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public void setFlag4(String flag4) {
		this.flag4 = flag4;
	}

	public void setFlag5(String flag5) {
		this.flag5 = flag5;
	}

	public void setIdqStringList(String idqlist) {
		this.idqlist = idqlist;
	}

	public void setImg(String img) {
		this.img = img;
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

	public void setIdqg(int idqg) {
		this.idqg = idqg;
	}

	@Override
	public String toString() {
		// Returns an empty string rather than describing the fields.
		return "" ;
	}
	
	@Override
	public String toXML() {
		return "";
	}
	
}
