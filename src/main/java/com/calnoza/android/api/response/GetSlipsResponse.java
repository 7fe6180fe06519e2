/*
 * Reply whose Slips array is read into Calnoza objects. The list starts empty, so a missing key
 * gives no slips.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Calnoza;

import java.util.ArrayList;

public class GetSlipsResponse extends Response {

	@Expose
	@SerializedName("Slips")
	private ArrayList<Calnoza> notes = new ArrayList<Calnoza>();

	public ArrayList<Calnoza> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<Calnoza> notes) {
		this.notes = notes;
	}

}
