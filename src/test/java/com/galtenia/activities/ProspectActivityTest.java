/*
 * Runs ProspectActivity, the leaflet viewer, under Robolectric against the fake server of the
 * Backend rule, which records every request URL so tests can assert on downloads and tracking
 * calls. open() starts the viewer on page 1 of a leaflet and blocks until its first pages are
 * shown. touch, tap and swipeLeft build gestures from single MotionEvents, then let the main
 * looper run its delayed work. Several steps call draw() before waiting on a request, because
 * requests for the visible page are awaited only after the page has been rendered. The tests go on
 * to cover paging, zooming, the thumbnail gallery, related leaflets after the last page, the
 * branches dialog and the overlay actions.
 */
package com.galtenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.SavePref;
import com.galtenia.adapters.BranchesAdapter;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.views.CustomGallery;
import com.galtenia.views.ProspectView;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProspectActivityTest {

	/**
	 * The rule sets up the fake backend for each test; Backend.server and backend.device() are
	 * read through it.
	 */
	@Rule
	public Backend backend = new Backend();

	/** Opens the viewer as a prospekt.php link does and waits for its first page. */
	/** The controller of the viewer that open() started last. */
	static ActivityController<ProspectActivity> viewer;

	/**
	 * The controller is kept in the static viewer field, so a test can drive the lifecycle after a
	 * click, as the first test does when it destroys the activity.
	 */
	static ProspectActivity open(long id) throws Exception {
		// Page files are written to external storage, and the first test checks one there, so
		// storage must report as mounted before the activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentDetail detail = new ContentDetail();
		// WLAN and mobile ask for the same qualities: 04 for pages and 02 for zoom. The requested
		// URLs therefore do not depend on the connection type, and the first test waits for /04/
		// and /02/ paths.
		detail.setWlanPageRes("04");
		detail.setMobilePageRes("04");
		detail.setWlanZoomRes("02");
		detail.setMobileZoomRes("02");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProspectActivity.class)
				.putExtra(ProspectActivity.EXTRA_PROSPECT_ID, Long.valueOf(id))
				.putExtra(ProspectActivity.EXTRA_PROSPECT_PAGE, Integer.valueOf(1))
				.putExtra(ProspectActivity.EXTRA_PROSPECT_DETAILS, detail);
		// setup() takes the activity through create, start and resume before the wait for the
		// first pages begins.
		viewer = Robolectric.buildActivity(ProspectActivity.class, intent).setup();
		final ProspectActivity activity = viewer.get();
		// the viewer turns black once its first pages are in place
		Backend.waitFor(() -> activity.findViewById(R.id.zoomer).getBackground() instanceof ColorDrawable);
		// The waitFor call above blocks until the zoomer background is a ColorDrawable, so callers
		// get an activity whose first pages are in place.
		return activity;
	}

	/**
	 * This renders the view into an off-screen bitmap of its own size. The view must already have
	 * a non-zero width and height, because Bitmap.createBitmap rejects zero sizes.
	 */
	static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * downTime equals eventTime, and the event is recycled after the synchronous dispatch, so it
	 * can't be reused afterwards.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * After down and up at one point, the main looper advances 400 ms so that delayed single-tap
	 * handling has run before the caller checks the result.
	 */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * This drags along the vertical middle from 90% of the width to 10%, moving in steps of about
	 * a tenth. With a width of 320 the finger goes down at x 288 and up at x 32. The 400 ms idle
	 * afterwards lets the page change settle.
	 */
	static void swipeLeft(View view) {
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y);
		for (float x = 0.8f; x >= 0.1f; x -= 0.1f)
			touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * x, y);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Draws the page, then taps the centre of one of page 1's overlays as its touch area lies. */
	static void tapOverlay(ProspectActivity activity, int index) {
		ProspectView zoomer = (ProspectView) activity.findViewById(R.id.zoomer);
		draw(zoomer);
		// get(0) is the overlay list of page 1, and the centre of the touch area is taken in the
		// zoomer's coordinates as they stand after draw.
		Rect area = zoomer.getProspekt().getOverlays_pages().get(0).getDetails().get(index).getTouchArea();
		tap(zoomer, area.centerX(), area.centerY());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void viewerShowsPagesDownloadsThemAndSwipesToTheNext() throws Exception {
		// Leaflet 112241 has four pages on the fake server, which is why the paging label later
		// reads 2/4.
		final ProspectActivity activity = open(112241);
		final ProspectView zoomer = (ProspectView) activity.findViewById(R.id.zoomer);
		assertEquals("Gültig bis 20.12.2026", text(activity, R.id.paging_date));
		// The cached file of page 1 is named id_page_quality, here 112241_001_04.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LeafletApp/Prospekts/112241_001_04").exists());
		// Page 2 has already been fetched at page quality 04, so the next page is requested before
		// any swipe.
		assertTrue(Backend.server.requests().contains("mobile.leaflets.example/Data/12/112241/04/002.jpeg"));
		draw(zoomer);
		// The request to service/T/a1 for page 1 is awaited only after the page has been drawn.
		Backend.waitFor(() -> !Backend.server.requests("mobile.leaflets.example/service/T/a1?contentId=112241&pageNumber=1").isEmpty());

		// a double tap zooms in and loads the page in the next quality
		touch(zoomer, MotionEvent.ACTION_DOWN, 150, 200);
		touch(zoomer, MotionEvent.ACTION_UP, 150, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(zoomer, MotionEvent.ACTION_DOWN, 150, 200);
		touch(zoomer, MotionEvent.ACTION_UP, 150, 200);
		Backend.waitFor(() -> zoomer.getMode() == ProspectView.Mode.Zooming);
		// the zoomed page is drawn as the screen refreshes; its size asks for the next quality
		Backend.waitFor(() -> {
			draw(zoomer);
			return Backend.server.requests().contains("mobile.leaflets.example/Data/12/112241/02/001.jpeg");
		});
		// The minimize button appears in zoom mode, and clicking it returns the zoomer to Listing
		// mode.
		Backend.waitFor(() -> activity.findViewById(R.id.minimize_buttons).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.minimize_buttons).performClick();
		Backend.waitFor(() -> zoomer.getMode() == ProspectView.Mode.Listing);

		// A leftward swipe moves to page 2, and the test waits for the paging label before going
		// on.
		swipeLeft(zoomer);
		Backend.waitFor(() -> "2/4".equals(text(activity, R.id.paging)));
		// The service/T/a2 request for page 2 is again awaited only after drawing. The expected
		// query ends with "&".
		Backend.waitFor(() -> {
			draw(zoomer);
			return !Backend.server.requests("mobile.leaflets.example/service/T/a2?contentId=112241&pageNumber=2&").isEmpty();
		});

		// The close button only finishes the activity. The destroy step that follows lets the
		// teardown run, and only after it does the service/T/a3 request for page 2 appear.
		activity.findViewById(R.id.close_buttons).performClick();
		assertTrue(activity.isFinishing());
		viewer.pause().stop().destroy();
		Backend.waitFor(() -> !Backend.server.requests("mobile.leaflets.example/service/T/a3?contentId=112241&pageNumber=2&").isEmpty());
	}

	@Test
	public void galleryPicksAPageAndCountsItsViews() throws Exception {
		// Leaflet 112241 has four pages, hence a gallery count of 4.
		final ProspectActivity activity = open(112241);
		// This sets gal_stat, the pref that parseMenu fills from the gallery's trackingEnabled
		// value, to 1.
		new SavePref(activity).setInt("gal_stat", 1);
		final CustomGallery gallery = (CustomGallery) activity.findViewById(R.id.mainGallery);
		// Clicking the gallery icon makes the thumbnail gallery visible.
		activity.findViewById(R.id.imageView_gallery).performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(4, gallery.getCount());

		// the gallery widget reports a fling that came to rest on the third page
		gallery.getOnItemSelectedListener().onItemSelected(gallery, null, 2, 2);
		// Selection position 2 is 0-based, so the tracking request carries pageNumber=3.
		Backend.waitFor(() -> !Backend.server.requests("mobile.leaflets.example/service/T/a2?contentId=112241&pageNumber=3").isEmpty());

		// A click on position 3 opens page 4 and hides the gallery again.
		gallery.performItemClick(null, 3, 3);
		Backend.waitFor(() -> "4/4".equals(text(activity, R.id.paging)));
		assertEquals(View.INVISIBLE, gallery.getVisibility());
	}

	@Test
	public void relatedLeafletsFollowTheLastPageAndReopenTheViewer() throws Exception {
		// Leaflet 112242 has two pages, so the second swipe goes past the last page and shows the
		// related leaflets.
		final ProspectActivity activity = open(112242);
		final ProspectView zoomer = (ProspectView) activity.findViewById(R.id.zoomer);
		draw(zoomer);
		swipeLeft(zoomer);
		Backend.waitFor(() -> "2/2".equals(text(activity, R.id.paging)));
		swipeLeft(zoomer);
		Backend.waitFor(() -> activity.findViewById(R.id.related_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.related_layout).getVisibility());

		ListView related = (ListView) activity.findViewById(R.id.related_listView);
		// merchant 12's other leaflet (112241) under the first header, then the recommended ones
		assertEquals(112241L, related.getAdapter().getItemId(1));
		assertEquals(113001L, related.getAdapter().getItemId(4));
		// Clicking a related row finishes this viewer and starts a new ProspectActivity with the
		// clicked row's id as EXTRA_PROSPECT_ID.
		related.performItemClick(null, 1, 112241L);
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(112241L, next.getLongExtra(ProspectActivity.EXTRA_PROSPECT_ID, 0));
	}

	@Test
	public void aMerchantWithNoOtherLeafletGetsTheRecommendedOnesAfterTheLastPage() throws Exception {
		// Leaflet 113001 has three pages. The loop waits for each paging label before the next
		// swipe, so the swipes don't overlap.
		final ProspectActivity activity = open(113001);
		final ProspectView zoomer = (ProspectView) activity.findViewById(R.id.zoomer);
		draw(zoomer);
		for (int page = 2; page <= 3; page++) {
			swipeLeft(zoomer);
			final String paging = page + "/3";
			Backend.waitFor(() -> paging.equals(text(activity, R.id.paging)));
		}
		swipeLeft(zoomer);
		Backend.waitFor(() -> activity.findViewById(R.id.related_layout).getVisibility() == View.VISIBLE);

		ListView related = (ListView) activity.findViewById(R.id.related_listView);
		// one header, then the recommended leaflets
		assertEquals(3, related.getAdapter().getCount());
		assertEquals(-1L, related.getAdapter().getItemId(0));
		assertEquals(112242L, related.getAdapter().getItemId(1));
		// This clicks the header row with id -1. The test asserts nothing after the click, so it
		// only requires that the click throws nothing.
		related.performItemClick(null, 0, -1L);
	}

	@Test
	public void branchesDialogListsTheMerchantsBranchesWithMapAndPhone() throws Exception {
		final ProspectActivity activity = open(112241);
		activity.findViewById(R.id.imageView_branches).performClick();
		// The branches icon opens an AlertDialog whose list has one row per branch of the
		// merchant, two here.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.branches_listView);
		BranchesAdapter adapter = (BranchesAdapter) list.getAdapter();
		assertEquals(2, adapter.getCount());

		// A null convertView makes the adapter build a fresh row, so the button listeners belong
		// to that branch.
		View first = adapter.getView(0, null, list);
		assertEquals("Frischmarkt Mitte", ((TextView) first.findViewById(R.id.textView_branchName)).getText().toString());
		first.findViewById(R.id.map_button).performClick();
		// The map intent is a geo URI with the branch's latitude and longitude and its name in
		// parentheses as the label.
		assertEquals("geo:0,0?q=52.5219,13.4132 (Frischmarkt Mitte)", shadowOf(activity).getNextStartedActivity().getDataString());
		first.findViewById(R.id.phone_button).performClick();
		assertEquals("tel:030 1234567", shadowOf(activity).getNextStartedActivity().getDataString());

		// The second branch has no usable location or phone number, so both buttons show an error
		// toast instead of starting an activity.
		View second = adapter.getView(1, null, list);
		second.findViewById(R.id.map_button).performClick();
		assertEquals(activity.getString(R.string.error_location), ShadowToast.getTextOfLatestToast());
		second.findViewById(R.id.phone_button).performClick();
		assertEquals(activity.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void overlayPopupShowsTheProductAndAddsItToTheCart() throws Exception {
		final ProspectActivity activity = open(112241);
		// Overlay 0 on page 1 is the product popup for product 501.
		tapOverlay(activity, 0);
		View popup = activity.findViewById(R.id.popups_content);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("Äpfel", ((TextView) popup.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("1.99 EUR", ((TextView) popup.findViewById(R.id.textViewPrice)).getText().toString());

		// button3 adds the product to the cart. The activity sets a result of RESULT_OK with the
		// extra result=1, and the server's cart for this device then holds 501.
		popup.findViewById(R.id.button3).performClick();
		Backend.waitFor(() -> shadowOf(activity).getResultIntent() != null);
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("result", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(List.of(501), Backend.server.cart(backend.device()));

		// button2 opens the description dialog and hides the popup.
		popup.findViewById(R.id.button2).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Frische Äpfel aus der Region, 1 kg", ((TextView) info.findViewById(R.id.textViewDescription)).getText().toString());
		assertEquals(View.INVISIBLE, popup.getVisibility());

		// button4 shares the product. The started intent wraps the share intent in EXTRA_INTENT,
		// and its text holds the short link the shortener service returned for the product URL.
		info.findViewById(R.id.button4).performClick();
		Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Das habe ich bei ShopFinder gefunden: http://mobile.leaflets.example/s/0", share.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(Backend.server.requests("mobile.leaflets.example/service/URLShortener/shorten?url=http%3A%2F%2Fmobile.leaflets.example%2Fproduct%2F501").isEmpty());

		// button1 loads the product page in the overlay WebView.
		popup.findViewById(R.id.button1).performClick();
		WebView overlayWeb = (WebView) activity.findViewById(R.id.overlay_webView);
		assertEquals("http://mobile.leaflets.example/product/501", shadowOf(overlayWeb).getLastLoadedUrl());
	}

	@Test
	public void linkOverlaysOpenInTheOverlayWebViewOrTheBrowser() throws Exception {
		final ProspectActivity activity = open(112241);
		// Overlay 1 links to a page on the leaflet host. It loads in the overlay WebView and gets
		// a JavaScript interface named "android".
		tapOverlay(activity, 1);
		WebView overlayWeb = (WebView) activity.findViewById(R.id.overlay_webView);
		assertEquals("http://mobile.leaflets.example/product/502", shadowOf(overlayWeb).getLastLoadedUrl());
		assertNotNull(shadowOf(overlayWeb).getJavascriptInterface("android"));
		// Robolectric does not load pages, so the client's onPageFinished is called by hand, and
		// only then does the WebView become visible.
		shadowOf(overlayWeb).getWebViewClient().onPageFinished(overlayWeb, "http://mobile.leaflets.example/product/502");
		assertEquals(View.VISIBLE, overlayWeb.getVisibility());
		// While the overlay page is shown, the close button hides the WebView (GONE) instead of
		// finishing the activity.
		activity.findViewById(R.id.close_buttons).performClick();
		assertEquals(View.GONE, overlayWeb.getVisibility());
		assertFalse(activity.isFinishing());

	}

	@Test
	public void aLinkOverlayToAnOutsidePageGetsNoBridge() throws Exception {
		// The fake data is changed before open(), so overlay 1 of page "1" points to another host.
		// That page is loaded without the "android" interface.
		Backend.server.data().getJSONArray("leaflets").getJSONObject(0).getJSONObject("overlays").getJSONArray("1").getJSONObject(1)
				.put("url", "http://www.example.org/angebot");
		final ProspectActivity activity = open(112241);
		tapOverlay(activity, 1);
		WebView overlayWeb = (WebView) activity.findViewById(R.id.overlay_webView);
		assertEquals("http://www.example.org/angebot", shadowOf(overlayWeb).getLastLoadedUrl());
		assertNull(shadowOf(overlayWeb).getJavascriptInterface("android"));
	}

	@Test
	public void externalLinkOverlayOpensTheBrowser() throws Exception {
		final ProspectActivity activity = open(112241);
		// Overlay 2 is an external link, so it starts an ACTION_VIEW intent for the browser
		// instead of using the WebView.
		tapOverlay(activity, 2);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://mobile.leaflets.example/shop/12", browser.getDataString());
	}
}
