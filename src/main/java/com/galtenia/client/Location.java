/*
 * Serializable bean for a city. Most properties have only a setter here; city and zip alone have
 * getters. Coordinates are floats, unlike the strings in BranchContent.
 */
package com.galtenia.client;

import java.io.Serializable;

/**
 * A city as Location/getLocation returns it.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;
	private String area;
	private String city;
	private String countryCode;
	/**
	 * A float carries about seven significant digits, so near 52.52 the step between representable
	 * values is about four millionths of a degree.
	 */
	private float lat;
	private float lng;
	private int locationId;
	private String zip;
	private String json;

	public void setArea(String area) {
		this.area = area;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLng(float lng) {
		this.lng = lng;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
