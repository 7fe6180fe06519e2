/*
 * Abstract base for server replies. Gson fills in the request and response GUIDs, a numeric result
 * code and an error list, and they can only be read afterwards.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public abstract class Response {

	public static final int SUCCESS = 100;

	@Expose
	@SerializedName("ResponseGuid")
	private String responseGuid;

	@Expose
	@SerializedName("RequestGuid")
	private String requestGuid;

	@Expose
	@SerializedName("Result")
	private int result;

	/**
	 * No initializer, so getErrors returns null when a reply omits Errors.
	 */
	@Expose
	@SerializedName("Errors")
	private ArrayList<String> errors;

	public ArrayList<String> getErrors() {
		return errors;
	}

	public String getRequestGuid() {
		return requestGuid;
	}

	public String getResponseGuid() {
		return responseGuid;
	}

	public int getResult() {
		return result;
	}
}
