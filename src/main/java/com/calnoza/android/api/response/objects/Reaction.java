package com.calnoza.android.api.response.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.User;

/**
 * One entry of GetReactionsResponse: who reacted, and the reaction's text.
 */
public class Reaction {

	@Expose
	@SerializedName("User")
	private User user;

	@Expose
	@SerializedName("Text")
	private String text;

	/**
	 * One of the Calnoza reaction codes (SMILED, INSPIRED, TOUCHED).
	 */
	@Expose
	@SerializedName("ReactionID")
	private int reactionId;

	public User getUser() {
		return user;
	}

	public String getText() {
		return text;
	}

}
