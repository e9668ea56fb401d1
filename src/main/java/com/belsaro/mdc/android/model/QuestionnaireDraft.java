/*
 * Describes a saved draft of a questionnaire collection: a file name, nine further free-form
 * strings, a save timestamp and description kept as text, and two integer ids. The short
 * constructor takes the ids, timestamp, description and file name, then delegates to the full one
 * with every other custom slot set to an empty string. The file name lives in custom1, so
 * getDraftFileName and setCustom1 read and write the same value.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * Rappresenta la bozza di una collection
 */
public class QuestionnaireDraft implements ModelInterface, Serializable {

	private static final long serialVersionUID = -4317462083752732958L;

	private String custom1; 	// filename
	private String custom10;
	
	private String custom2;
	
	private String custom3;
	private String custom4;
	private String custom5;
	
	private String custom6;		
	private String custom7;		
	private String custom8;     
	private String custom9;		
	
	private String datetime;	// Data e ora salvataggio draft
	private String descrizione;	// Descrizione del draft
	private int iddr;
	private int idq;
	
	
	// Constructor
	public QuestionnaireDraft(int idq, int iddr, String datetime, String descrizione, String filename) {
		// Argument order differs from the full constructor: the ids come first here and last
		// there, and the file name moves from last to first. Example: new QuestionnaireDraft(3, 7,
		// dt, desc, "f") yields custom1 "f", custom2 to custom10 "", iddr 7 and idq 3.
		this(filename, "", "", "", "", "", "", "", "", "", datetime, descrizione, iddr, idq);
	}
	
	/**
	 * Parameters follow field declaration order, so custom10 is the second argument, before
	 * custom2. Passing the slots in numeric order shifts each value by one place.
	 */
	public QuestionnaireDraft(String filename, String custom10, String custom2, String custom3,
			String custom4, String custom5, String custom6, String custom7,
			String custom8, String custom9, String datetime, String descrizione,
			int iddr, int idq) {
		super();
		this.custom1 = filename;
		this.custom10 = custom10;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		this.custom9 = custom9;
		this.datetime = datetime;
		this.descrizione = descrizione;
		this.iddr = iddr;
		this.idq = idq;
	}
	
	
	// Getter
	public String getCustom1() {
		return custom1;
	}
	public String getCustom10() {
		return custom10;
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
	public String getCustom6() {
		return custom6;
	}
	public String getCustom7() {
		return custom7;
	}
	public String getCustom8() {
		return custom8;
	}
	public String getCustom9() {
		return custom9;
	}
	public String getDatetime() {
		return datetime;
	}
	public String getDescrizione() {
		return descrizione;
	}
	public int getIddr() {
		return iddr;
	}
	public int getIdq() {
		return idq;
	}

	
	
	// Setter
	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}
	public void setCustom10(String custom10) {
		this.custom10 = custom10;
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
	public void setCustom6(String custom6) {
		this.custom6 = custom6;
	}
	public void setCustom7(String custom7) {
		this.custom7 = custom7;
	}
	public void setCustom8(String custom8) {
		this.custom8 = custom8;
	}
	public void setCustom9(String custom9) {
		this.custom9 = custom9;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	public void setIddr(int iddr) {
		this.iddr = iddr;
	}
	public void setIdq(int idq) {
		this.idq = idq;
	}
	
	
	
	// Utility getter
	public String getDraftFileName() {
		// Alias for custom1, so a draft built with a null file name returns null here.
		return getCustom1();
	}
	
	
	// Other method
	@Override
	public String toString() {
		// Prints every field in declaration order, with a null string shown as the text null, so
		// the output is usable for logging a draft's full state.
		return "QuestionnaireDraft{" +
				"custom1='" + custom1 + '\'' +
				", custom10='" + custom10 + '\'' +
				", custom2='" + custom2 + '\'' +
				", custom3='" + custom3 + '\'' +
				", custom4='" + custom4 + '\'' +
				", custom5='" + custom5 + '\'' +
				", custom6='" + custom6 + '\'' +
				", custom7='" + custom7 + '\'' +
				", custom8='" + custom8 + '\'' +
				", custom9='" + custom9 + '\'' +
				", datetime='" + datetime + '\'' +
				", descrizione='" + descrizione + '\'' +
				", iddr=" + iddr +
				", idq=" + idq +
				'}';
	}

	@Override
	public String toXML() {
		return "";
	}

	

}
