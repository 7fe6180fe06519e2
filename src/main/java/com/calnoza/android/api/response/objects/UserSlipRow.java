/*
 * List row that wraps either a User or a Group, with the last slip time and the new and total slip
 * counts. The id, name, image address and public-flag getters use the user when one is set and
 * otherwise use the group, so a row must hold one of the two before these are called.
 */
package com.calnoza.android.api.response.objects;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.Time;
import com.calnoza.android.content.User;
import com.calnoza.android.util.ContactManager;

public class UserSlipRow {

	@Expose
	@SerializedName("LastSlipTime")
	private Time lastSlipTime;
	@Expose
	@SerializedName("NewSlipsAmount")
	private int newSlipsAmount;
	/**
	 * Held as a String, while newSlipsAmount is an int.
	 */
	@Expose
	@SerializedName("TotalSlipsAmount")
	private String totalSlipsAmount;
	@Expose
	@SerializedName("User")
	private User user;
	@Expose
	@SerializedName("Group")
	private Group group;

	private Bitmap image;

	public UserSlipRow() {
	}

	public UserSlipRow(User user) {
		setUser(user);
	}

	public UserSlipRow(Group group) {
		setGroup(group);
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Time getLastSlipTime() {
		return lastSlipTime;
	}

	public void setLastSlipTime(Time lastSlipTime) {
		this.lastSlipTime = lastSlipTime;
	}

	public int getNewSlipsAmount() {
		return newSlipsAmount;
	}

	public void setNewSlipsAmount(int newSlipsAmount) {
		this.newSlipsAmount = newSlipsAmount;
	}

	public String getTotalSlipsAmount() {
		return totalSlipsAmount;
	}

	public void setTotalSlipsAmount(String totalSlipsAmount) {
		this.totalSlipsAmount = totalSlipsAmount;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getSmallImageUrl() {
		return (user != null) ? user.getSmallImageUrl() : group.getSmallImageUrl();
	}

	public String getPenName() {
		return (user != null) ? user.getPenName() : group.getName();
	}

	public Bitmap getImage() {
		// A user with a nonzero image id gets its picture from ContactManager. Every other row
		// returns the bitmap given to setImage, which may be null.
		return (user != null && user.getImageId() != 0) ? ContactManager.getImage(user) : image;
	}

	public int getId() {
		return (user != null) ? user.getId() : group.getId();
	}

	public boolean isPublic() {
		if (user != null) {
			return false;
		} else {
			return group.isPublic();
		}
	}
}
