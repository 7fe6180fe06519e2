package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.api.response.objects.Reaction;

import java.util.ArrayList;

public class GetReactionsResponse extends Response {

	/**
	 * Starts as an empty list, so a reply without a Reactions key gives an empty page, not null.
	 */
	@Expose
	@SerializedName("Reactions")
	private ArrayList<Reaction> reactions = new ArrayList<Reaction>();

	public ArrayList<Reaction> getReactions() {
		return reactions;
	}

}
