/*
 * Robolectric tests of the leaflet widget. Placing a ProspektWidgetProvider widget starts
 * ProspektWidgetService, which fills the widget's views and fetches page images from the Backend
 * rule's server. Navigation and click intents are built by
 * ProspektWidgetService.getNavigationIntent and handed straight to the provider's onReceive, which
 * is the same path a launcher takes. The service's static mWidgetItems and the provider's static
 * mWidgetIds are shared state. The second and third tests reset them to model an empty or
 * restarted process.
 */
package com.galtenia.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.activities.ProspectActivity;

import de.melteNia.androidWeb.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProspektWidgetTest {

	/**
	 * The Backend rule serves the canned data and records each request URL, which the assertions
	 * read through Backend.server.requests().
	 */
	@Rule
	public Backend backend = new Backend();

	@Test
	public void updateShowsTheFirstItemNextCyclesAndAClickOpensItsLeaflet() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(ProspektWidgetProvider.class, R.layout.widget_prospekt);
		// Creating the widget must already have started the service. Its start intent is reused
		// below so that the service sees the same widget ids.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ProspektWidgetService.class.getName(), start.getComponent().getClassName());

		// startCommand(0, 1) runs a single start with start id 1. Afterwards the widget must show
		// the first item's title and date, and 001.jpeg must have been requested.
		Robolectric.buildService(ProspektWidgetService.class, start).create().startCommand(0, 1);
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Frischmarkt - Wochenangebote", ((TextView) widget.findViewById(R.id.widget_text_title)).getText().toString());
		assertEquals("2026-12-14 00:00:00", ((TextView) widget.findViewById(R.id.widget_valid_text)).getText().toString());
		assertTrue(Backend.server.requests().contains("api.flyers.example/Data/12/112241/02/001.jpeg"));

		// getSavedIntent is the intent that the PendingIntent would deliver. Passing it to
		// onReceive stands in for a tap on the next button, and that tap must request 002.jpeg.
		Intent next = shadowOf(ProspektWidgetService.getNavigationIntent(app, widgetId, R.id.imageButton_next, 0)).getSavedIntent();
		new ProspektWidgetProvider().onReceive(app, next);
		assertTrue(Backend.server.requests().contains("api.flyers.example/Data/12/112241/02/002.jpeg"));
		Intent back = shadowOf(ProspektWidgetService.getNavigationIntent(app, widgetId, R.id.imageButton_back, 0)).getSavedIntent();
		// After back from the second image, only a request for 004.jpeg is checked, so this line
		// pins which image the back button leads to from here.
		new ProspektWidgetProvider().onReceive(app, back);
		assertTrue(Backend.server.requests().contains("api.flyers.example/Data/12/112241/02/004.jpeg"));

		// The last argument is 1 here, unlike the navigation intents. A click on the image must
		// start ProspectActivity carrying leaflet id 112241.
		PendingIntent click = ProspektWidgetService.getNavigationIntent(app, widgetId, R.id.imageView, 1);
		new ProspektWidgetProvider().onReceive(app, shadowOf(click).getSavedIntent());
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(ProspectActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(112241L, viewer.getLongExtra(ProspectActivity.EXTRA_PROSPECT_ID, 0));
	}

	@Test
	public void aClickWithNoItemOpensNothingAndReloadsTheWidget() {
		Application app = RuntimeEnvironment.getApplication();
		// An empty item list models a service that holds no items, so a click has nothing to open.
		ProspektWidgetService.mWidgetItems = new ArrayList<WidgetItem>();
		// The update broadcast for widget 7 lets the provider take note of that id. The service it
		// starts is then cleared, so the later reload is the only started service seen.
		new ProspektWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		shadowOf(app).clearStartedServices();

		PendingIntent click = ProspektWidgetService.getNavigationIntent(app, 7, R.id.imageView, 0);
		new ProspektWidgetProvider().onReceive(app, shadowOf(click).getSavedIntent());
		// No activity may start. Instead the service must be started again with the id array {7},
		// which reloads the widget.
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent reload = shadowOf(app).getNextStartedService();
		assertEquals(ProspektWidgetService.class.getName(), reload.getComponent().getClassName());
		assertArrayEquals(new int[] { 7 }, reload.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void afterAProcessRestartAClickWithNoItemReloadsThePlacedWidgets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ProspektWidgetProvider.class, R.layout.widget_prospekt);
		// Clearing the provider's private static mWidgetIds by reflection stands for a process
		// restart that lost the ids. The reload intent must still carry the placed widget's id, as
		// the assertion below checks.
		Field ids = ProspektWidgetProvider.class.getDeclaredField("mWidgetIds");
		ids.setAccessible(true);
		ids.set(null, null);
		ProspektWidgetService.mWidgetItems = new ArrayList<WidgetItem>();
		shadowOf(app).clearStartedServices();

		PendingIntent click = ProspektWidgetService.getNavigationIntent(app, widgetId, R.id.imageView, 0);
		new ProspektWidgetProvider().onReceive(app, shadowOf(click).getSavedIntent());
		assertArrayEquals(new int[] { widgetId }, shadowOf(app).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}
}
