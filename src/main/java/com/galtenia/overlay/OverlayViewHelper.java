/*
 * Places a clickable plus icon on the overlay layer for each point overlay of the shown page. Each
 * icon is positioned against the image rectangle as it is displayed inside the zoom view. Area
 * overlays are only logged. A click passes the overlay and its icon to the popup menu.
 */
package com.galtenia.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtenia.util.Log;
import com.galtenia.views.ProspectView;

import de.myprospekt.androidWeb.lib.R;

import java.util.ArrayList;

public class OverlayViewHelper {
	private Context context;
	private RelativeLayout mContentOverlays;
	private PopupLayoutMenu popupLayout;
	private ArrayList<OverlayDetails> overlays_pages;
	public static final String T="OverlayViewHelper";

	public OverlayViewHelper(Context context, RelativeLayout mContentOverlays,
			PopupLayoutMenu popupLayout,
			ArrayList<OverlayDetails> overlays_pages) {
		this.context = context;
		this.mContentOverlays = mContentOverlays;
		this.popupLayout = popupLayout;
		this.overlays_pages = overlays_pages;

	}

	public void showOverlayForPage(int pageNumber, ProspectView zoomerView) {
		Log.e(T, "::showOverlayForPage:"+pageNumber+" from "+(overlays_pages != null ? overlays_pages.size() : 0));
		// Clears the icons of the previously shown page, so each call shows only one page's
		// overlays.
		mContentOverlays.removeAllViews();
		ArrayList<OverlayDetails.OverlayDetail> overlays_current_page = new ArrayList<OverlayDetails.OverlayDetail>();
		Rect imageRect = zoomerView.getImageRect();
		
		if (overlays_pages != null && !overlays_pages.isEmpty()) {
			for (int i = 0; i < overlays_pages.size(); i++) {
				OverlayDetails details = overlays_pages.get(i);
				// Overlay pages are numbered from 1 and pageNumber from 0. If several entries
				// match, the last one wins.
				if (details.getPage() == pageNumber+1){
					Log.e(T, "::showOverlayForPage:found current page "+pageNumber);
					overlays_current_page = details.getDetails();
				}
					
			}
		}

		for (int i = 0; i < overlays_current_page.size(); i++) {
			OverlayDetails.OverlayDetail overlay_element = overlays_current_page.get(i);
			if (overlay_element.getRegionType() == OverlayDetails.RegionType.AREA){
				showAreaOverlay();
			}else{
				showPointOverlay(zoomerView, imageRect, overlay_element);
			}
		}
	}

	private void showPointOverlay(ProspectView zoomerView, Rect imageRect,
			final OverlayDetails.OverlayDetail overlay_element) {
		Log.e(T, "::showPointOverlay:left "+overlay_element.getLeft()+";top "+overlay_element.getTop());
		ImageView plusImage = new ImageView(context);
		plusImage.setImageResource(R.drawable.plus_icon);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				60, 60);
		plusImage.setLayoutParams(params);
		// The image is centred in the view, so half the leftover space is the offset of its edge.
		// For example, a view 1000 high with an image 800 high gives 100.
		int blackHeight = (zoomerView.getHeight() - imageRect.height()) / 2;
		int blackWeight = (zoomerView.getWidth() - imageRect.width()) / 2;
		// 30 == half of the 60px plus image, centres it on the point
		final int procentTop = (int) (overlay_element.getTop()
				* imageRect.height() - 30);
		final int procentLeft = (int) (overlay_element.getLeft()
				* imageRect.width() - 30);

		params.topMargin = blackHeight + procentTop;
		params.leftMargin = blackWeight + procentLeft;
		mContentOverlays.addView(plusImage, params);
		plusImage.setOnClickListener(getPointClickListener(overlay_element, plusImage));

		mContentOverlays.invalidate();
	}
	private void showAreaOverlay(){
		Log.e(T ,"::showAreaOverlay:");
	}

	private View.OnClickListener getPointClickListener(final OverlayDetails.OverlayDetail overlay_element,
			final ImageView plusImage) {
		View.OnClickListener pointClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is passed along with the overlay so the popup knows which point was
				// tapped.
				popupLayout.show(overlay_element, plusImage);
			}
		};
		return pointClickListener;
	}

}
