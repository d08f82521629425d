/*
 * Adds no behavior to Gallery; with only the two-argument constructor, it can be inflated from
 * layout XML, which supplies attrs.
 */
package com.galtenia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The thumbnail strip of R.layout.zoomer.
 */
public class CustomGallery extends Gallery {

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
