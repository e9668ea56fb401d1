package com.belsaro.mdc.android.activation;

import java.io.Serializable;

/**
 * Signup data sent, as Gson JSON text, in the jsonData of request 1002.
 */
public class ActivationSignupModel implements Serializable {

	private String name = "";
	private String surname = "";
	private String email = "";
	private String password = "";
	private String customerName = "";
	private String syncUrl = "";
	private String area = "";

	public ActivationSignupModel(String name, String surname, String email, String password, String customerName, String syncUrl, String area) {
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.password = password;
		this.customerName = customerName;
		this.syncUrl = syncUrl;
		this.area = area;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getSyncUrl() {
		return syncUrl;
	}

	public String getArea() {
		return area;
	}

	/**
	 * The password is left out.
	 */
	@Override
	public String toString() {
		return "ActivationSignupModel{" +
				"name='" + name + '\'' +
				", surname='" + surname + '\'' +
				", email='" + email + '\'' +
				", customerName='" + customerName + '\'' +
				", syncUrl='" + syncUrl + '\'' +
				", area='" + area + '\'' +
				'}';
	}
}
