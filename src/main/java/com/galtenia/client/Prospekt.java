/*
 * Serializable holder for one prospect: its images, per-page overlay details, gallery image
 * quality, and merchant and content identifiers, all stored and returned by plain accessors
 * without any checks or copies.
 */
package com.galtenia.client;

import com.galtenia.overlay.OverlayDetails;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class Prospekt.
 */
public class Prospekt implements Serializable{

	/**
	 * Kept at 1; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored by reference; getImages returns null until it is set, unlike
	 * ProspektImage.getQualities.
	 */
	private ArrayList<ProspektImage> images;
	
	private long merchantId;
	
	private int showOnLoad;
	
	/**
	 * Kept as a string; nothing in this class parses it.
	 */
	private String validTo;
	
	private ArrayList<OverlayDetails> overlays_pages;
	
	private ProspektImageQuality galleryImageQuality;
	
	private long contentId;
	
	private long merchantCategoryId;
	
	private String merchantName;

	public ArrayList<ProspektImage> getImages() {
		return images;
	}

	public void setImages(ArrayList<ProspektImage> images) {
		this.images = images;
	}

	public long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(long merchantId) {
		this.merchantId = merchantId;
	}

	public int getShowOnLoad() {
		return showOnLoad;
	}

	public void setShowOnLoad(int showOnLoad) {
		this.showOnLoad = showOnLoad;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	public ArrayList<OverlayDetails> getOverlays_pages() {
		return overlays_pages;
	}

	public void setOverlays_pages(ArrayList<OverlayDetails> overlays_pages) {
		this.overlays_pages = overlays_pages;
	}

	public ProspektImageQuality getGalleryImageQuality() {
		return galleryImageQuality;
	}

	public void setGalleryImageQuality(ProspektImageQuality galleryImageQuality) {
		this.galleryImageQuality = galleryImageQuality;
	}

	public long getContentId() {
		return contentId;
	}

	public void setContentId(long contentId) {
		this.contentId = contentId;
	}

	public long getMerchantCategoryId() {
		return merchantCategoryId;
	}

	public void setMerchantCategoryId(long merchantCategoryId) {
		this.merchantCategoryId = merchantCategoryId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	/**
	 * Static accessor for the serialization version constant.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	
}
