/*
 * Serializable record for one image: an id, its list of quality variants, an absolute URL and a
 * merchant id, with toString built by ToStringBuilder.
 */
package com.galtenia.client;

import com.galtenia.util.ToStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class ProspektImage.
 */
public class ProspektImage implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String id;
	
	private ArrayList<ProspektImageQuality> qualities;
	
	private String abs_url;
	
	private String Merchantid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Creates an empty list on first access, so callers can add qualities without a null check;
	 * the stored list itself is returned.
	 */
	public ArrayList<ProspektImageQuality> getQualities() {
		if(this.qualities == null)
			this.qualities = new ArrayList<ProspektImageQuality>();
		return qualities;
	}

	public void setQualities(ArrayList<ProspektImageQuality> qualities) {
		this.qualities = qualities;
	}

	/**
	 * Reads the abs_url field, which setAbsoluteUrl writes.
	 */
	public String getAbsoluteUrl() {
		return abs_url;
	}

	public void setAbsoluteUrl(String url) {
		this.abs_url = url;
	}

	public String getMerchantId() {
		return Merchantid;
	}

	public void setMerchantId(String merchantid) {
		this.Merchantid = merchantid;
	}

	public String toString() {
		return ToStringBuilder.build(this);
	}
}
