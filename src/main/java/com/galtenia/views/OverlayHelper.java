/*
 * Places clickable image overlays on top of a frame rectangle inside a RelativeLayout, turning
 * fractional overlay coordinates into pixel margins and sizes relative to that frame. The
 * constructor reads the display metrics first and derives padding from them, so metrics must be
 * set before calcPadding runs. addOverlay picks a builder by main type. Link overlays become
 * ImageViews whose click either sends a browser intent or adds a WebView to the same layout. The
 * layout's child list is the only record of what was added, and the count and remove methods read
 * and change it directly.
 */
package com.galtenia.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtenia.overlay.OverlayDetails.MainType;
import com.galtenia.overlay.OverlayDetails.OverlayDetail;
import com.galtenia.overlay.OverlayDetails.RegionType;
import com.galtenia.util.Log;

import de.myprospekt.androidWeb.lib.R;

public class OverlayHelper {

	private Context context;
	private RelativeLayout mainOverlay;
	/**
	 * Pixel rectangle that all fractional positions and sizes are scaled against; its left and top
	 * also offset every margin.
	 */
	private Rect frame;

	/**
	 * Half the horizontal room left when the frame is narrower than the display, never below 0; a
	 * 1080-wide display and a 900-wide frame give 90.
	 */
	private int padding_width;

	private int padding_height;

	private String T= "OverlayHelper";
	private DisplayMetrics metrics;

	
	public OverlayHelper (RelativeLayout mainOverlay, Context context, Rect frame) {
		this.mainOverlay = mainOverlay;
		this.context = context;
		this.frame = frame;
		
		// getDisplay must come first, because calcPadding reads metrics, which stays null until
		// then.
		getDisplay();
		calcPadding();
	}
	

	private void reverse(int width, int height) {
	}

	/**
	 * Types other than LINK, EXTERNAL_LINK and POPUP add nothing, and a type matches at most one
	 * of the two checks.
	 */
	public void addOverlay(OverlayDetail overlay) {
		if (overlay.getMainType() == MainType.LINK || overlay.getMainType() == MainType.EXTERNAL_LINK)
			addLink(overlay);
		if (overlay.getMainType() == MainType.POPUP)
			addPopup(overlay);
	}


	/**
	 * Counts every child of the layout, so WebViews opened by link clicks are counted alongside
	 * the overlay images.
	 */
	public int getOverlaysCount() {
		return mainOverlay.getChildCount();
	}


	public void removeAllOverlays() {
		mainOverlay.removeAllViews();
	}
	
	
	public void removeOverlayAt(int index) {
		mainOverlay.removeViewAt(index);		
	}
	
	private void addPopup(OverlayDetail overlay) {
	}


	/**
	 * Builds one ImageView per link overlay from fractional coordinates; left 0.25 on an
	 * 800px-wide frame whose left edge is at 40 gives a left margin of 40 + 200 = 240.
	 */
	private void addLink(final OverlayDetail overlay) {
		
		final double left = overlay.getLeft();
		final double top = overlay.getTop();
		final String url = overlay.getUrl();
		final boolean isExtUrl = (overlay.getMainType() == MainType.EXTERNAL_LINK) ? true : false;
		
		ImageView image = new ImageView(context);
		image.setClickable(true);
		  
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Only the top-left corner is anchored through margins, so right and bottom stay 0.
		layoutParams.setMargins(frame.left + calcHorizontal(left), 
				frame.top + calcVertical(top), 0, 0);
		if (isExtUrl) {
			Log.e("T", "ext_url " + url);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("T", "Ext_url Click");
					// The URL is captured when the link is built, not read again at click time,
					// and any activity that handles ACTION_VIEW for it is started.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(browserIntent);
				}
			});
		}
		else {
			// Internal links replace the margins set above and sit 100 pixels higher than external
			// ones at the same fractions.
			layoutParams.setMargins(frame.left + calcHorizontal(left), 
					frame.top + calcVertical(top) - 100, 0, 0);
			Log.e("T", "url " + url);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("T", "url Click");
					// Each click creates a new WebView and appends it to the overlay layout, so
					// repeated clicks stack several views and raise getOverlaysCount.
					WebView mWebView = new WebView(context);
			        // Enable JavaScript in the WebView
			        mWebView.getSettings().setJavaScriptEnabled(true);
			        // Make sure the links don't open in the browser but the WebView
			        mWebView.setWebViewClient(new WebViewClient() {
			            @Override
			            public void onReceivedError(WebView view, int errorCode,
			                    String description, String failingUrl) {
			                Log.e("T", "url onReceivedError " + description);
			            }
			        });
			        mWebView.loadUrl(url);
			        mainOverlay.addView(mWebView);
				}
			});
		}
		// The params must be attached before the AREA branch, which edits them through
		// image.getLayoutParams().
		image.setLayoutParams(layoutParams);
		// AREA overlays get a width and height scaled from the frame and a border drawable; any
		// other region type keeps WRAP_CONTENT with the plus icon as its background.
		if (overlay.getRegionType() == RegionType.AREA) {
			double width = overlay.getWidth();
			double height = overlay.getHeight();
			image.getLayoutParams().width = calcWidth(width);
			image.getLayoutParams().height = calcHeight(height);
			image.setBackgroundResource(R.drawable.white_border);
		}
		else {
			image.setBackgroundResource(R.drawable.plus_icon);
		}
		mainOverlay.addView(image);
	}
	
	
	/**
	 * Halves each axis' surplus of display over frame, which would centre the frame; a frame
	 * larger than the display gives a negative value, which is clamped to 0.
	 */
	private void calcPadding() {
		padding_width = (metrics.widthPixels - frame.width()) / 2;
		if (padding_width < 0) {
			padding_width = 0;
		}
		padding_height = (metrics.heightPixels - frame.height()) / 2;
		if (padding_height < 0) {
			padding_height = 0;
		}		
	}
	
	private void getDisplay() {
		metrics = new DisplayMetrics();
		metrics = context.getResources().getDisplayMetrics();
		Log.e(T, "OverlayHelper getDisplay; width= " + metrics.widthPixels + "; height=" + metrics.heightPixels);
	}
	

	/**
	 * All four calc methods multiply a fraction by a frame dimension and truncate with the int
	 * cast, so 0.333 × 600 = 199.8 becomes 199.
	 */
	private int calcHorizontal(double left) {
		return (int) (frame.width() * left);
	}
	
	private int calcVertical(double top) {
		return (int) (frame.height() * top);
	}
	
	private int calcWidth(double width) {
		return (int) (frame.width() * width);
	}
	
	private int calcHeight(double height) {
		return (int) (frame.height() * height);
	}
}
