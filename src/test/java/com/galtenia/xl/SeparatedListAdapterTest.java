/*
 * Tests SeparatedListAdapter, which groups menu items by category into sections. Each section is
 * led by a header row that takes a position of its own. Five items in two categories, in
 * first-seen order, give header A at 0, a1 and a2 at 1 and 2, header B at 3, then b1, b2 and b3 at
 * 4 to 6: 7 rows in all. Changing the selection notifies registered observers, and getView shows
 * the bar only on the selected row.
 */
package com.galtenia.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtenia.client.MenuItem;

import de.melteNia.androidWeb.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

	static MenuItem item(String name, String category) {
		MenuItem item = new MenuItem();
		item.setName(name);
		item.setShortName(name);
		item.setCategory(category);
		item.setDrawableResource(R.drawable.map);
		return item;
	}

	@Test
	public void sectionsGatherEachCategoryAndCountHeaders() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(item("a1", "A"));
		items.add(item("b1", "B"));
		items.add(item("a2", "A"));
		items.add(item("b2", "B"));
		items.add(item("b3", "B"));
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity, items, 300);
		assertEquals(7, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("a2", ((MenuItem) adapter.getItem(2)).getName());
		assertEquals("B", adapter.getItem(3));
		assertEquals("b1", ((MenuItem) adapter.getItem(4)).getName());
		// Header rows are disabled, so they cannot be picked; item rows are enabled.
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		// Both header helpers are checked at header and item positions: at 3 both give 2,
		// getHeadersCount gives 1 at 0, and getHeadersCountWithHeaders gives 1 at 2.
		assertEquals(2, adapter.getHeadersCount(3));
		assertEquals(1, adapter.getHeadersCount(0));
		assertEquals(2, adapter.getHeadersCountWithHeaders(3));
		assertEquals(1, adapter.getHeadersCountWithHeaders(2));

		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// One setSelectedItem call must fire exactly one onChanged.
		adapter.setSelectedItem(4);
		assertEquals(4, adapter.getSelectedItem());
		assertEquals(1, changes[0]);
		ListView list = new ListView(activity);
		View selected = adapter.getView(4, null, list);
		assertEquals(View.VISIBLE, selected.findViewById(R.id.imageView_bar).getVisibility());
		assertEquals(View.INVISIBLE, adapter.getView(5, null, list).findViewById(R.id.imageView_bar).getVisibility());

		// a recycled row shows no icon for an item that has none
		items.get(4).setDrawableResource(0);
		// The row that showed b1 is reused for position 6, whose item, b3, now has icon resource
		// 0. The recycled row must not keep b1's drawable.
		View recycled = adapter.getView(6, selected, list);
		assertNull(((ImageView) recycled.findViewById(R.id.imageView_category)).getDrawable());
	}
}
