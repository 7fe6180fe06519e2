/*
 * Group model read by Gson: id, public flag, name, two image addresses and a member list. It can
 * also be built from one comma-separated string. The name starts as an empty string and the member
 * list as an empty list, while the image addresses start as null.
 */
package com.calnoza.android.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {

	@Expose
	@SerializedName("GroupID")
	private int groupId;
	@Expose
	@SerializedName("IsPublic")
	private boolean isPublic;

	@Expose
	@SerializedName("LargeImageUrl")
	private String largeImageUrl;

	@Expose
	@SerializedName("Name")
	private String name = "";

	@Expose
	@SerializedName("SmallImageUrl")
	private String smallImageUrl;

	@Expose
	@SerializedName("UsersInGroup")
	private ArrayList<User> usersInGroup = new ArrayList<User>();

	public Group() {

	}

	/**
	 * The second argument is stored as the group's name.
	 */
	public Group(int id, String penName) {
		setGroupId(id);
		setName(penName);
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Returns the field set by setGroupId and read from GroupID.
	 */
	public int getId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public ArrayList<User> getUsersInGroup() {
		return usersInGroup;
	}

	public void setUsersInGroup(ArrayList<User> usersInGroup) {
		this.usersInGroup = usersInGroup;
	}

	/**
	 * Uses only the sixth and seventh comma parts, as id and name, so "a,b,c,d,e,42,Team" gives
	 * group 42 named Team. Fewer than seven parts throws ArrayIndexOutOfBoundsException.
	 */
	public static Group parseFromData(String data) {
		String[] parts = data.split(",");

		return new Group(Integer.valueOf(parts[5]), parts[6]);
	}

	@Override
	public String toString() {
		return "group: " + getId() + "," + getName();
	}
}
