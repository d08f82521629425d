/*
 * Serializable pair of related-prospect image lists, top and bottom, each created empty on first
 * access, plus a fixed count value and a ToStringBuilder-based toString.
 */
package com.galtenia.client;

import com.galtenia.util.ToStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class RelatedContent.
 */
public class RelatedContent implements Serializable{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	private ArrayList<RelatedProspektImage> top_rProspekts;
	
	private ArrayList<RelatedProspektImage> bottom_rProspekts;

	/**
	 * Initialised to 2 and never changed in this class; getCount reports this value, not the size
	 * of either list.
	 */
	private int count = 2;
	
	/**
	 * Gets the  top related prospects.
	 *
	 * @return the  top related prospects
	 */
	public ArrayList<RelatedProspektImage>  getTop_rProspekts() {
		// Because the list is created lazily, the getter never returns null, even after
		// setTop_rProspekts(null).
		if(top_rProspekts==null)
			top_rProspekts = new ArrayList<RelatedProspektImage>();
		return top_rProspekts;
	}

	/**
	 * Sets the top_r prospekt.
	 *
	 * @param related_prospekts the new top_r prospekt
	 */
	public void setTop_rProspekts(ArrayList<RelatedProspektImage> related_prospekts) {
		this.top_rProspekts = related_prospekts;
	}
	
	
	/**
	 * Gets the bottom related prospects.
	 *
	 * @return the bottom related prospects
	 */
	public ArrayList<RelatedProspektImage> getBottom_rProspekts() {
		
		// Same lazy creation as the top list, so this getter also never returns null.
		if(bottom_rProspekts==null)
			bottom_rProspekts = new ArrayList<RelatedProspektImage>();
		return bottom_rProspekts;
	}

	/**
	 * Sets the bottom_r prospekt.
	 *
	 * @param related_prospekts the new bottom_r prospekt
	 */
	public void setBottom_rProspekts(ArrayList<RelatedProspektImage> related_prospekts) {
		this.bottom_rProspekts = related_prospekts;
	}


	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	
	
	/**
	 * Debug text that ToStringBuilder builds from this object.
	 */
	public String toString() {
		return ToStringBuilder.build(this);
	}	
}
