/*
 * Holds one selectable answer item: its description, return value and numeric ids. It can be
 * ordered by its itemorder field through the sortable compare contract.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.modelinterface.SortableInterface;

import java.io.Serializable;

public class AnswerItem implements ModelInterface, SortableInterface, Serializable {

	private static final long serialVersionUID = 3050471824709998591L;

	private String
			desc,
			varreturn;

	private int
			idi,
			idri,
			itemorder;

	public AnswerItem (String desc, String varreturn, int idi, int idri, int itemorder) {
		super();

		//Set the component member
		this.desc = desc;
		this.varreturn = varreturn;
		this.idi = idi;
		this.idri = idri;
		this.itemorder = itemorder;
	}

	public String getDesc() {
		return desc;
	}

	public String getVarreturn() {
		return varreturn;
	}

	public int getIdi() {
		return idi;
	}

	public int getIdri() {
		return idri;
	}

	public int getItemorder() {
		return itemorder;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setVarreturn(String varreturn) {
		this.varreturn = varreturn;
	}

	public void setIdi(int idi) {
		this.idi = idi;
	}

	public void setIdri(int idri) {
		this.idri = idri;
	}

	public void setItemorder(int itemorder) {
		this.itemorder = itemorder;
	}

	@Override
	public String toString() {
		return "AnswerItem [desc=" + desc + ", varreturn=" + varreturn
				+ ", idi=" + idi + ", idri=" + idri + ", itemorder="
				+ itemorder + "]";
	}

	@Override
	public String toXML() {
		return "";
	}

	/**
	 * Orders items ascending by itemorder; for example 2 against 5 gives -1 and 5 against 2 gives
	 * 1. Equal orders, or any sortType other than SORT_TYPE_ITEMORDER, fall through to 0. The
	 * unchecked cast throws ClassCastException if the other object is not an AnswerItem.
	 */
	@Override
	public int compare(Object otherObject, int sortType) {

		//Cast the object to the right one
		AnswerItem otherItem = (AnswerItem) otherObject;

		switch (sortType) {
			case SORT_TYPE_ITEMORDER:	if (this.getItemorder() < otherItem.getItemorder()) 	return -1;
										if (this.getItemorder() > otherItem.getItemorder()) 	return 1;
			break;
		}
		//Equals
		return 0;
	}

	/**
	 * The only sort key that compare recognises.
	 */
	public static final int SORT_TYPE_ITEMORDER=1;

}
