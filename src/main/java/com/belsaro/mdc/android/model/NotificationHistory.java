package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One received push notification kept in the notificationhistory table. dttime is the receipt
 * time as "yyyyMMdd" followed by "HHmmss" and identifies the row; custom1 holds the badge colour
 * of the history list as a decimal int string ("" until one is assigned).
 */
public class NotificationHistory implements ModelInterface, Serializable {

	private static final long serialVersionUID = 4671180364219960378L;

	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String dttime;
	private String message;

	public NotificationHistory(String custom1, String custom2, String custom3, String custom4, String custom5,
			String dttime, String message) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.dttime = dttime;
		this.message = message;
	}

	/** Never null: a missing value reads as "". */
	public String getCustom1() {
		return custom1 == null ? "" : custom1;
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

	public String getDttime() {
		return dttime;
	}

	public String getMessage() {
		return message;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	@Override
	public String toString() {
		return "NotificationHistory [dttime=" + dttime + ", message=" + message + ", custom1=" + custom1
				+ ", custom2=" + custom2 + ", custom3=" + custom3 + ", custom4=" + custom4 + ", custom5=" + custom5
				+ "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
