/*
 * Robolectric tests of MainActivity, run against the Backend rule's canned server. start()
 * launches the activity and waits for the start tab's data to load into webViewLeft. It then plays
 * that page's finish and onLoad callbacks and waits until the preview turns invisible; most tests
 * begin with it. Pages arrive through loadDataWithBaseURL, so loaded() finds a web view by the
 * base URL of its last load rather than by id. Preferences written before start(), and edits to
 * the server's data, set up the startup case under test.
 */
package com.galtenia.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.SessionHelper;
import com.galtenia.activities.ProspectActivity;
import com.galtenia.client.MenuItem;
import com.galtenia.client.ResourcesService;
import com.galtenia.prospect.ContentDetail;

import de.melteNia.androidWeb.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * The four web views that pages load into. loaded() searches them in this order and returns
	 * the first match.
	 */
	static final int[] WEB_VIEWS = { R.id.webViewLeft, R.id.webViewRigth, R.id.webViewPreload, R.id.webViewBackload };

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The web view whose last page data came from a URL that starts with the given text. */
	static WebView loaded(Activity activity, String url) {
		for (int id : WEB_VIEWS) {
			WebView view = (WebView) activity.findViewById(id);
			// A view with no data load yet is skipped. The match is a prefix test on the base URL,
			// so a trailing query string still matches.
			if (shadowOf(view).getLastLoadDataWithBaseURL() != null && shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.startsWith(url))
				return view;
		}
		return null;
	}

	/** Plays the engine and the page script for a page whose data was loaded: finished, then onLoad. */
	static void finishPage(WebView view) throws Exception {
		// The page is finished in engine order: first onPageFinished on the view's client, then
		// the page script's onLoad call on the "android" bridge.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		Backend.script(view, "android", "onLoad");
	}

	/** Starts the app as its launcher does and plays the start page until the preview is gone. */
	static ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		Backend.waitFor(() -> loaded(activity, "http://m.flyers.example/android_xl/prospects") != null);
		finishPage((WebView) activity.findViewById(R.id.webViewLeft));
		// Backend.waitFor polls the condition. The preview is expected to hide only after the
		// start page has been played through onLoad.
		Backend.waitFor(() -> activity.findViewById(R.id.preview).getVisibility() == View.INVISIBLE);
		return controller;
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.action_title)).getText().toString().trim();
	}

	@Test
	public void startLoadsTheStartTabAndBuildsTheMenu() throws Exception {
		// Auto-locating on startup is switched off, so this start makes no location lookup.
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		MainActivity activity = start().get();
		assertTrue(activity.getSupportActionBar().isShowing());
		WebView master = (WebView) activity.findViewById(R.id.webViewLeft);
		assertTrue(shadowOf(master).getLastLoadDataWithBaseURL().data.contains("prospekt.php?id=112241"));

		ListView menu = (ListView) activity.findViewById(R.id.listView_menu);
		// The 8 rows include section headers, which is why position 0 is the header "Entdecken"
		// and position 4 is the header "Mein Bereich".
		assertEquals(8, menu.getAdapter().getCount());
		assertEquals("Entdecken", menu.getAdapter().getItem(0));
		assertEquals("Mein Bereich", menu.getAdapter().getItem(4));
		// getView builds a row the same way the list does, which lets the test read the title the
		// user sees.
		View row = menu.getAdapter().getView(6, null, menu);
		assertEquals("Mein Warenkorb", ((TextView) row.findViewById(R.id.text_title)).getText().toString().trim());
		// Exactly one device must have registered with the server during start.
		assertEquals(1, Backend.server.devices().size());
	}

	@Test
	public void aRegisterReplyWithoutAgofStillShowsTheMenuAndTheStartPage() throws Exception {
		// The "agof" key is removed from the served data. Startup must still show the action bar
		// and all 8 menu rows.
		Backend.server.data().remove("agof");
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		MainActivity activity = start().get();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(8, ((ListView) activity.findViewById(R.id.listView_menu)).getAdapter().getCount());
	}

	static String highlighted(MainActivity activity) {
		SeparatedListAdapter adapter = (SeparatedListAdapter) ((ListView) activity.findViewById(R.id.listView_menu)).getAdapter();
		// getSelectedItem is a position that counts header rows, so the item at that position is
		// fetched and its name returned.
		return ((MenuItem) adapter.getItem(adapter.getSelectedItem())).getName();
	}

	@Test
	public void theHighlightedRowIsTheOpenTabsWhenTheCartTabIsFirstOfItsSection() throws Exception {
		// Entries 3 and 4 of the served menu are swapped, which moves the cart tab to the head of
		// its section. The highlighted row must still follow the open tab through the search and
		// cart clicks.
		JSONArray items = Backend.server.data().getJSONArray("menu");
		JSONObject board = items.getJSONObject(3);
		items.put(3, items.getJSONObject(4)).put(4, board);
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		MainActivity activity = start().get();
		assertEquals("Prospekte", highlighted(activity));
		activity.findViewById(R.id.btn_search).performClick();
		assertEquals("Suche", highlighted(activity));
		activity.findViewById(R.id.btn_cart).performClick();
		assertEquals("Mein Warenkorb", title(activity));
		assertEquals("Mein Warenkorb", highlighted(activity));
	}

	@Test
	public void startSyncsTheOfflineResourcesFromTheServiceUrl() throws Exception {
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		start();
		// The first started service must be the resource sync. Robolectric does not run it, so the
		// test builds it and starts it by hand.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ResourcesService.class.getName(), sync.getComponent().getClassName());
		final ServiceController<ResourcesService> service = Robolectric.buildService(ResourcesService.class, sync).create().startCommand(0, 1);
		// The service stops itself when the sync is done. Exactly one cacheList request must have
		// been made, and the served script must be written under LeafletApp/Resources on external
		// storage.
		Backend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(1, Backend.server.requests("mobile.leaflets.example/service/Device/cacheList").size());
		File resources = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Resources");
		assertEquals("function onTabChangeComplete() {}", new String(Files.readAllBytes(new File(resources, "js/app.js").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void autoLocatingPassesTheNearestCitysZipToTheMenu() throws Exception {
		// A stored position whose time lies one minute ahead, plus an enabled network provider,
		// make this start auto-locate from 53.56, 10.01.
		preferences().edit().putString("PREFERENCE_LAT_22", "53.56").putString("PREFERENCE_LONG_22", "10.01")
				.putLong("PREFERENCE_TIME_22", System.currentTimeMillis() + 60000).commit();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		MainActivity activity = start().get();
		// The lookup must carry the stored coordinates. The zip in its reply, 20095, must end the
		// start tab's base URL and appear in the confirmLocation call sent to webViewLeft.
		assertFalse(Backend.server.requests("mobile.leaflets.example/service/Location/getLocation?lat=53.56&lng=10.01").isEmpty());
		assertNotNull(loaded(activity, "http://m.flyers.example/android_xl/prospects?deviceId="));
		assertTrue(shadowOf(loaded(activity, "http://m.flyers.example/android_xl/prospects")).getLastLoadDataWithBaseURL().baseUrl.endsWith("&zip=20095"));
		assertEquals("javascript:confirmLocation(53.56, 10.01, \"20095\");", shadowOf((WebView) activity.findViewById(R.id.webViewLeft)).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkTheConnectionDialogShows() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the app sees no connection. The dialog shows right after
		// setup, and no device registers.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.alertdialog), shadowOf(dialog).getMessage().toString());
		assertEquals("Verbindungsproblem ", shadowOf(dialog).getTitle().toString());
		assertTrue(Backend.server.devices().isEmpty());
	}

	@Test
	public void aMenuReplyThatCannotBeReadShowsTheConnectionDialog() throws Exception {
		// Removing "clearCache" from the served data makes the menu reply unreadable. That must
		// lead to the same connection dialog, which appears asynchronously, hence the wait.
		Backend.server.data().remove("clearCache");
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Verbindungsproblem ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void menuItemsOpenTheirTabsAndBackWalksTheHistory() throws Exception {
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		final MainActivity activity = start().get();
		ListView menu = (ListView) activity.findViewById(R.id.listView_menu);
		// Position 2 is the search row. The title changes at once, but the search view becomes
		// visible only after its page has been finished.
		menu.performItemClick(null, 2, 2);
		assertEquals("Suche", title(activity));
		Backend.waitFor(() -> loaded(activity, "http://m.flyers.example/android_xl/search") != null);
		finishPage(loaded(activity, "http://m.flyers.example/android_xl/search"));
		Backend.waitFor(() -> loaded(activity, "http://m.flyers.example/android_xl/search").getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.btn_cart).performClick();
		assertEquals("Mein Warenkorb", title(activity));
		Backend.waitFor(() -> loaded(activity, "http://m.flyers.example/android_xl/warenkorb") != null);
		// The cart page's data must arrive with its count line rendered as 0.
		assertTrue(shadowOf(loaded(activity, "http://m.flyers.example/android_xl/warenkorb")).getLastLoadDataWithBaseURL().data
				.contains("Artikel im Warenkorb: 0"));

		// The search page's script asks the bridge to select the map tab by URL. The title changes
		// once that switch is done.
		Backend.script((WebView) loaded(activity, "http://m.flyers.example/android_xl/search"), "android", "selectMenuItem",
				"http://m.flyers.example/android_xl/map");
		Backend.waitFor(() -> "Kartenansicht".equals(title(activity)));

		// Key code 4 is KEYCODE_BACK. Back must return to the start tab and reload it, which shows
		// as a second prospects request.
		activity.onKeyUp(4, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("Prospekte", title(activity));
		Backend.waitFor(() -> Backend.server.requests("m.flyers.example/android_xl/prospects").size() >= 2);
	}

	@Test
	public void exitMenuItemFinishesTheApp() throws Exception {
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		MainActivity activity = start().get();
		// Clicking exit ends the process with status 0. A security manager that throws on
		// checkExit turns that exit into a catchable exception, and finally always restores the
		// previous manager.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check is allowed, so installing this manager has no side
			// effect beyond trapping exit.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.findViewById(R.id.menu_item_exit).performClick();
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// Whether or not the exit call was reached, the activity must be finishing once the exit
		// item is clicked.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void prospektLinkOpensTheViewerAndItsCartCountShowsOnTheBadge() throws Exception {
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		// External storage is reported as mounted before the viewer link is followed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start().get();
		WebView master = (WebView) activity.findViewById(R.id.webViewLeft);
		String link = "http://m.flyers.example/prospekt.php?id=112241&page=2&wlanPageRes=04&mobilePageRes=06&wlanZoomRes=02&mobileZoomRes=04";
		// A true result means the activity handled the link itself. Its id, page and resolution
		// parameters must turn up in the viewer intent, for example mobilePageRes 06 and
		// wlanZoomRes 02.
		assertTrue(shadowOf(master).getWebViewClient().shouldOverrideUrlLoading(master, link));

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProspectActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(112241L, viewer.getLongExtra(ProspectActivity.EXTRA_PROSPECT_ID, 0));
		assertEquals(2, viewer.getIntExtra(ProspectActivity.EXTRA_PROSPECT_PAGE, 0));
		ContentDetail detail = (ContentDetail) viewer.getSerializableExtra(ProspectActivity.EXTRA_PROSPECT_DETAILS);
		assertEquals("06", detail.getMobilePageRes());
		assertEquals("02", detail.getWlanZoomRes());

		// The viewer returns RESULT_OK with "result" 3. Idling the main looper lets the badge next
		// to the cart button update to 3 and become visible.
		shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra("result", 3));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup cartFrame = (ViewGroup) activity.findViewById(R.id.btn_cart).getParent();
		// The badge is read as the second child of the cart button's parent.
		TextView badge = (TextView) cartFrame.getChildAt(1);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void sessionBeaconReportsBackgroundAndForeground() throws Exception {
		// Clearing SessionHelper's private static instance makes start create a new one, which
		// uses TIMEOUT 100.
		Field instance = SessionHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SessionHelper.TIMEOUT = 100;
		preferences().edit().putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		ActivityController<MainActivity> controller = start();
		assertEquals("leaflets", com.galtenia.util.GeneralConstants.AGOF.getSite());

		// Pausing must send a beacon carrying the BACKGROUND action and app=leafletapp. Resuming
		// must send a second beacon carrying FOREGROUND.
		controller.pause();
		Backend.waitFor(() -> !Backend.server.requests("leaflets.2cnt.net/j0=,,,;+,").isEmpty());
		String beacon = Backend.server.requests("leaflets.2cnt.net/").get(0);
		assertTrue(beacon, beacon.contains("ac=spring.BACKGROUND"));
		assertTrue(beacon, beacon.contains("app=leafletapp"));

		controller.resume();
		Backend.waitFor(() -> Backend.server.requests("leaflets.2cnt.net/").size() == 2);
		assertTrue(Backend.server.requests("leaflets.2cnt.net/").get(1).contains("ac=spring.FOREGROUND"));
	}
}
