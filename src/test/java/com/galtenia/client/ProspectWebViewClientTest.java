/*
 * Robolectric tests that drive ProspectWebViewClient.processUrlClick with a set-up Activity and a
 * fresh WebView, then check three outcomes: another activity is started, the link is handled
 * without starting anything, or a connection-problem dialog appears. The page loads and the dialog
 * happen after the click returns, so the tests wait with Backend.waitFor on a condition before
 * asserting. The Backend rule wraps every test, and the http hosts used here are reached through
 * it.
 */
package com.galtenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.galtenia.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The links a page's client handles itself: other apps' links, leaflet links, pages that fail. */
@RunWith(RobolectricTestRunner.class)
public class ProspectWebViewClientTest {

	/**
	 * Every test runs under this rule, and the assertions on fetched locations and dialogs depend
	 * on it.
	 */
	@Rule
	public Backend backend = new Backend();

	@Test
	public void aPhoneLinkOpensItsAppAndIsNotAlsoLoadedAsAPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> changes = new ArrayList<String>();
		// The anonymous subclass records every onChangeLocation call, so the test can show that
		// following a plain http link never goes through that hook.
		final ProspectWebViewClient client = new ProspectWebViewClient(activity) {
			protected void onChangeLocation(WebView view, String url) {
				changes.add(url);
			}
		};
		WebView view = new WebView(activity);
		// A true result means the client took the tel: link itself. The next started activity must
		// be a VIEW intent that carries the same URI unchanged.
		assertTrue(client.processUrlClick(view, "tel:0301234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:0301234567", dial.getDataString());

		// The return value for the http link is not checked here. Only the location the client
		// reports once loading has finished is checked.
		client.processUrlClick(view, "http://m.flyers.example/android_xl/search");
		Backend.waitFor(() -> "http://m.flyers.example/android_xl/search".equals(client.getCurrentLocation()));
		// An empty list shows that the in-page navigation bypassed onChangeLocation, and the null
		// dialog shows that it raised no error.
		assertEquals(List.of(), changes);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aLeafletLinkWithoutAnIdOpensNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProspectWebViewClient client = new ProspectWebViewClient(activity);
		// A bare prospekt.php and one with only a page parameter both return true, which counts as
		// handled, yet neither starts an activity.
		assertTrue(client.processUrlClick(new WebView(activity), "http://m.flyers.example/prospekt.php"));
		assertTrue(client.processUrlClick(new WebView(activity), "http://m.flyers.example/prospekt.php?page=2"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aLinkTheClientCannotFetchShowsTheConnectionDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The client cannot fetch an ftp link, so the test waits for the dialog instead of a
		// location. The expected title keeps its trailing space.
		new ProspectWebViewClient(activity).processUrlClick(new WebView(activity), "ftp://m.flyers.example/katalog.pdf");
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verbindungsproblem ", shadowOf(dialog).getTitle().toString());
	}
}
