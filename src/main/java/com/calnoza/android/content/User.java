package com.calnoza.android.content;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An app user or a phone contact. equals and hashCode are left to Object: every phone contact has
 * id -1, and users are kept in sets and maps by identity.
 */
public class User implements Serializable {

	@Expose
	@SerializedName("UserID")
	private int id;

	@Expose
	@SerializedName("PenName")
	private String penName;

	@Expose
	@SerializedName("SmallImageUrl")
	private String smallImageUrl;

	@Expose
	@SerializedName("PhotoUrlLarge")
	private String photoUrlLarge;

	@Expose
	@SerializedName("Email")
	private String email;

	@Expose
	@SerializedName("NumberOfFollowers")
	private int followers;

	@Expose
	@SerializedName("NumberOfFollowing")
	private int following;

	@Expose
	@SerializedName("PhoneNumber")
	private String phoneNumber;

	@Expose
	@SerializedName("IsNonActive")
	private boolean isNonActive;

	@Expose
	@SerializedName("AmIFollowing")
	private boolean amIFollowing;

	/**
	 * One of the ColorPicker codes 0-3.
	 */
	@Expose
	@SerializedName("Color")
	private int color;

	/**
	 * Local only: the phone contact's extra numbers, photo id, in-app flag and chosen number.
	 */
	private String phoneNumber2;
	private String phoneNumber3;
	private String phoneNumber4;
	private String selectedPhone;
	private int imageId;
	private boolean inApp;

	/**
	 * Transient, since a Bitmap cannot be serialized into an Intent.
	 */
	private transient Bitmap image;

	public User() {

	}

	public User(int id) {
		this.id = id;
	}

	public User(int id, String penName) {
		this.id = id;
		this.penName = penName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPenName() {
		return penName;
	}

	public void setPenName(String penName) {
		this.penName = penName;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getPhotoUrlLarge() {
		return photoUrlLarge;
	}

	public void setPhotoUrlLarge(String photoUrlLarge) {
		this.photoUrlLarge = photoUrlLarge;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getFollowers() {
		return followers;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public int getFollowing() {
		return following;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber2() {
		return phoneNumber2;
	}

	public void setPhoneNumber2(String phoneNumber2) {
		this.phoneNumber2 = phoneNumber2;
	}

	public String getPhoneNumber3() {
		return phoneNumber3;
	}

	public void setPhoneNumber3(String phoneNumber3) {
		this.phoneNumber3 = phoneNumber3;
	}

	public String getPhoneNumber4() {
		return phoneNumber4;
	}

	public void setPhoneNumber4(String phoneNumber4) {
		this.phoneNumber4 = phoneNumber4;
	}

	/**
	 * The primary number always counts, so this is 1 to 4: one more for each of numbers two to
	 * four that is set.
	 */
	public int getNumberOfPhones() {
		int count = 1;
		for (String phone : new String[] { phoneNumber2, phoneNumber3, phoneNumber4 }) {
			if (phone != null) {
				count++;
			}
		}
		return count;
	}

	public String getSelectedPhone() {
		return selectedPhone;
	}

	public void setSelectedPhone(String selectedPhone) {
		this.selectedPhone = selectedPhone;
	}

	public boolean getIsNonActive() {
		return isNonActive;
	}

	public boolean getAmIFollowing() {
		return amIFollowing;
	}

	public void setAmIFollowing(boolean amIFollowing) {
		this.amIFollowing = amIFollowing;
	}

	public int getColor() {
		return color;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public boolean isInApp() {
		return inApp;
	}

	public void setInApp(boolean inApp) {
		this.inApp = inApp;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

}
