/*
 * One Robolectric test of where PopupZoomerMenu.show places the popups container relative to a
 * tapped region, on the 320 x 470 viewer built by OverlayHelpersTest.viewerLayout. Three
 * placements are checked: beside the region with an arrow pointing at it, clamped to the top of
 * the screen, or centred with no arrow. Closing the popup then hides it. Every position is read
 * from the container's RelativeLayout params after a show call.
 */
package com.galtenia.overlay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.myprospekt.androidWeb.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where the product popup is placed beside the tapped region (screen 320 x 470). */
@RunWith(RobolectricTestRunner.class)
public class PopupZoomerMenuTest {

	@Test
	public void popupOpensBesideTheRegionOrCentredWhenThereIsNoRoom() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View zoomer = OverlayHelpersTest.viewerLayout(activity);
		RelativeLayout popups = (RelativeLayout) zoomer.findViewById(R.id.popups_content);
		View body = popups.findViewById(R.id.popupMainLayout);
		View arrowLeft = popups.findViewById(R.id.imageView_arrowLeft);
		View arrowRight = popups.findViewById(R.id.imageView_arrowRight);
		PopupZoomerMenu menu = new PopupZoomerMenu(activity, ImageLoader.getInstance(), popups, (WebView) zoomer.findViewById(R.id.overlay_webView));
		OverlayDetails.OverlayDetail item = new OverlayDetails().createOverlayDetail();
		item.setTitle("Äpfel");

		// a region in the right half: the popup ends at its left edge and its right arrow points at it
		menu.show(item, new Rect(250, 200, 290, 240));
		// The popup's size depends on the inflated content, so it is read back after show, and the
		// expected margins are computed from it.
		int width = menu.getPopupWidth();
		int height = menu.getPopupHeight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popups.getLayoutParams();
		// The region's left of 250 lies in the right half (beyond 160), so the popup ends at x =
		// 250 and is centred on the region's top of 200. The container width also includes the
		// arrow's width.
		assertEquals(250 - width, params.leftMargin);
		assertEquals(200 - height / 2, params.topMargin);
		assertEquals(width + arrowLeft.getWidth(), params.width);
		assertEquals(View.VISIBLE, arrowRight.getVisibility());
		assertEquals(View.INVISIBLE, arrowLeft.getVisibility());
		assertEquals(View.VISIBLE, popups.getVisibility());

		// near the top the popup is clamped to the screen; in the left half it starts at the right edge
		menu.show(item, new Rect(20, 0, 60, 20));
		params = (RelativeLayout.LayoutParams) popups.getLayoutParams();
		assertEquals(60, params.leftMargin);
		assertEquals(0, params.topMargin);
		assertEquals(View.VISIBLE, arrowLeft.getVisibility());

		// a region too wide for a popup beside it: centred, no arrow
		menu.show(item, new Rect(0, 200, 320, 240));
		params = (RelativeLayout.LayoutParams) popups.getLayoutParams();
		assertEquals((320 - body.getWidth()) / 2, params.leftMargin);
		assertEquals(View.INVISIBLE, arrowLeft.getVisibility());
		assertEquals(View.INVISIBLE, arrowRight.getVisibility());

		// Close leaves the container INVISIBLE, not GONE.
		popups.findViewById(R.id.imageView_close).performClick();
		assertEquals(View.INVISIBLE, popups.getVisibility());
	}
}
