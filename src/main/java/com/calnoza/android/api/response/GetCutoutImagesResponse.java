/*
 * Gson target for a list of image entries read from ImageUrls, each one an ImageUrlResponse.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.api.response.objects.ImageUrlResponse;

import java.util.ArrayList;

public class GetCutoutImagesResponse extends Response {

	@Expose
	@SerializedName("ImageUrls")
	private ArrayList<ImageUrlResponse> urls = new ArrayList<ImageUrlResponse>();

	public ArrayList<ImageUrlResponse> getUrls() {
		return urls;
	}

	public void setUrls(ArrayList<ImageUrlResponse> urls) {
		this.urls = urls;
	}

}
