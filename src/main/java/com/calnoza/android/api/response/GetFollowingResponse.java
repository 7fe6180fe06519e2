package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.User;

import java.util.ArrayList;

/**
 * The reply to both the following and the followers lists.
 */
public class GetFollowingResponse extends Response {

	/**
	 * Starts as an empty list, so getUsers is not null when the reply has no Users key.
	 */
	@Expose
	@SerializedName("Users")
	private ArrayList<User> users = new ArrayList<User>();

	public ArrayList<User> getUsers() {
		return users;
	}

}
