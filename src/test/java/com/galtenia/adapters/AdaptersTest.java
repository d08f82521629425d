/*
 * Checks how RelatedItemAdapter lays out its rows and how GalleryImageAdapter numbers and sizes
 * the thumbnail pages. The related list puts a header row before each non-empty list. Headers have
 * id -1 and a null item, and leaflet rows have their numeric id. related() builds the sample
 * leaflets with consecutive ids, so each id shows its list position.
 */
package com.galtenia.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.Backend;
import com.galtenia.client.ProspektImageQuality;
import com.galtenia.client.RelatedContent;
import com.galtenia.client.RelatedProspektImage;

import de.myprospekt.androidWeb.lib.R;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Row positions of the related list and the thumbnail gallery. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	/**
	 * This sets up the fake backend that serves the thumbnail URLs used below.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * Items get ids first, first+1 and so on, with merchant name "M" plus the id. Dates use the
	 * yyyy-MM-dd HH:mm:ss form, which the adapter reformats.
	 */
	static ArrayList<RelatedProspektImage> related(int first, int count) {
		ArrayList<RelatedProspektImage> list = new ArrayList<RelatedProspektImage>();
		for (int i = 0; i < count; i++) {
			RelatedProspektImage image = new RelatedProspektImage();
			image.setId(String.valueOf(first + i));
			image.setMerchantName("M" + (first + i));
			image.setTitle("T");
			image.setPages(3);
			image.setValidFrom("2026-12-01 00:00:00");
			image.setValidTo("2026-12-24 18:00:00");
			image.setUrl("http://mobile.leaflets.example/Data/12/112241/06/001.jpeg");
			list.add(image);
		}
		return list;
	}

	@Test
	public void relatedRowsHaveAHeaderBeforeEachList() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelatedContent content = new RelatedContent();
		content.setTop_rProspekts(related(100, 3));
		content.setBottom_rProspekts(related(200, 4));
		RelatedItemAdapter adapter = new RelatedItemAdapter(activity, content);
		ListView parent = new ListView(activity);
		// That is 3 top rows plus 4 bottom rows plus 2 headers. Position 0 is a header, 1 to 3
		// hold ids 100 to 102, 4 is the second header and 5 to 8 hold ids 200 to 203.
		assertEquals(9, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertNull(adapter.getItem(4));
		assertEquals(102L, adapter.getItemId(3));
		assertEquals(-1L, adapter.getItemId(0));
		assertEquals(200L, adapter.getItemId(5));
		assertEquals(203L, adapter.getItemId(8));
		assertEquals(activity.getString(R.string.bottom_related_content),
				((TextView) adapter.getView(4, null, parent).findViewById(R.id.list_header_title)).getText().toString());
		// Position 6 is the second bottom item, id 201. Its validTo of 2026-12-24 18:00:00 is
		// shown as 24.12.2026.
		View row = adapter.getView(6, null, parent);
		assertEquals("M201", ((TextView) row.findViewById(R.id.merchantName)).getText().toString());
		assertEquals("24.12.2026", ((TextView) row.findViewById(R.id.validTo)).getText().toString());
		// a date in another form is shown as it came
		content.getBottom_rProspekts().get(2).setValidTo("24.12.2026");
		// Position 7 is bottom index 2, the item whose date was just changed. The adapter reads
		// the content list each time it builds a row.
		row = adapter.getView(7, null, parent);
		assertEquals("24.12.2026", ((TextView) row.findViewById(R.id.validTo)).getText().toString());

		// With an empty top list no top header is made, so there are 1 header and 4 rows. The
		// bottom header moves to 0 and id 200 to position 1.
		content.setTop_rProspekts(new ArrayList<RelatedProspektImage>());
		adapter = new RelatedItemAdapter(activity, content);
		assertEquals(5, adapter.getCount());
		assertEquals(200L, adapter.getItemId(1));
		assertEquals(activity.getString(R.string.bottom_related_content),
				((TextView) adapter.getView(0, null, parent).findViewById(R.id.list_header_title)).getText().toString());
	}

	@Test
	public void galleryNumbersPagesFromOneAndGrowsItsThumbnailsTowardTheNearerEnd() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProspektImageQuality quality = new ProspektImageQuality();
		quality.setUrl("http://mobile.leaflets.example/Data/12/112241/06/001.jpeg");
		quality.setnumberOfPages(14);
		quality.setWidth(80);
		quality.setHeight(120);
		// The screen is 320 by 480 and the leaflet has 14 pages, with 80 by 120 thumbnails taken
		// from the URL's 06 quality.
		GalleryImageAdapter adapter = new GalleryImageAdapter(activity, 112241L, 320, 480, quality);
		assertEquals(14, adapter.getCount());
		// getImageUrl puts the given number into the three-digit file name as it is, while the row
		// label adds one: position 10 shows "11/14".
		assertEquals("http://mobile.leaflets.example/Data/12/112241/06/013.jpeg", adapter.getImageUrl(13));
		// Before any row is built, 12 counts as loaded and 13 does not. After the row at 10 is
		// built, 13 counts as loaded as well.
		assertTrue(adapter.isLoaded(12));
		assertEquals(false, adapter.isLoaded(13));

		View row = adapter.getView(10, null, new ListView(activity));
		assertEquals("11/14", ((TextView) row.findViewById(R.id.gall_page)).getText().toString());
		// Here the row's image is 160 by 240, twice the thumbnail's 80 by 120.
		assertEquals(160, row.findViewById(R.id.image).getLayoutParams().width);
		assertEquals(240, row.findViewById(R.id.image).getLayoutParams().height);
		assertTrue(adapter.isLoaded(13));
		// getItem returns a View tagged with its position.
		assertEquals(13, ((View) adapter.getItem(13)).getTag());
	}
}
