/*
 * Robolectric tests of the overlay helpers, run on the inflated viewer layout. OverlayViewHelper
 * places icons for a page's point regions into the overlays layer, and tapping an icon fills in
 * and shows PopupLayoutMenu in the popups container. OverlayHelper turns single overlay details
 * into views on a layer positioned by an image rect. It opens link areas as WebViews in that same
 * layer and external links as VIEW intents. viewerLayout is shared with PopupZoomerMenuTest, so
 * both tests compute positions on the same 320 x 470 screen.
 */
package com.galtenia.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenia.activities.ProspectActivityTest;
import com.galtenia.views.OverlayHelper;
import com.galtenia.views.ProspectView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.myprospekt.androidWeb.lib.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OverlayViewHelper with PopupLayoutMenu, and OverlayHelper, as library calls. */
@RunWith(RobolectricTestRunner.class)
public class OverlayHelpersTest {

	/**
	 * Each page holds one POINT popup at the image centre, with a title, price and currency, plus
	 * one AREA detail with nothing else set. Only the point is expected to produce an icon.
	 */
	static OverlayDetails page(int number) {
		OverlayDetails page = new OverlayDetails();
		page.setPage(number);
		OverlayDetails.OverlayDetail point = page.createOverlayDetail();
		point.setRegionType(OverlayDetails.RegionType.POINT);
		point.setMainType(OverlayDetails.MainType.POPUP);
		point.setLeft(0.5);
		point.setTop(0.5);
		point.setTitle("Äpfel");
		point.setPrice(1.99);
		point.setCurrency("EUR");
		page.addOverlayDetail(point);
		OverlayDetails.OverlayDetail area = page.createOverlayDetail();
		area.setRegionType(OverlayDetails.RegionType.AREA);
		page.addOverlayDetail(area);
		return page;
	}

	/** The viewer's layout shown and laid out on a 320 x 470 screen, with the image loader ready. */
	static View viewerLayout(Activity activity) {
		// The popup menus are handed ImageLoader.getInstance(), so the loader is initialised
		// before they are built.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
		View zoomer = LayoutInflater.from(activity).inflate(R.layout.zoomer, null);
		activity.setContentView(zoomer);
		// The EXACTLY specs force a 320 x 470 size. Without this measure and layout pass the views
		// would have zero size, and the expected margins could not be computed.
		zoomer.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		zoomer.layout(0, 0, 320, 470);
		return zoomer;
	}

	@Test
	public void showOverlayForPagePlacesPointIconsThatOpenThePopup() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View zoomer = viewerLayout(activity);
		RelativeLayout overlays = (RelativeLayout) zoomer.findViewById(R.id.overlays_content);
		RelativeLayout popups = (RelativeLayout) zoomer.findViewById(R.id.popups_content);
		PopupLayoutMenu popup = new PopupLayoutMenu(activity, ImageLoader.getInstance(), popups,
				(WebView) zoomer.findViewById(R.id.overlay_webView));
		ArrayList<OverlayDetails> pages = new ArrayList<OverlayDetails>();
		pages.add(page(1));
		pages.add(page(2));
		OverlayViewHelper helper = new OverlayViewHelper(activity, overlays, popup, pages);

		ProspectView view = (ProspectView) zoomer.findViewById(R.id.zoomer);
		// Page 1 has a matching entry in pages, so exactly one icon, for its point, is added.
		helper.showOverlayForPage(1, view);
		assertEquals(1, overlays.getChildCount());
		ImageView icon = (ImageView) overlays.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		Rect image = view.getImageRect();
		// The image sits vertically centred in the view, and the icon is lifted 30 px above the
		// point. For example, a 470-high view with a 300-high image gives 85 + (150 - 30) = 205.
		assertEquals((view.getHeight() - image.height()) / 2 + (int) (0.5 * image.height() - 30), params.topMargin);

		icon.performClick();
		assertEquals(View.VISIBLE, popups.getVisibility());
		assertEquals("Äpfel", ((TextView) popups.findViewById(R.id.textViewTitle)).getText().toString());

		// Page 5 has no entry, and the layer ends up empty, so the earlier icon is removed rather
		// than left in place.
		helper.showOverlayForPage(5, view);
		assertEquals(0, overlays.getChildCount());
	}

	@Test
	public void overlayHelperAddsLinksThatOpenTheirPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layer = new RelativeLayout(activity);
		// The image rect starts at 10, 20 and is 300 wide by 400 high. The link's fractions are
		// scaled by these sizes.
		OverlayHelper helper = new OverlayHelper(layer, activity, new Rect(10, 20, 310, 420));
		OverlayDetails.OverlayDetail link = new OverlayDetails().createOverlayDetail();
		link.setMainType(OverlayDetails.MainType.LINK);
		link.setRegionType(OverlayDetails.RegionType.AREA);
		link.setWebUrl("http://m.flyers.example/product/502");
		link.setLeft(0.1);
		link.setTop(0.5);
		link.setWidth(0.5);
		link.setHeight(0.25);
		// Expected placement: left is 10 + 0.1 * 300 = 40, width is 0.5 * 300 = 150 and height is
		// 0.25 * 400 = 100. Top is 20 + 0.5 * 400 - 100 = 120, because the height is subtracted
		// from the scaled top.
		helper.addOverlay(link);
		OverlayDetails.OverlayDetail popup = new OverlayDetails().createOverlayDetail();
		popup.setMainType(OverlayDetails.MainType.POPUP);
		// A POPUP detail adds no view to this helper, so the count stays at 1.
		helper.addOverlay(popup);
		assertEquals(1, helper.getOverlaysCount());

		View area = layer.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) area.getLayoutParams();
		assertEquals(10 + 30, params.leftMargin);
		assertEquals(20 + 200 - 100, params.topMargin);
		assertEquals(150, params.width);
		assertEquals(100, params.height);
		// Tapping the area adds a WebView as the second child, and it loads the link's web URL.
		area.performClick();
		assertEquals(2, helper.getOverlaysCount());
		assertEquals("http://m.flyers.example/product/502", shadowOf((WebView) layer.getChildAt(1)).getLastLoadedUrl());
		// Removing by index and then removing all must leave the count at zero.
		helper.removeOverlayAt(1);
		helper.removeAllOverlays();
		assertEquals(0, helper.getOverlaysCount());

		// The EXTERNAL_LINK detail has no region or size set, yet it still adds one view. Tapping
		// that view starts a VIEW intent for its URL.
		OverlayDetails.OverlayDetail external = new OverlayDetails().createOverlayDetail();
		external.setMainType(OverlayDetails.MainType.EXTERNAL_LINK);
		external.setWebUrl("http://mobile.leaflets.example/shop/12");
		helper.addOverlay(external);
		assertEquals(1, helper.getOverlaysCount());
		layer.getChildAt(0).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://mobile.leaflets.example/shop/12", browser.getDataString());
	}
}
