package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Group;

public class GetGroupInfoResponse extends Response {
	/**
	 * Stays null when the reply has no Group object. Callers must check.
	 */
	@Expose
	@SerializedName("Group")
	private Group group;

	public Group getGroup() {
		return group;
	}

}
