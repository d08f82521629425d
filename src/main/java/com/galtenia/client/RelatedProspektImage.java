/*
 * Adds a merchant name, a page count, a title, validity dates and a URL to what ProspektImage
 * carries. The dates stay as the strings received, and pages is 0 until set.
 */
package com.galtenia.client;

/**
 * A related prospect as getContents lists it, with the URL of its first page image.
 */
public class RelatedProspektImage extends ProspektImage {

	private static final long serialVersionUID = 1L;
	private String merchantName;
	private int pages;
	private String title;
	private String validFrom;
	private String validTo;
	/**
	 * Declared in this class, so getUrl returns this class's own field, independent of any state
	 * ProspektImage keeps.
	 */
	private String url;

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
