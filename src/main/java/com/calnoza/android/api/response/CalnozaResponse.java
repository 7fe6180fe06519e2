/*
 * Gson target for a reply that carries one slip under NewSlip and a web view address under
 * WebviewUrl.
 */
package com.calnoza.android.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calnoza.android.content.Calnoza;

/**
 * It does not extend Response, so it has no result code, GUIDs or error list.
 */
public class CalnozaResponse {

	@Expose
	@SerializedName("NewSlip")
	private Calnoza calnoza;

	@Expose
	@SerializedName("WebviewUrl")
	private String webViewUrl;

	public Calnoza getCalnoza() {
		return calnoza;
	}

	public void setCalnoza(Calnoza calnoza) {
		this.calnoza = calnoza;
	}

	public String getWebViewUrl() {
		return webViewUrl;
	}

	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}

}
