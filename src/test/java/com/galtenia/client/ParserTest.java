/*
 * Feeds Parser hand-written JSON replies and checks both the objects it builds and its side
 * effects. Parsing also stores values in SavePref and in the static Client.MAIN_BASE_URL and
 * Client.TOP_RELATED_URL. setUp resets the base URL because a static field can keep a value an
 * earlier test set. The q helper lets the JSON be written with single quotes, and menu() and
 * prospekt() build full replies around the part a test varies.
 */
package com.galtenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galtenia.SavePref;
import com.galtenia.overlay.OverlayDetails;
import com.galtenia.prospect.ContentDetail;

import de.myprospekt.androidWeb.lib.R;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets a fresh Parser.
	 */
	Parser parser = new Parser();
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// parseMenu and parseAgof overwrite this static URL, so each test starts from the same
		// known value.
		Client.MAIN_BASE_URL = "http://mobile.leaflets.example";
	}

	/**
	 * Every single quote becomes a double quote, so JSON can sit in Java strings without escapes.
	 * Literal apostrophes therefore cannot appear in the data.
	 */
	static String q(String json) {
		return json.replace('\'', '"');
	}

	/**
	 * There are four menu items: 0 has a category and no nocache key, 1 has nocache 0, 2 has
	 * category B and nocache false, and 3 has neither key.
	 */
	static String menu(String serviceUrl, String extra) {
		return q("{'data':{'serviceURL':'" + serviceUrl + "','menu':["
				+ "{'name':'X','shortName':'WARENKORB','url':'u0','category':'A'},"
				+ "{'name':'Geschäfte','shortName':'shops','url':'u1','nocache':0},"
				+ "{'name':'Suche','shortName':'find','url':'u2','category':'B','nocache':false},"
				+ "{'name':'Neu','shortName':'new','url':'u3'}]" + extra + "}}");
	}

	@Test
	public void menuIconsMatchTheShortNameThenTheDisplayName() throws Exception {
		Menu menu = parser.parseMenu(menu("http://svc.example/", ",'menuStartIdx':2,'clearCache':1"), app);
		// The icons come out as warenkorb, merchants, search and category_19 for the short names
		// WARENKORB, shops, find and new.
		assertEquals(R.drawable.warenkorb, menu.getItems().get(0).getDrawableResource());
		assertEquals(R.drawable.merchants, menu.getItems().get(1).getDrawableResource());
		assertEquals(R.drawable.search, menu.getItems().get(2).getDrawableResource());
		assertEquals(R.drawable.category_19, menu.getItems().get(3).getDrawableResource());
		assertEquals("B", menu.getItems().get(2).getCategory());
		// An item without a category key gets null, not an empty string.
		assertNull(menu.getItems().get(1).getCategory());
		assertEquals(2, menu.getStartIndex());
		// clearCache 1 reads as true, and clearCache 2, in the next test, as false.
		assertTrue(menu.isClearCache());
	}

	@Test
	public void menuStoresNocachePositionsAndTheServiceUrlWithoutOneTrailingSlash() throws Exception {
		SavePref pref = new SavePref(app);
		Menu menu = parser.parseMenu(menu("http://svc.example//", ",'menuStartIdx':0,'clearCache':2"), app);
		// Positions 1 and 2 are stored, the items that have a nocache key at all, whether its
		// value is 0 or false.
		assertEquals("[1,2]", pref.getString("controled_tab", null));
		// A serviceURL ending in "//" loses only one slash. It is both stored in main_url and set
		// as the static base URL.
		assertEquals("http://svc.example/", Client.MAIN_BASE_URL);
		assertEquals("http://svc.example/", pref.getString("main_url", null));
		assertFalse(menu.isClearCache());

		Client.MAIN_BASE_URL = "http://mobile.leaflets.example";
		// An empty serviceURL leaves the base URL as it was.
		parser.parseMenu(menu("", ",'menuStartIdx':0,'clearCache':0"), app);
		assertEquals("http://mobile.leaflets.example", Client.MAIN_BASE_URL);
	}

	@Test
	public void menuGalleryBlockIsOptionalAndStartIndexIsRequired() throws Exception {
		SavePref pref = new SavePref(app);
		// trackingEnabled 1 is stored as gal_stat 1, and a missing changeBackgroundDelay gives
		// gal_delay 0.
		parser.parseMenu(menu("s", ",'gallery':{'trackingEnabled':1},'menuStartIdx':0,'clearCache':0"), app);
		assertEquals(1, pref.getInt("gal_stat"));
		assertEquals(0, pref.getInt("gal_delay"));
		parser.parseMenu(menu("s", ",'gallery':{'trackingEnabled':0,'changeBackgroundDelay':3},'menuStartIdx':0,'clearCache':0"), app);
		// The delay is given in seconds and stored in milliseconds: 3 becomes 3000.
		assertEquals(3000, pref.getInt("gal_delay"));
		try {
			// Without menuStartIdx parsing throws JSONException, but main_url has already been
			// saved as "s2" by then.
			parser.parseMenu(menu("s2", ",'clearCache':0"), app);
			fail();
		} catch (JSONException expected) {
			assertEquals("s2", pref.getString("main_url", null));
		}
	}

	/**
	 * The reply is for leaflet 77 with 12 pages. Three dimensions are listed in the order 02, 06,
	 * 04, and the given overlays go into "pages".
	 */
	static String prospekt(String overlays, String validTo) {
		return q("{'data':{'id':'77','contentId':77,'merchantId':5,'merchantName':'M','validTo':'" + validTo + "',"
				+ "'numberOfPages':12,'imageURL':'http://img.example/Data/5/77','gallery':{'showOnLoad':3},"
				+ "'imageDimensions':[{'name':'02','width':600,'height':800},{'name':'06','width':60,'height':80},"
				+ "{'name':'04','width':300,'height':400}],'pages':[" + overlays + "]}}");
	}

	/**
	 * WLAN asks for 04 pages and 02 zoom, while mobile asks for 06 for both.
	 */
	static ContentDetail detail() {
		ContentDetail detail = new ContentDetail();
		detail.setWlanPageRes("04");
		detail.setWlanZoomRes("02");
		detail.setMobilePageRes("06");
		detail.setMobileZoomRes("06");
		return detail;
	}

	@Test
	public void prospektBuildsPaddedPagesWithTheChosenDimensions() throws Exception {
		Prospekt normal = parser.parseProspekt(prospekt("", "2026-12-20 23:59:59"), 320, 480, Parser.ProspectMode.Normal, detail());
		assertEquals(12, normal.getImages().size());
		// Image ids pad the page number to three digits: page 10 is 77_010.
		assertEquals("77_001", normal.getImages().get(0).getId());
		assertEquals("77_010", normal.getImages().get(9).getId());
		ProspektImage tenth = normal.getImages().get(9);
		// In Normal mode each page has the WLAN zoom quality 02 first and the page quality 04
		// second. URLs are imageURL, then quality, then the padded page, then .jpeg.
		assertEquals(2, tenth.getQualities().size());
		assertEquals("02", tenth.getQualities().get(0).getQuality());
		assertEquals("http://img.example/Data/5/77/04/010.jpeg", tenth.getQualities().get(1).getUrl());
		// The gallery thumbnail uses quality 06 and points at page 001.
		assertEquals("http://img.example/Data/5/77/06/001.jpeg", normal.getGalleryImageQuality().getUrl());
		assertEquals("20.12.2026", normal.getValidTo());
		assertEquals(3000, normal.getShowOnLoad());
		assertEquals("http://img.example/Data/", Client.TOP_RELATED_URL);

		// In Low mode the second quality is the mobile 06. A validTo that can't be read as a date
		// gives an empty string.
		Prospekt low = parser.parseProspekt(prospekt("", "kaputt"), 320, 480, Parser.ProspectMode.Low, detail());
		assertEquals(2, low.getImages().get(0).getQualities().size());
		assertEquals("06", low.getImages().get(0).getQualities().get(1).getQuality());
		assertEquals("", low.getValidTo());
	}

	@Test
	public void overlaysKeepPointsAreasAndStylesOrAreDroppedTogether() throws Exception {
		// Overlay a is a LINK area whose URL ends in an escaped quote. Overlay b has an unknown
		// action and a point. Overlay c is an external_link with a full style.
		String pages = "{'pageNumber':1,'overlays':[{'id':'a','action':'LINK','url':'http://x.example/p\\\"','area':{'x1':0.1,'y1':0.2,'x2':0.5,'y2':0.6}},"
				+ "{'id':'b','action':'weird','point':{'x1':0.3,'y1':0.4}},"
				+ "{'id':'c','action':'external_link','url':'a\\\"b','area':{'x1':0,'y1':0,'x2':1,'y2':1},"
				+ "'style':{'backgroundColor':'#000000','borderColor':'#ffffff','borderWidth':4,'opacity':50}}]}";
		Prospekt prospekt = parser.parseProspekt(prospekt(pages, "2026-12-20 23:59:59"), 320, 480, Parser.ProspectMode.Normal, detail());
		OverlayDetails page = prospekt.getOverlays_pages().get(0);
		OverlayDetails.OverlayDetail area = page.getDetails().get(0);
		assertEquals(OverlayDetails.MainType.LINK, area.getMainType());
		assertEquals(OverlayDetails.RegionType.AREA, area.getRegionType());
		// A quote at the end of a URL is dropped, while one inside it becomes %22, as overlay c
		// shows.
		assertEquals("http://x.example/p", area.getUrl());
		// getHeight gives 0.6 here, the same as the area's y2.
		assertEquals(0.6, area.getHeight(), 0);
		// With no style in the reply, a LINK area still gets a style with background #ff7200 and
		// border width 2.
		assertEquals("#ff7200", area.getStyle().getBackgroundColor());
		assertEquals(2, area.getStyle().getBorderWidth());
		OverlayDetails.OverlayDetail point = page.getDetails().get(1);
		// An unknown action becomes POPUP with a POINT region and no style. The leaflet's merchant
		// name is copied onto the overlay.
		assertEquals(OverlayDetails.MainType.POPUP, point.getMainType());
		assertEquals(OverlayDetails.RegionType.POINT, point.getRegionType());
		assertNull(point.getStyle());
		assertEquals("M", point.getMerchantName());
		OverlayDetails.OverlayDetail styled = page.getDetails().get(2);
		assertEquals("a%22b", styled.getUrl());
		// The given opacity of 50 is kept as it is.
		assertEquals(50.0, styled.getStyle().getOpacity(), 0);

		// This popup's data holds only a title. Then no overlay pages are returned at all, but the
		// 12 page images are still built.
		String broken = "{'pageNumber':1,'overlays':[{'id':'a','action':'popup','point':{'x1':0.3,'y1':0.4},'data':{'title':'t'}}]}";
		prospekt = parser.parseProspekt(prospekt(broken, "2026-12-20 23:59:59"), 320, 480, Parser.ProspectMode.Normal, detail());
		assertNull(prospekt.getOverlays_pages());
		assertEquals(12, prospekt.getImages().size());
	}

	@Test
	public void productOverlayUrlWinsOverTheOverlaysOwnUrl() throws Exception {
		// When both are set, the product data's url replaces the overlay's own url. The page
		// number comes from pageNumber.
		String pages = "{'pageNumber':2,'overlays':[{'id':'p','action':'popup','url':'http://own.example','point':{'x1':0.3,'y1':0.4},"
				+ "'data':{'currency':'EUR','description':'d','imageURL':'i','linkText':'l','price':2.5,'productId':9,'title':'t','type':'x','url':'http://product.example'}}]}";
		Prospekt prospekt = parser.parseProspekt(prospekt(pages, "2026-12-20 23:59:59"), 320, 480, Parser.ProspectMode.Normal, detail());
		OverlayDetails.OverlayDetail product = prospekt.getOverlays_pages().get(0).getDetails().get(0);
		assertEquals("http://product.example", product.getUrl());
		assertEquals(9, product.getProductId());
		assertEquals(2, prospekt.getOverlays_pages().get(0).getPage());
	}

	@Test
	public void smallRepliesAreReadWithTheirDefaults() throws Exception {
		// A string contentId becomes the related item's id.
		assertEquals("3", parser.parseRelated(q("{'data':[{'contentId':'3','merchantName':'M','merchantId':'5','numberOfPages':2,"
				+ "'contentTitle':'T','validFrom':'f','validTo':'t'}]}")).get(0).getId());
		// An empty lat is kept as "", and a missing phone defaults to "-".
		BranchContent branch = parser.parseBranches(q("{'data':[{'branchName':'B','lat':''}]}")).get(0);
		assertEquals("B", branch.getBranchName());
		assertEquals("", branch.getLat());
		assertEquals("-", branch.getPhone());
		// lat is a string and lng a number here, and both are accepted.
		Location city = parser.parseCity(q("{'data':{'area':'a','city':'Köln','countryCode':'DE','lat':'50.9','lng':6.9,'locationId':4,'zip':'50667'}}"));
		assertEquals("Köln", city.getCity());
		assertEquals("50667", city.getZip());
		assertEquals("http://s.example/1", parser.parseUrlShortener(q("{'data':{'url':'http://s.example/1'}}")));
		// When both are present the timestamp wins over time, giving 5 and not 9. Without a
		// timestamp, time is used, giving 7.
		ResourcesInfo resources = parser.parseResources(q("{'data':[{'url':'u','local':'l','timestamp':'5','time':'9'},{'url':'u2','local':'l2','time':'7'}]}"));
		assertEquals(5, resources.getResourceItems().get(0).getTime());
		assertEquals(7, resources.getResourceItems().get(1).getTime());
		// parseAgof also sets the static base URL from serviceURL, keeping its single trailing
		// slash.
		AGOF agof = parser.parseAgof(q("{'data':{'serviceURL':'http://svc.example/','agof':{'site':'s','application':'a'}}}"));
		assertEquals("s", agof.getSite());
		assertEquals("http://svc.example/", Client.MAIN_BASE_URL);
	}
}
