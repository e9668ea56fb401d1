/*
 * Holds the settings of one item field: an integer id, a description and three flags for
 * read-only, visible and required. All values are set once by the constructor and only read
 * afterwards, since the class has no setters.
 */
package com.belsaro.mdc.android.model;

import java.io.Serializable;

public class TabGenSegmentAcqItemSpec implements Serializable {

	private int idi;
	private String descrizione;
	private boolean readonly;
	private boolean visible;
	private boolean required;
	
	
	public TabGenSegmentAcqItemSpec(int idi, String descrizione, boolean readonly, boolean visible, boolean required) {
		this.idi = idi;
		this.descrizione = descrizione;
		this.readonly = readonly;
		this.visible = visible;
		this.required = required;
	}
	

	public int getIdi() {
		return idi;
	}
	

	public String getDescrizione() {
		return descrizione;
	}
	

	public boolean isReadonly() {
		return readonly;
	}
	

	public boolean isVisible() {
		return visible;
	}
	

	public boolean isRequired() {
		return required;
	}
}
