/*
 * Request body that asks for one page of a user's slips on behalf of a requester. Gson writes it
 * under the keys RequesterID, UserID and Index.
 */
package com.calnoza.android.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetUserSlipsRequest extends Request {
	@Expose
	@SerializedName("RequesterID")
	private int requesterId;
	@Expose
	@SerializedName("Index")
	private int index;
	@Expose
	@SerializedName("UserID")
	private int userId;

	/**
	 * The arguments come in the order requester, user, index, which is not the field order, so
	 * callers must follow this signature.
	 */
	public GetUserSlipsRequest(int requesterId, int userId, int index) {
		this.requesterId = requesterId;
		this.userId = userId;
		this.index = index;
	}

	public int getRequesterId() {
		return requesterId;
	}

	public void setRequesterId(int requesterId) {
		this.requesterId = requesterId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
