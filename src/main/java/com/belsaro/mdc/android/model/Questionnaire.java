package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.modelinterface.SortableInterface;

import java.io.Serializable;

/**
 * Rappresenta il model di un questionario
 */
@SuppressWarnings("rawtypes")
public class Questionnaire implements ModelInterface, SortableInterface, Serializable {

	private static final long serialVersionUID = 9114395410353844199L;

	private int idq;
	private String desc;
	private String lang;
	private int enable;
	
	/**
	 * enable is kept as an int, and any positive value counts as enabled.
	 */
	public Questionnaire(int idq, String desc, String lang, int enable) {
		this.desc = desc;
		this.lang = lang;
		this.enable = enable;
		
		this.idq = idq;
	}

	// Get
	public String getDesc() {
		// Strips one leading "$" from the returned value and leaves the field as it is: "$$A"
		// always gives "$A". A null desc throws. toString and compare call this too.
		if (desc.startsWith("$"))
			return desc.substring(1);
		return desc;
	}

	public String getLang() {
		return lang;
	}

	public int getEnabled() {
		return enable;
	}
	
	public boolean isEnabled(){
		return getEnabled() > 0;
	}

	public int getIdq() {
		return idq;
	}

	// Set
	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Other method
	@Override
	public String toXML() {
		return "";
	}

	@Override
	public String toString() {
		return getIdq() + " - " + getDesc();
	}

	@Override
	public int compare(Object obj1, int sortType) {
		
		Questionnaire q1 = (Questionnaire) obj1;
		// Sorts by description, case-sensitively, and ignores sortType. An argument of any other
		// class throws ClassCastException.
		return this.getDesc().compareTo(q1.getDesc());
		
	}

	
	
	

}
