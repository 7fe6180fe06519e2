/*
 * One word with its text, width and x and y position, stored as longs and mapped by Gson.
 */
package com.calnoza.android.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HeykuWord {

	@Expose
	@SerializedName("Text")
	private String text;

	@Expose
	@SerializedName("Width")
	private long width;

	/**
	 * With no SerializedName, Gson uses the field names xLocation and yLocation as keys unless a
	 * naming policy changes them.
	 */
	@Expose
	private long xLocation;

	@Expose
	private long yLocation;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public long getXLocation() {
		return xLocation;
	}

	public void setXLocation(long xLocation) {
		this.xLocation = xLocation;
	}

	public long getYLocation() {
		return yLocation;
	}

	public void setYLocation(long yLocation) {
		this.yLocation = yLocation;
	}
}
