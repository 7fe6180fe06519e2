package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfirmationResponse extends Response {

	/**
	 * -1 means the number belongs to no user yet. It is also the value when the reply has no
	 * UserID key.
	 */
	@Expose
	@SerializedName("UserID")
	private int userId = -1;

	@Expose
	@SerializedName("VerificationCode")
	private String verificationCode;

	public int getUserId() {
		return userId;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

}
