/*
 * Robolectric test of the stack widget. StackWidgetService's factory builds one RemoteViews per
 * item, and a tap travels back through StackWidgetProvider.onReceive to open the leaflet viewer.
 * The factory is driven in the order a launcher uses: onCreate, then onDataSetChanged, then
 * getViewAt. Its count must equal ProspektWidgetService.mCount. A RemoteViews keeps its click
 * response private, so fillInIntent digs out the tapped item's fill-in intent by reflection.
 */
package com.galtenia.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.activities.ProspectActivity;

import de.melteNia.androidWeb.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StackWidgetTest {

	@Rule
	public Backend backend = new Backend();

	/** The fill-in intent that the item's click response carries, as the launcher reads it. */
	static Intent fillInIntent(RemoteViews views) throws Exception {
		// mActions is RemoteViews' private list of recorded view actions. Each entry is searched
		// for an mResponse field.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		for (Object action : (List<?>) actions.get(views)) {
			// The field may be declared on a superclass, so each action's class chain is walked up
			// to Object. A NoSuchFieldException only moves the search on to the next class.
			for (Class<?> type = action.getClass(); type != Object.class; type = type.getSuperclass()) {
				try {
					Field response = type.getDeclaredField("mResponse");
					response.setAccessible(true);
					// The first action that has a response yields its mFillIntent. If no action
					// has one, the method returns null.
					Field fillIn = response.getType().getDeclaredField("mFillIntent");
					fillIn.setAccessible(true);
					return (Intent) fillIn.get(response.get(action));
				} catch (NoSuchFieldException notThisOne) {
				}
			}
		}
		return null;
	}

	@Test
	public void stackShowsOnePageAnItemAndATapOpensThatItemsLeaflet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(StackWidgetProvider.class, R.layout.honeycomb_widget_layout);

		Intent bind = new Intent(app, StackWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class, bind).create().get()
				.onGetViewFactory(bind);
		factory.onCreate();
		factory.onDataSetChanged();
		assertEquals(ProspektWidgetService.mCount, factory.getCount());

		// Position 2 is the third item, so building its view must request 003.jpeg.
		RemoteViews item = factory.getViewAt(2);
		View view = item.apply(app, new FrameLayout(app));
		assertEquals("Frischmarkt - Wochenangebote", ((TextView) view.findViewById(R.id.widget_text_title)).getText().toString());
		assertTrue(Backend.server.requests().contains("api.flyers.example/Data/12/112241/02/003.jpeg"));

		// the launcher merges the tapped item's fill-in intent into the provider's template
		Intent fillIn = fillInIntent(item);
		Intent tap = new Intent(app, StackWidgetProvider.class).setAction(StackWidgetProvider.TOAST_ACTION)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// fillIn with flags 0 copies the item's extras into the provider's template. EXTRA_ITEM
		// must come out as 2, the tapped position.
		tap.fillIn(fillIn, 0);
		assertEquals(2, tap.getIntExtra(StackWidgetProvider.EXTRA_ITEM, -1));
		new StackWidgetProvider().onReceive(app, tap);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(ProspectActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(112241L, viewer.getLongExtra(ProspectActivity.EXTRA_PROSPECT_ID, 0));
	}
}
