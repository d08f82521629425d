/*
 * Turns JSON strings from the server into client model objects: the app menu, tracking site data,
 * downloadable resource lists, a prospekt with its page images and overlays, related prospekts, a
 * city, branches and a shortened URL. Each public parse method reads a top-level "data" member and
 * fills a fresh model object. Required keys are read with getters that throw JSONException up to
 * the caller, while optional blocks are either checked with has() or wrapped in try/catch so that
 * a missing block only logs a stack trace. Some methods also write shared state: the static base
 * URLs on Client and values in SavePref.
 */
package com.galtenia.client;

import android.content.Context;

import com.galtenia.SavePref;
import com.galtenia.overlay.OverlayDetails;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.util.Log;

import de.myprospekt.androidWeb.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	private String TAG = "Parser";
	/**
	 * Drawable ids for menu icons. Positions matter: filterMenuDrawable picks entries by index (0
	 * board, 30 map, 31 merchants, 32 more, 33 prospects, 34 search, 35 warenkorb, 36 privacy), so
	 * inserting or reordering entries shifts those fallbacks.
	 */
	int imgIds[] = { R.drawable.board, R.drawable.categories,
			R.drawable.category_2, R.drawable.category_3,
			R.drawable.category_4, R.drawable.category_5,
			R.drawable.category_6, R.drawable.category_7,
			R.drawable.category_8, R.drawable.category_9,
			R.drawable.category_10, R.drawable.category_11,
			R.drawable.category_12, R.drawable.category_13,
			R.drawable.category_14, R.drawable.category_15,
			R.drawable.category_16, R.drawable.category_17,
			R.drawable.category_18, R.drawable.category_19,
			R.drawable.category_20, R.drawable.category_21,
			R.drawable.category_22, R.drawable.category_25,
			R.drawable.category_27, R.drawable.category_28,
			R.drawable.category_29, R.drawable.category_30,
			R.drawable.category_31, R.drawable.category_32, R.drawable.map,
			R.drawable.merchants, R.drawable.more, R.drawable.prospects,
			R.drawable.search, R.drawable.warenkorb, R.drawable.privacy };
	/**
	 * Reads data.serviceURL, the optional gallery settings and the menu array, storing side values
	 * in preferences as it goes. Keys serviceURL, menu, menuStartIdx, clearCache and each item's
	 * name, shortName and url are required, so a missing one aborts the parse with JSONException.
	 */
	public Menu parseMenu(String json, Context context) throws JSONException {
		Menu menu = new Menu();
		SavePref save_pref = new SavePref(context);
		JSONObject jsonObject = new JSONObject(json);
		JSONObject data = jsonObject.getJSONObject("data");
		String meinUrl = data.getString("serviceURL");
		// Only one trailing slash is removed, e.g. "host/api/" becomes "host/api" and "host/api//"
		// becomes "host/api/".
		if (meinUrl.endsWith("/"))
			meinUrl = meinUrl.substring(0, meinUrl.length() - 1);
		if (meinUrl != null && meinUrl.length() > 0) {
			// The trimmed URL becomes the process-wide base URL and is also persisted as
			// "main_url", so it survives restarts.
			Client.MAIN_BASE_URL = meinUrl;
			save_pref.setString("main_url", meinUrl);
			Log.e("Parser", "serviceURL " + meinUrl);
		}

		// Collects the indices of menu items flagged "nocache". Only the key's presence counts,
		// not its value.
		JSONArray menuNotLoad = new JSONArray();

		// get gallery config data
		{
			// The gallery block is optional: if it or either key is missing, the exception is only
			// logged, and any key already read has been saved. For example, if trackingEnabled is
			// present but changeBackgroundDelay is not, gal_stat is saved and gal_delay keeps its
			// old value.
			try {
				JSONObject galleryData = data.getJSONObject("gallery");
				// gal_stat
				int gal_stat = galleryData.getInt("trackingEnabled");
				save_pref.setInt("gal_stat", gal_stat);
				// gal_delay
				int gallery_Dellay = galleryData.getInt("changeBackgroundDelay") * 1000;
				save_pref.setInt("gal_delay", gallery_Dellay);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONArray menuData = data.getJSONArray("menu");
		menu.setItems(new ArrayList<MenuItem>());
		for (int i = 0; i < menuData.length(); i++) {
			JSONObject jsonItem = menuData.getJSONObject(i);
			MenuItem menuItem = new MenuItem();
			menuItem.setName(jsonItem.getString("name"));
			menuItem.setShortName(jsonItem.getString("shortName"));
			menuItem.setUrl(jsonItem.getString("url"));
			if (jsonItem.has("nocache"))
				menuNotLoad.put(i);
			if (jsonItem.has("category"))
				menuItem.setCategory(jsonItem.getString("category"));
			// Must run after setShortName and setName, because the icon lookup reads both.
			filterMenuDrawable(context, menuItem);
			menu.getItems().add(menuItem);
		}
		// Stored as the JSON text of the index list, e.g. items 0 and 2 flagged gives "[0,2]";
		// with no flagged items it stores "[]".
		save_pref.setString("controled_tab", menuNotLoad.toString());
		menu.setStartIndex(data.getInt("menuStartIdx"));
		// Any value other than 1, including 0 or 2, means false.
		menu.setClearCache(data.getInt("clearCache") == 1);
		return menu;
	}

	/**
	 * Picks the menu icon in two stages. First it compares the item's shortName, ignoring case,
	 * with the resource entry name of each id in imgIds and takes the first match, e.g. shortName
	 * "Search" matches the entry "search". If nothing matches, it falls back to fixed display
	 * names mapped to imgIds positions, and otherwise to category_19. getShortName and getName
	 * must be non-null here.
	 */
	private void filterMenuDrawable(Context context, MenuItem menuItem) {
		boolean isFound = false;
		for (int i = 0; i < imgIds.length; i++) {
			int id = imgIds[i];
			// Resource names are looked up again on every call, so the cost grows with imgIds
			// length times menu size.
			String name = context.getResources().getResourceEntryName(id);
			if (menuItem.getShortName().equalsIgnoreCase(name)) {
				menuItem.setDrawableResource(id);
				isFound = true;
				break;
			}
		}

		if (!isFound) {
			if (menuItem.getName().equalsIgnoreCase("Meine Pinnwand"))
				menuItem.setDrawableResource(imgIds[0]);
			else if (menuItem.getName().equalsIgnoreCase("Kartenansicht"))
				menuItem.setDrawableResource(imgIds[30]);
			else if (menuItem.getName().equalsIgnoreCase("Einstellungen"))
				menuItem.setDrawableResource(imgIds[32]);
			else if (menuItem.getName().equalsIgnoreCase("Prospekte"))
				menuItem.setDrawableResource(imgIds[33]);
			else if (menuItem.getName().equalsIgnoreCase("Gesch\u00e4fte"))
				menuItem.setDrawableResource(imgIds[31]);
			else if (menuItem.getName().equalsIgnoreCase("Suche"))
				menuItem.setDrawableResource(imgIds[34]);
			else if (menuItem.getName().equalsIgnoreCase("Mein Warenkorb"))
				menuItem.setDrawableResource(imgIds[35]);
			else if (menuItem.getName().equalsIgnoreCase("Privacy"))
				menuItem.setDrawableResource(imgIds[36]);
			else
				menuItem.setDrawableResource(R.drawable.category_19);
		}
	}

	/**
	 * Builds the AGOF object from data.agof.site and data.agof.application. Unlike parseMenu, it
	 * sets the static base URL from serviceURL without trimming a trailing slash and without
	 * saving it to preferences.
	 */
	public AGOF parseAgof(String json) throws JSONException {
		AGOF agof = null;
		JSONObject jsonObject = new JSONObject(json);
		JSONObject data = jsonObject.getJSONObject("data");
		JSONObject agofData = data.getJSONObject("agof");
		agof = new AGOF();
		agof.setSite(agofData.getString("site"));
		agof.setApplication(agofData.getString("application"));
		String meinUrl = data.getString("serviceURL");
		if(meinUrl!=null&&meinUrl.length()>0)
		{
			Client.MAIN_BASE_URL = meinUrl;
			Log.e("Parser", "serviceURL " + meinUrl);
		}
		return agof;
	}

	/**
	 * Each entry in the data array needs url and local. Its time comes from "timestamp" if
	 * present, otherwise from "time". Both are read as strings and parsed to long, so a
	 * non-numeric value throws NumberFormatException rather than JSONException.
	 */
	public ResourcesInfo parseResources(String json) throws JSONException {
		ResourcesInfo resources = new ResourcesInfo();
		JSONObject jsonObject = new JSONObject(json);
		JSONArray data = jsonObject.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject jsonItem = data.getJSONObject(i);
			ResourceItem item = new ResourceItem();
			item.setUrl(jsonItem.getString("url"));
			item.setLocal(jsonItem.getString("local"));
			if (jsonItem.has("timestamp"))
				item.setTime(Long.parseLong(jsonItem.getString("timestamp")));
			else
				item.setTime(Long.parseLong(jsonItem.getString("time")));
			resources.getResourceItems().add(item);
		}
		return resources;
	}

	/**
	 * Low makes parseProspekt use the desired detail's mobile resolutions instead of its WLAN
	 * ones.
	 */
	public enum ProspectMode {
		Normal, Low
	};

	/**
	 * Builds a prospekt from the data object in five steps: optional merchant ids and names,
	 * per-page overlays, the validTo date, the gallery settings, and then one ProspektImage per
	 * page with a URL for each selected resolution. Keys validTo, id, numberOfPages, imageURL and
	 * imageDimensions are required.
	 */
	public Prospekt parseProspekt(String content, int windowWidth, int windowHeight, ProspectMode prospectMode, ContentDetail desiredDetail) throws JSONException {
		Prospekt prospekt = new Prospekt();
		prospekt.setImages(new ArrayList<ProspektImage>());

		JSONObject obj_event = new JSONObject(content);
		JSONObject obj_data = (JSONObject) obj_event.get("data");

		// These four fields are optional and keep the Prospekt defaults when absent. The merchant
		// name must be set before the overlay loop because each overlay copies it.
		if (obj_data.has("merchantId"))
			prospekt.setMerchantId(obj_data.getLong("merchantId"));
		if (obj_data.has("merchantName"))
			prospekt.setMerchantName(obj_data.getString("merchantName"));
		if (obj_data.has("merchantCategoryId"))
			prospekt.setMerchantCategoryId(obj_data.getLong("merchantCategoryId"));
		if (obj_data.has("contentId"))
			prospekt.setContentId(obj_data.getLong("contentId"));

		// If any page or overlay fails to parse, setOverlays_pages is skipped, so the prospekt
		// keeps no overlays at all rather than a partial list, and parsing continues.
		try {
			ArrayList<OverlayDetails> overlays_pages = new ArrayList<OverlayDetails>();
			JSONArray jsonPagesArray = obj_data.getJSONArray("pages");
			for (int k = 0; k < jsonPagesArray.length(); k++) {
				OverlayDetails o_details = new OverlayDetails();
				JSONObject jsonPage = (JSONObject) jsonPagesArray.get(k);
				int page_number = jsonPage.getInt("pageNumber");
				o_details.setPage(page_number);
				JSONArray jsonOverlays = jsonPage.getJSONArray("overlays");
				for (int i = 0; i < jsonOverlays.length(); i++) {
					JSONObject jsonOverlay = jsonOverlays.getJSONObject(i);
					createOverlayPoint(jsonOverlay, o_details, prospekt.getMerchantName());
				}
				overlays_pages.add(o_details);
			}
			prospekt.setOverlays_pages(overlays_pages);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Reformats the server timestamp pattern yyyy-MM-dd HH:mm:ss to dd.MM.yyyy. A value that
		// does not parse leaves validTo as an empty string instead of failing the whole prospekt.
		String inputFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat inputPattern = new SimpleDateFormat(inputFormat, Locale.US);
		String outputFormat = "dd.MM.yyyy";
		SimpleDateFormat outputPattern = new SimpleDateFormat(outputFormat, Locale.US);
		String validTo = obj_data.getString("validTo");

		try {
			Date d = inputPattern.parse(validTo);
			String output = outputPattern.format(d);
			prospekt.setValidTo(output);
		} catch (ParseException e) {
			prospekt.setValidTo("");
			e.printStackTrace();
		}

		String original_contentId = obj_data.getString("id");
		int numberOfPages = obj_data.getInt("numberOfPages");
		String imageURL = obj_data.getString("imageURL");
		
		// filter for top_related_url
		String top_related_url = imageURL;
		// Cuts imageURL just after "Data" plus one more character. For example, "host/Data/a/b"
		// gives indexOf 5, then index 10, then "host/Data/". The result, or the full imageURL when
		// "Data" is absent, is stored in the static Client.TOP_RELATED_URL.
		if(top_related_url.contains("Data"))
		{
			int index = top_related_url.indexOf("Data");
			if (index != -1)
			    index+=5;
			top_related_url = top_related_url.substring(0,index);
		}
		if(top_related_url!=null&&top_related_url.length()>0)
		{
			Client.TOP_RELATED_URL = top_related_url;
			Log.e("Parser", "top_related_url " + top_related_url);
		}
		// The gallery block is optional. showOnLoad arrives in seconds and is stored in
		// milliseconds, e.g. 3 becomes 3000.
		try {
			JSONObject galleryData = obj_data.getJSONObject("gallery");
			int showOnLoad = galleryData.getInt("showOnLoad");
			prospekt.setShowOnLoad(showOnLoad * 1000);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// now the image data
		List<Dimension> dimensions = new ArrayList<Dimension>();
		// get the image dimensions offered
		JSONArray json_dimensions = (JSONArray) obj_data.get("imageDimensions");
		for (int i = 0; i < json_dimensions.length(); i++) {
			JSONObject obj_dimension = (JSONObject) json_dimensions.get(i);

			Dimension dimension = new Dimension();
			dimension.name = obj_dimension.getString("name");
			dimension.width = obj_dimension.getInt("width");
			dimension.height = obj_dimension.getInt("height");

			dimensions.add(dimension);
		}
		// The gallery image uses the dimension named "06" whatever the mode. If several dimensions
		// have that name the last one wins, and if none does the quality keeps its defaults.
		ProspektImageQuality galleryImageQuality = new ProspektImageQuality();


		// do not filter dimensions for gallery
		for (Dimension dimension : dimensions) {
			if (dimension.name.equals("06")) {
				galleryImageQuality.setQuality(dimension.name);
				galleryImageQuality.setWidth(dimension.width);
				galleryImageQuality.setHeight(dimension.height);
				galleryImageQuality.setnumberOfPages(numberOfPages);
			}
		}

		// filter dimensions for normal quality
		List<Dimension> filteredDimensions = new ArrayList<Dimension>();
		// Picks which two dimension names to keep: the page and zoom resolutions for WLAN, or for
		// mobile in Low mode.
		String wlanPageRes = desiredDetail.getWlanPageRes();
		String wlanZoomRes = desiredDetail.getWlanZoomRes();
		if (prospectMode == ProspectMode.Low) {
			wlanPageRes = desiredDetail.getMobilePageRes();
			wlanZoomRes = desiredDetail.getMobileZoomRes();
		}

		// Keeps dimensions in server order. A dimension whose name equals both the page and the
		// zoom resolution is added twice, and an empty result means pages get no qualities.
		for (Dimension dimension : dimensions) {
			Log.w("T", "dimension unfiltered" + dimension.name);
			if (dimension.name.equals(wlanPageRes)) {
				filteredDimensions.add(dimension);
			}
			if (dimension.name.equals(wlanZoomRes)) {
				filteredDimensions.add(dimension);
			}
		}
		dimensions = filteredDimensions;
		for (Dimension dimension : dimensions) {
			Log.w("T", "dimension filtered" + dimension.name);
		}

		// Pages are numbered from 1 and padded to three digits, e.g. 7 becomes "007", 42 becomes
		// "042" and 120 stays "120". With numberOfPages 0 no images are created and the gallery
		// URL is never set.
		for (int i = 1; i <= numberOfPages; i++) {
			String deliver_contentId = "" + i;
			if (i < 10) {
				deliver_contentId = "00" + i;
			} else if (i < 100) {
				deliver_contentId = "0" + i;
			}

			// set the thumbnail image

			ProspektImage remoteImage = new ProspektImage();
			// Image ids combine the data id and the padded page, e.g. id "abc" and page 3 give
			// "abc_003".
			remoteImage.setId(original_contentId + "_" + deliver_contentId);
			remoteImage.setAbsoluteUrl(imageURL + "/");
			// set the gallery image
			if (i == 1) {
				// Only the first page supplies the gallery image URL, in the form
				// imageURL/quality/001.jpeg.
				galleryImageQuality.setUrl(imageURL + "/" + galleryImageQuality.getQuality() + "/" + deliver_contentId + ".jpeg");
			}

			// set the other images
			for (Dimension dimension : dimensions) {
				ProspektImageQuality remoteImageQuality = new ProspektImageQuality();
				remoteImageQuality.setQuality(dimension.name);
				remoteImageQuality.setWidth(dimension.width);
				remoteImageQuality.setHeight(dimension.height);
				// Each quality URL has the form imageURL/dimensionName/page.jpeg, e.g.
				// imageURL/04/012.jpeg for dimension "04" on page 12.
				remoteImageQuality.setUrl(imageURL + "/" + dimension.name + "/" + deliver_contentId + ".jpeg");
				remoteImageQuality.setnumberOfPages(numberOfPages);
				remoteImage.getQualities().add(remoteImageQuality);
			}

			prospekt.getImages().add(remoteImage);

		}


		prospekt.setGalleryImageQuality(galleryImageQuality);

		return prospekt;
	}

	/**
	 * Builds a single image for page "001" using every offered dimension, with no resolution
	 * filtering. The id is the data id plus "_001", and numberOfPages is copied into each quality.
	 */
	public ProspektImage parseAbsoluteImage(String content) throws JSONException {
		Log.w(TAG,"parseAbsoluteImage");
		
        JSONObject obj_event = new JSONObject(content);  
        JSONObject obj_data = (JSONObject) obj_event.get("data");
        String original_contentId = "001";
        
        String contentId = obj_data.getString("id");
        String imageURL = obj_data.getString("imageURL");
        int numberOfPages = obj_data.getInt("numberOfPages");
        
        // get the image dimensions offered
        List<Dimension> dimensions = new ArrayList<Dimension>();
        JSONArray json_dimensions = (JSONArray) obj_data.get("imageDimensions");
        for (int i=0; i<json_dimensions.length(); i++) {
                JSONObject obj_dimension = (JSONObject) json_dimensions.get(i);

                Dimension dimension = new Dimension();
                dimension.name = obj_dimension.getString("name");
                dimension.width = obj_dimension.getInt("width");
                dimension.height = obj_dimension.getInt("height");

                dimensions.add(dimension);
        }
        
        ProspektImage remoteImage = new ProspektImage();
        remoteImage.setId(contentId+"_"+original_contentId);
        remoteImage.setAbsoluteUrl(imageURL+ "/");
        
        for (Dimension dimension : dimensions) {
                ProspektImageQuality remoteImageQuality = new ProspektImageQuality(); 
                remoteImageQuality.setQuality(dimension.name);
                remoteImageQuality.setWidth(dimension.width);
                remoteImageQuality.setHeight(dimension.height);
                remoteImageQuality.setUrl(imageURL + "/" + dimension.name  + "/" + original_contentId + ".jpeg");
                remoteImageQuality.setnumberOfPages(numberOfPages);
                remoteImage.getQualities().add(remoteImageQuality);
        }
        return remoteImage;
	}
	
	/**
	 * Every field is required for every entry, so one incomplete entry aborts the whole list.
	 * merchantId and the validity dates are kept as strings, not converted.
	 */
	public ArrayList<RelatedProspektImage> parseRelated(String content) throws JSONException {
		Log.w(TAG,"parseRelated");
		ArrayList<RelatedProspektImage> ids = new ArrayList<RelatedProspektImage>();
		JSONObject obj_event = new JSONObject(content);
		JSONArray prospekts_json = obj_event.getJSONArray("data");
		for (int i = 0; i < prospekts_json.length(); i++) {
			RelatedProspektImage remoteImage = new RelatedProspektImage();
			JSONObject e = prospekts_json.getJSONObject(i);
			remoteImage.setId(e.getString("contentId"));
			remoteImage.setMerchantName(e.getString("merchantName"));
			remoteImage.setMerchantId(e.getString("merchantId"));
			remoteImage.setPages(e.getInt("numberOfPages"));
			remoteImage.setTitle(e.getString("contentTitle"));
			remoteImage.setValidFrom(e.getString("validFrom"));
			remoteImage.setValidTo(e.getString("validTo"));
			ids.add(remoteImage);
		}
		return ids;

	}
	
	/**
	 * lat and lng are read as strings and parsed to float, so a malformed value throws
	 * NumberFormatException. The raw response is kept on the Location through setJson.
	 */
	public Location parseCity(String content) throws JSONException {
		Log.w(TAG,"parseCity");
        Location city = new Location();
        JSONObject obj_event = new JSONObject(content);  
        JSONObject obj_data = obj_event.getJSONObject("data");
		city.setArea(obj_data.getString("area"));
		city.setCity(obj_data.getString("city"));
		city.setCountryCode(obj_data.getString("countryCode"));
		city.setLat(Float.parseFloat(obj_data.getString("lat")));
		city.setLng(Float.parseFloat(obj_data.getString("lng")));
		city.setLocationId(obj_data.getInt("locationId"));
		city.setZip(obj_data.getString("zip"));
		city.setJson(content);
		return city;
	}

	/**
	 * Only the data array itself is required. Each missing branch field becomes "-" via
	 * getStringJson, so branches are never dropped for incomplete data.
	 */
	public ArrayList<BranchContent> parseBranches(String json)
			throws JSONException {
		JSONObject obj_event = new JSONObject(json);
		JSONArray branchesJson = obj_event.getJSONArray("data");

		ArrayList<BranchContent> branches_info = new ArrayList<BranchContent>();
		for (int i = 0; i < branchesJson.length(); i++) {
			JSONObject objectBranch = branchesJson.getJSONObject(i);
			BranchContent content = new BranchContent();
			content.setBranchName(getStringJson(objectBranch, "branchName"));
			content.setBusinessHours(getStringJson(objectBranch, "businessHours"));
			content.setCity(getStringJson(objectBranch, "city"));
			content.setDistance(getStringJson(objectBranch, "distance"));
			content.setLat(getStringJson(objectBranch, "lat"));
			content.setLng(getStringJson(objectBranch, "lng"));
			content.setPhone(getStringJson(objectBranch, "phone"));
			content.setStreet(getStringJson(objectBranch, "street"));
			content.setZip(getStringJson(objectBranch, "zip"));
			branches_info.add(content);
		}
		return branches_info;
	}

	/**
	 * Returns data.url from the shortener response after logging the raw JSON.
	 */
	public String parseUrlShortener(String json) throws JSONException {
		Log.e(TAG, "::parseUrlShortener:"+json);
		JSONObject json_arr = new JSONObject(json);
		JSONObject json_data = json_arr.getJSONObject("data");
		return json_data.getString("url");
	}

	/**
	 * Returns "-" instead of throwing when the key is missing. Because getString converts values
	 * to text, a numeric field such as a distance also comes back as a string.
	 */
	private String getStringJson(JSONObject objectBranch, String name) {
		String result = "-";
		try {
			result = objectBranch.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * A trailing double quote is removed, e.g. abc" becomes abc, and in that case any other quotes
	 * stay. Otherwise every quote is encoded, e.g. a"b becomes a%22b.
	 */
	private String filterURL(String url) {
		if (url.endsWith("\""))
			return url.substring(0, url.length() - 1);
		else
			return url.replaceAll("\"", "%22");

	}

	/**
	 * Creates one overlay detail and adds it to the page's OverlayDetails. Keys id and action are
	 * required. The url, data, area and point blocks are optional, and inside a present block
	 * every listed key is required. Area takes precedence over point when both exist, and with
	 * neither the region type is not set.
	 */
	private void createOverlayPoint(JSONObject jsonOverlay,
			OverlayDetails o_details, String merchantName) throws JSONException {

		OverlayDetails.OverlayDetail detail = o_details.createOverlayDetail();
		detail.setMerchantName(merchantName);

		detail.setId(jsonOverlay.getString("id"));

		// Matched ignoring case: link and external_link have their own types, and every other
		// action, including an unknown one, becomes a popup.
		String action = jsonOverlay.getString("action");
		if (action.equalsIgnoreCase("link"))
			detail.setMainType(OverlayDetails.MainType.LINK);
		else if (action.equalsIgnoreCase("external_link"))
			detail.setMainType(OverlayDetails.MainType.EXTERNAL_LINK);
		else
			detail.setMainType(OverlayDetails.MainType.POPUP);

		if (jsonOverlay.has("url")) {
			String url = jsonOverlay.getString("url");
			detail.setWebUrl(filterURL(url));
		}

		if (jsonOverlay.has("data")) {
			JSONObject data = jsonOverlay.getJSONObject("data");
			detail.setCurrency(data.getString("currency"));
			detail.setDescription(data.getString("description"));
			detail.setImageURL(data.getString("imageURL"));
			detail.setLinkText(data.getString("linkText"));
			detail.setPrice(data.getDouble("price"));
			detail.setProductId(data.getInt("productId"));
			detail.setTitle(data.getString("title"));
			detail.setType(data.getString("type"));
			detail.setUrl(data.getString("url"));
		}

		if (jsonOverlay.has("area")) {
			JSONObject area = jsonOverlay.getJSONObject("area");
			detail.setRegionType(OverlayDetails.RegionType.AREA);
			// x1, y1, x2 and y2 are stored unchanged as left, top, width and height. No
			// subtraction is done here.
			double left = area.getDouble("x1");
			double top = area.getDouble("y1");
			double width = area.getDouble("x2");
			double height = area.getDouble("y2");
			detail.setLeft(left);
			detail.setTop(top);
			detail.setWidth(width);
			detail.setHeight(height);
			OverlayDetails.OverlayDetail.StyleHolder styleHolder = detail.createStyle();
			if (jsonOverlay.has("style")) {
				JSONObject style = jsonOverlay.getJSONObject("style");
				styleHolder.setBackgroundColor(style
						.getString("backgroundColor"));
				styleHolder.setBorderColor(style.getString("borderColor"));
				styleHolder.setBorderWidth(style.getInt("borderWidth"));
				styleHolder.setOpacity(style.getDouble("opacity"));
			} else {
				styleHolder.setBackgroundColor("#ff7200");
				styleHolder.setBorderColor("#ff7200");
				styleHolder.setBorderWidth(2);
			}
		} else if (jsonOverlay.has("point")) {
			JSONObject point = jsonOverlay.getJSONObject("point");
			detail.setRegionType(OverlayDetails.RegionType.POINT);
			double left = point.getDouble("x1");
			double top = point.getDouble("y1");
			detail.setLeft(left);
			detail.setTop(top);
		}

		if (detail != null) {
			o_details.addOverlayDetail(detail);
		}
	}

	/**
	 * Holds one entry of imageDimensions: its name, which is matched against quality names, and
	 * its pixel size. It is non-static, so instances are created through a Parser.
	 */
	public class Dimension {
		public String name;
		public int width;
		public int height;
	}
}
