/*
 * Reply that returns the newly made group under NewGroup, on top of the shared Response fields.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Group;

public class NewGroupResponse extends Response {
	@Expose
	@SerializedName("NewGroup")
	private Group newGroup;

	public Group getNewGroup() {
		return newGroup;
	}

	public void setNewGroup(Group newGroup) {
		this.newGroup = newGroup;
	}

}
