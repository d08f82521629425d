/*
 * Serializable bean for one tab. drawableResource holds an int resource id and is 0 until set.
 * isFavoritesTab compares url with Client's static FAVORITES_URL each time it is called.
 */
package com.galtenia.client;

import java.io.Serializable;

/**
 * One tab of the server's menu: its names, page URL, category and icon.
 */
public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String shortName;
	private String url;
	private String category;
	private int drawableResource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getDrawableResource() {
		return drawableResource;
	}

	public void setDrawableResource(int drawableResource) {
		this.drawableResource = drawableResource;
	}

	/**
	 * The favorites tab is the one whose page is Client.FAVORITES_URL.
	 */
	public boolean isFavoritesTab() {
		// Calling equals on the constant makes a null url give false rather than throw.
		// FAVORITES_URL is read on every call, so reassigning it, as the test helper Backend does,
		// changes which tab matches.
		return Client.FAVORITES_URL.equals(url);
	}
}
