/*
 * Holds the settings of one field spec: an integer id, a description, read-only, visible and
 * required flags, and a min and max pair of doubles. Every value is fixed by the constructor and
 * exposed only through getters, and the bounds are stored as given without being compared.
 */
package com.belsaro.mdc.android.model;

import java.io.Serializable;

public class TabGenSegmentAcqSpec implements Serializable {

	private int idAcq;
	private String descrizione;
	private boolean readonly;
	private boolean visible;
	private boolean required;
	private double min;
	private double max;
	
	
	public TabGenSegmentAcqSpec(int idAcq, String descrizione, boolean readonly, boolean visible, boolean required, double min, double max) {
		this.idAcq = idAcq;
		this.descrizione = descrizione;
		this.readonly = readonly;
		this.visible = visible;
		this.required = required;
		this.min = min;
		this.max = max;
	}
	

	public int getIdAcq() {
		return idAcq;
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


	public double getMin() {
		return min;
	}


	public double getMax() {
		return max;
	}
}
