/*
 * Model of one slip: sender, recipient user or group, text, image addresses, time, read flag and
 * reaction counts, mapped by Gson keys. It can also be parsed from two comma-separated formats
 * that share their first three parts. Display helpers turn the stored Time into a 12-hour clock
 * string or a short date relative to today. Object fields start as empty strings or blank objects,
 * so replies that omit them still give non-null values.
 */
package com.calnoza.android.content;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Calnoza implements Serializable {

	/**
	 * Codes for the reaction field. NO_REACTION is 0, which is also the default of an unset int.
	 */
	public static final int TOUCHED = 102;
	public static final int INSPIRED = 101;
	public static final int SMILED = 100;
	public static final int NO_REACTION = 0;

	@Expose
	@SerializedName("ID")
	private int id;

	@Expose
	@SerializedName("AllText")
	private String allText = "";

	@Expose
	@SerializedName("BackImageUrl")
	private String backImageUrl = "";

	@Expose
	@SerializedName("FromUser")
	private User fromUser = new User();

	/**
	 * Boxed so that it has three states: true, false, and null when no IsRead value was read.
	 */
	@Expose
	@SerializedName("IsRead")
	private Boolean isRead = null;

	@Expose
	@SerializedName("SlipImageUrl")
	private String imageUrl = "";

	@Expose
	@SerializedName("ToUser")
	private User toUser = new User();

	@Expose
	@SerializedName("Time")
	private Time time = new Time();

	@Expose
	@SerializedName("Type")
	private int type;

	@Expose
	@SerializedName("NumberOfLiked")
	private int liked;

	@Expose
	@SerializedName("NumberOfReactions")
	private int numberOfReactions;

	@Expose
	@SerializedName("NumberOfInspired")
	private int inspired;

	@Expose
	@SerializedName("NumberOfTouched")
	private int touched;

	@Expose
	@SerializedName("UserReactionToSlip")
	private int reaction;

	@Expose
	@SerializedName("ToGroup")
	private Group toGroup = new Group();

	/**
	 * Transient, so Java serialization and Gson both skip the image; it is set only through
	 * setCalnozaImage.
	 */
	private transient Bitmap calnozaImage;

	public Calnoza() {

	}

	/**
	 * Parses "id,userId,name,seconds,imageName". Fields not in the string keep their defaults.
	 * Fewer than five parts throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public Calnoza(String data) {
		String[] parts = data.split(",");

		id = Integer.valueOf(parts[0]);
		fromUser = new User(Integer.valueOf(parts[1]), parts[2]);

		Calendar calendar = Calendar.getInstance();
		// The seconds may have a fraction: "1.5" becomes 1500.0, which the long conversion cuts to
		// 1500 milliseconds.
		Double millis = Double.valueOf(parts[3]) * 1000;
		calendar.setTimeInMillis(millis.longValue());

		// Calendar.MONTH is zero-based (January is 0), so 1 is added.
		time = new Time(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar
				.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar
				.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

		// The fifth part, an image name, is appended to a fixed base address.
		imageUrl = "http://slips-qa.example/SlipWS/Photos/Slips/" + parts[4];
	}

	public Bitmap getCalnozaImage() {
		return calnozaImage;
	}

	public void setCalnozaImage(Bitmap calnozaImage) {
		this.calnozaImage = calnozaImage;
	}

	public String getAllText() {
		return allText;
	}

	public void setAllText(String allText) {
		this.allText = allText;
	}

	public String getBackImageUrl() {
		return backImageUrl;
	}

	public void setBackImageUrl(String backImageUrl) {
		this.backImageUrl = backImageUrl;
	}

	public User getFromUser() {
		return fromUser;
	}

	public void setFromUser(User fromUser) {
		this.fromUser = fromUser;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public int getInspired() {
		return inspired;
	}

	public void setInspired(int inspired) {
		this.inspired = inspired;
	}

	public int getLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}

	public int getNumberOfReactions() {
		return numberOfReactions;
	}

	public void setNumberOfReactions(int numberOfReactions) {
		this.numberOfReactions = numberOfReactions;
	}

	public int getTouched() {
		return touched;
	}

	public void setTouched(int touched) {
		this.touched = touched;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public User getToUser() {
		return toUser;
	}

	public void setToUser(User toUser) {
		this.toUser = toUser;
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getReaction() {
		return reaction;
	}

	public void setReaction(int reaction) {
		this.reaction = reaction;
	}

	public Group getToGroup() {
		return toGroup;
	}

	public void setToGroup(Group toGroup) {
		this.toGroup = toGroup;
	}

	public String getTypeString() {
		// Type 100 maps to THEM. Type 300 and every other value, including the default 0, map to
		// ME.
		switch (type) {
		case 100:
			return "THEM";

		case 300:
			return "ME";
		}

		return "ME";
	}

	/**
	 * Formats 12-hour time with two-digit minutes. Hour 13, minute 5 gives "1:05 PM", hour 12
	 * gives "12:05 PM", and hour 0 gives "12:05 AM".
	 */
	public String getTimeString() {
		String minute;

		if (time.getMinute() < 10) {
			minute = "0" + time.getMinute();
		} else {
			minute = time.getMinute() + "";
		}

		if (time.getHour() > 12) {
			return (time.getHour() - 12) + ":" + minute + " PM";
		} else if (time.getHour() == 12) {
			return time.getHour() + ":" + minute + " PM";
		} else {
			return (time.getHour() == 0 ? 12 : time.getHour()) + ":" + minute + " AM";
		}
	}

	/**
	 * Compares the slip time with the current system date. Each branch checks one field on its
	 * own. An earlier year, then an earlier month, then an earlier day each give the short month
	 * name and the day; for example, month 2 and day 9 give the name at index 1 followed by " 9".
	 * Any other time counts as today and gives the clock time when withTime is set, or "Today"
	 * when it is not.
	 */
	public String getDateString(boolean withTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		if (time.getYear() < year) {
			// Month 0 would index out of range, so it gives an empty string instead. Month names
			// follow the default locale.
			return (time.getMonth() > 0) ? new DateFormatSymbols().getShortMonths()[time.getMonth() - 1]
					+ " "
					+ time.getDay()
					: "";
		} else if (time.getMonth() < month) {
			return (time.getMonth() > 0) ? new DateFormatSymbols().getShortMonths()[time.getMonth() - 1]
					+ " "
					+ time.getDay()
					: "";
		} else if (time.getDay() < day) {
			return (time.getMonth() > 0) ? new DateFormatSymbols().getShortMonths()[time.getMonth() - 1]
					+ " "
					+ time.getDay()
					: "";
		} else {
			if (withTime) {
				return getTimeString();
			} else {
				return "Today";
			}
		}
	}

	/**
	 * numberOfReactions is kept apart and not added in, so liked 2, touched 1 and inspired 0 give
	 * 3.
	 */
	public int getReactionSum() {
		return getLiked() + getTouched() + getInspired();
	}

	@Override
	public String toString() {
		return getId() + ",user:" + getFromUser().toString();
	}

	/**
	 * Reads the same first three parts as the constructor. It ignores the fourth, stamps the
	 * current time, takes the fifth part as the text rather than an image name, and applies the
	 * given type.
	 */
	public static Calnoza parseCommentSlip(String data, int type) {
		Calnoza calnoza = new Calnoza();
		String[] parts = data.split(",");
		calnoza.setId(Integer.valueOf(parts[0]));
		calnoza.setFromUser(new User(Integer.valueOf(parts[1]), parts[2]));
		calnoza.setTime(Time.getCurrentTime());
		calnoza.setType(type);
		calnoza.setAllText(parts[4]);
		return calnoza;
	}

}
