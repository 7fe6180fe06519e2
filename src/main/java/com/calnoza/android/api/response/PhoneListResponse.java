package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PhoneListResponse extends Response {

	/**
	 * The app users' numbers, normalized ("+" and digits). Starts as an empty list, not null.
	 */
	@Expose
	@SerializedName("Phones")
	private ArrayList<String> phones = new ArrayList<String>();

	public ArrayList<String> getPhones() {
		return phones;
	}

}
