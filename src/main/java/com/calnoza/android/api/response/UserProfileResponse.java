/*
 * Profile reply that pairs a User read from Profile with a list of slips read from Slips.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;

import java.util.ArrayList;

/**
 * Both fields start non-null, as an empty list and a blank User, so a reply missing either key
 * still yields usable objects.
 */
public class UserProfileResponse extends Response {
	@Expose
	@SerializedName("Slips")
	private ArrayList<Calnoza> slips = new ArrayList<Calnoza>();
	@Expose
	@SerializedName("Profile")
	private User user = new User();

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<Calnoza> getSlips() {
		return slips;
	}

	public void setSlips(ArrayList<Calnoza> slips) {
		this.slips = slips;
	}

}
