/*
 * Plain holder of two strings, both null until set; AGOFWripper passes them unchanged to the
 * SpringMobile constructor.
 */
package com.galtenia.client;

/**
 * The AGOF site and application that Device/register names for the session beacon.
 */
public class AGOF {
	private String site;
	private String application;

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
