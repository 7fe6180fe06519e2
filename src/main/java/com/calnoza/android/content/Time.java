package com.calnoza.android.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A wall-clock time. The month counts 1-12 and the hour 0-23.
 */
public class Time implements Serializable {

	@Expose
	@SerializedName("Year")
	private int year;

	@Expose
	@SerializedName("Month")
	private int month;

	@Expose
	@SerializedName("Day")
	private int day;

	@Expose
	@SerializedName("Hour")
	private int hour;

	@Expose
	@SerializedName("Minute")
	private int minute;

	@Expose
	@SerializedName("Second")
	private int second;

	public Time() {

	}

	public Time(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/**
	 * The device's local time now.
	 */
	public static Time getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added.
		return new Time(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	/**
	 * The same keys Gson reads, for requests built by hand.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("Year", year);
		object.put("Month", month);
		object.put("Day", day);
		object.put("Hour", hour);
		object.put("Minute", minute);
		object.put("Second", second);
		return object;
	}

}
