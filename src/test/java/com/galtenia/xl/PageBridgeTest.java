/*
 * Robolectric tests that call the page bridges the way a page's script does, through
 * Backend.script on the start tab's web view, and check the activity's response. Each test starts
 * the app with auto-locating off via startApp. page() idles the main looper after every call, so
 * queued main-thread work has run before the assertions. Results come back as the bridge returns
 * them: getCurrentLatLng gives a bracketed string and isAutoLocation gives a Boolean.
 */
package com.galtenia.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.client.Client;

import de.melteNia.androidWeb.R;

import org.apache.http.cookie.Cookie;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page bridges as a page's script calls them: "android" (Face) and "DetailsPopup". */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Both fields are set by startApp, which every test calls first.
	 */
	MainActivity activity;
	WebView master;

	void startApp() throws Exception {
		MainActivityTest.preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		activity = MainActivityTest.start().get();
		master = (WebView) activity.findViewById(R.id.webViewLeft);
	}

	Object page(String method, Object... args) throws Exception {
		Object result = Backend.script(master, "android", method, args);
		// Without this idle, UI changes made on the main thread would not yet be visible to the
		// next assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void bridgeShowsCountsToastsAndOpensOtherScreens() throws Exception {
		startApp();
		page("setCartCount", "7");
		TextView badge = (TextView) ((ViewGroup) activity.findViewById(R.id.btn_cart).getParent()).getChildAt(1);
		assertEquals("7", badge.getText().toString());
		// The cart count is accepted both as the string "7" and as the number 12, and both show as
		// plain text on the badge.
		page("setCartCount", 12);
		assertEquals("12", badge.getText().toString());

		page("showToast", "Gespeichert");
		assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());

		page("openBrowser", "http://m.flyers.example/shop/12");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.flyers.example/shop/12", browser.getDataString());

		page("openPopupActivity", "http://m.flyers.example/android_xl/more");
		Intent popupActivity = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPopupActivity.class.getName(), popupActivity.getComponent().getClassName());
		assertEquals("http://m.flyers.example/android_xl/more", popupActivity.getStringExtra("EXTRA_URL"));

		page("shareText", "Tolles Angebot");
		// shareText and shareHtml each start a chooser. The share intent sits in its EXTRA_INTENT,
		// and the HTML text comes back without its tags.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Tolles Angebot", share.getStringExtra(Intent.EXTRA_TEXT));

		page("shareHtml", "<b>Angebot</b>");
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", share.getType());
		assertEquals("Angebot", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		page("rateDialog", "Bewerten?", "Ja", "Später", "market://details?id=x");
		// Clicking the rate dialog's negative button must open the link given as the fourth
		// argument.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		page("okDialog", "Fertig", "OK");
		assertEquals("Fertig", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bridgeKeepsLocationSettingsCookiesAndTheSignIn() throws Exception {
		startApp();
		page("UpdateCoordinates", 53.5, 10.0);
		// Coordinates passed to UpdateCoordinates must come back as "[53.5,10.0]".
		assertEquals("[53.5,10.0]", page("getCurrentLatLng"));
		page("setAutoLocation", false);
		assertEquals(Boolean.FALSE, page("isAutoLocation"));
		page("setCityConfirmed", true);
		assertTrue(MainActivityTest.preferences().getBoolean("PREFERENCE_CITY_CONFIRMED_22", false));
		page("setAGOFEnabled", false);
		assertFalse(MainActivityTest.preferences().getBoolean("PREFERENCE_AGOF_22", true));
		// The count is 6, while the menu adapter holds 8 rows, two of them section headers.
		assertEquals(6, page("getMenuItemsCount"));

		// addCookie must put a cookie named ATOK with value abc into Client.cookieStore.
		page("addCookie", "ATOK", "abc", "m.flyers.example", 60, "/");
		boolean found = false;
		for (Cookie cookie : Client.cookieStore.getCookies())
			found |= cookie.getName().equals("ATOK") && cookie.getValue().equals("abc");
		assertTrue(found);

		page("startAutoLocation");
		// startAutoLocation shows the locating dialog. Its close button hides it with INVISIBLE,
		// not GONE.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.locating_dialog).getVisibility());
		activity.findViewById(R.id.locating_close).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.locating_dialog).getVisibility());

		// the sign-in service cannot be reached here: the feed is not shared and nothing breaks
		page("facebookFeed", "p", "l", "c", "n", "d");
		page("facebookLogout");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bridgeOpensAndClosesPopupsAndGoesBack() throws Exception {
		startApp();
		page("popup", "http://m.flyers.example/android_xl/more");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
		final WebView popup = (WebView) activity.findViewById(R.id.popupWebview);
		Backend.waitFor(() -> shadowOf(popup).getLastLoadDataWithBaseURL() != null);
		// The message sent from the popup page reaches the master page as a
		// receiveMessageFromPopup call, with its argument unchanged.
		Backend.script(popup, "android", "sendMessageToOpener", "'saved'");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:receiveMessageFromPopup('saved');", shadowOf(master).getLastLoadedUrl());
		page("closePopup");
		// closePopup hides the popup with GONE and notifies the master page through onPopupClosed.
		assertEquals(View.GONE, activity.findViewById(R.id.popup).getVisibility());
		assertEquals("javascript:onPopupClosed();", shadowOf(master).getLastLoadedUrl());

		// The "DetailsPopup" bridge is given a relative path. The details web view must load it
		// resolved against the app's host.
		Backend.script(master, "DetailsPopup", "open", "/android_xl/branch?id=1");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup details = (ViewGroup) activity.findViewById(R.id.webViewDetails);
		WebView detail = (WebView) details.getChildAt(0);
		assertEquals("http://m.flyers.example/android_xl/branch?id=1", shadowOf(detail).getLastLoadedUrl());
		// an outside page that the popup's links lead to gets no bridge; the app's own pages keep it
		shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, "http://www.example.org/angebote");
		assertNull(shadowOf(detail).getJavascriptInterface("android"));
		assertNull(shadowOf(detail).getJavascriptInterface("DetailsPopup"));
		shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, "http://m.flyers.example/android_xl/branch?id=2");
		assertNotNull(shadowOf(detail).getJavascriptInterface("android"));
		Backend.script(master, "DetailsPopup", "close");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, detail.getVisibility());

		// clearCache and changeLocation are only called, not checked. back on the start tab must
		// finish the activity.
		page("clearCache");
		page("changeLocation");
		page("back");
		assertTrue(activity.isFinishing());
	}
}
