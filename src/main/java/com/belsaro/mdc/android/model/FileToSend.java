/*
 * Describes one file queued with the question, group, document and progressive ids it belongs to,
 * its path and an integer type code. All of it is plain state with accessors.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class FileToSend implements ModelInterface, Serializable{
	
	/**
	 * Type code 0. Nothing in this class checks or limits filetype to this or any other value.
	 */
	public static final int TYPE_NOT_USED = 0;

	private String
			filepath;
	
	private int
			filetype,
			idd,
			idgr,
			idq,
			progressivo;
	
	/**
	 * The id arguments come in the order idq, idgr, idd, progressivo, not the field order. Mixing
	 * up these same-typed ints compiles without error.
	 */
	public FileToSend(int idq, int idgr, int idd, int progressivo, String filepath, int filetype) {
		super();
		this.filepath = filepath;
		this.filetype = filetype;
		this.idd = idd;
		this.idgr = idgr;
		this.idq = idq;
		this.progressivo = progressivo;
	}

	public String getFilepath() {
		return filepath;
	}

	public int getFiletype() {
		return filetype;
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

	public int getProgressivo() {
		return progressivo;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setProgressivo(int progressivo) {
		this.progressivo = progressivo;
	}

	@Override
	public String toString() {
		return "FileToSend{" +
				"filepath='" + filepath + '\'' +
				", filetype=" + filetype +
				", idd=" + idd +
				", idgr=" + idgr +
				", idq=" + idq +
				", progressivo=" + progressivo +
				'}';
	}

	@Override
	public String toXML() {
		return "";
	}
}
