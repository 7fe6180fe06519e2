/*
 * Reply carrying UserSlipRows, where each row wraps a user or a group along with its slip counts.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.api.response.objects.UserSlipRow;

import java.util.ArrayList;

public class GetYou extends Response {
	@Expose
	@SerializedName("UserSlipRows")
	private ArrayList<UserSlipRow> slipsArray;

	public ArrayList<UserSlipRow> getArray() {
		return slipsArray;
	}

	public void setSlipsArray(ArrayList<UserSlipRow> array) {
		this.slipsArray = array;
	}

}
