/*
 * Serializable bean for one image size of a prospect. toString hands the object to
 * ToStringBuilder, which lists every instance field by reflection, so a new field appears in log
 * output with no change here.
 */
package com.galtenia.client;

import com.galtenia.util.ToStringBuilder;

import java.io.Serializable;

/**
 * One image dimension of a prospect page: its quality key, size and URL.
 */
public class ProspektImageQuality implements Serializable {

	private static final long serialVersionUID = 1L;
	private String quality;
	private int width;
	private int height;
	private String url;
	private int numberOfPages;

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getnumberOfPages() {
		return numberOfPages;
	}

	public void setnumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	/**
	 * Example: width 800 and height 600 appear as "width=800" and "height=600", and any null field
	 * prints as "null".
	 */
	public String toString() {
		return ToStringBuilder.build(this);
	}
}
