/*
 * Serializable bean holding four resource strings, a page and a zoom value, each in a wlan and a
 * mobile variant, all null until set; toString hands the whole object to ToStringBuilder.build.
 */
package com.galtenia.prospect;

import com.galtenia.util.ToStringBuilder;

import java.io.Serializable;

public class ContentDetail implements Serializable {
	/**
	 * A fixed version id lets serialized instances load again as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String wlanPageRes = null;
	private String mobilePageRes = null;
	private String wlanZoomRes = null;
	private String mobileZoomRes = null;

	public String getWlanPageRes() {
		return wlanPageRes;
	}

	public String getMobilePageRes() {
		return mobilePageRes;
	}

	public String getWlanZoomRes() {
		return wlanZoomRes;
	}

	public String getMobileZoomRes() {
		return mobileZoomRes;
	}

	public void setWlanPageRes(String wlanPageRes) {
		this.wlanPageRes = wlanPageRes;
	}

	public void setMobilePageRes(String mobilePageRes) {
		this.mobilePageRes = mobilePageRes;
	}

	public void setWlanZoomRes(String wlanZoomRes) {
		this.wlanZoomRes = wlanZoomRes;
	}

	public void setMobileZoomRes(String mobileZoomRes) {
		this.mobileZoomRes = mobileZoomRes;
	}

	@Override
	public String toString() {
		return ToStringBuilder.build(this);
	}
}
