/*
 * Serializable bean of nine string properties, all null until set. distance, lat and lng stay
 * strings as received, so a caller must parse them before doing any arithmetic.
 */
package com.galtenia.client;

import java.io.Serializable;

/**
 * One branch of a merchant as Branches/getList returns it.
 */
public class BranchContent implements Serializable {

	/**
	 * Fixed at 1, so stored objects stay readable while the fields remain compatible; an
	 * incompatible field change needs a new value.
	 */
	private static final long serialVersionUID = 1L;
	private String branchName;
	private String businessHours;
	private String city;
	/**
	 * Kept as text; no unit or number format is applied here.
	 */
	private String distance;
	private String lat;
	private String lng;
	/**
	 * Kept as text, so leading zeros and plus signs survive.
	 */
	private String phone;
	private String street;
	private String zip;

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}
}
