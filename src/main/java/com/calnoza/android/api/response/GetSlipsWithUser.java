/*
 * Reply that reads the SlipsWithUser array into Calnoza objects. It has the same key and shape as
 * SlipsWithUserResponse.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Calnoza;

import java.util.ArrayList;

public class GetSlipsWithUser extends Response {

	@Expose
	@SerializedName("SlipsWithUser")
	private ArrayList<Calnoza> notes = new ArrayList<Calnoza>();

	public ArrayList<Calnoza> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<Calnoza> notes) {
		this.notes = notes;
	}

}
