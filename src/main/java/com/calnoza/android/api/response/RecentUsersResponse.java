/*
 * Reply listing recent contacts as UserSlipRow entries read from RecentUsers. The list starts
 * empty when the key is missing.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.api.response.objects.UserSlipRow;

import java.util.ArrayList;

public class RecentUsersResponse extends Response {

	@Expose
	@SerializedName("RecentUsers")
	private ArrayList<UserSlipRow> users = new ArrayList<UserSlipRow>();

	public ArrayList<UserSlipRow> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<UserSlipRow> users) {
		this.users = users;
	}

}
