/*
 * Element of GetCutoutImagesResponse that describes one image: its author, a small and a big image
 * address, and its width and height.
 */
package com.calnoza.android.api.response.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageUrlResponse {

	@Expose
	@SerializedName("Author")
	private String author;

	@Expose
	@SerializedName("BigImageUrl")
	private String bigImageUrl;

	/**
	 * Width and height are ints, so they read as 0 when the reply omits them.
	 */
	@Expose
	@SerializedName("Height")
	private int height;

	@Expose
	@SerializedName("SmallImageUrl")
	private String smallImageUrl;

	@Expose
	@SerializedName("Width")
	private int width;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
