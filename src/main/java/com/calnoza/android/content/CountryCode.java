package com.calnoza.android.content;

/**
 * A dialling code ("+" and digits) with the country's display name.
 */
public class CountryCode {

	private String code;
	private String country;

	public CountryCode(String code, String country) {
		this.code = code;
		this.country = country;
	}

	public String getCode() {
		return code;
	}

	public String getCountry() {
		return country;
	}

}
