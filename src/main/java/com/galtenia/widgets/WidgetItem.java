/*
 * Holds one prospekt item read from the content JSON; a field is filled only when its key is
 * present and otherwise stays null or 0.
 */
package com.galtenia.widgets;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetItem {

	public String url;
	public String merchantName;
	public String title;
	public String validFrom;
	public long contentID;
	
	public WidgetItem(JSONObject jsObj, int number) {
		try {
			if (jsObj.has("imageURL")) {
				// The number follows "/02/00", so number 3 gives imageURL + "/02/003.jpeg", and
				// numbers above 9 add a digit.
				url = jsObj.getString("imageURL") + "/02/00" + number + ".jpeg" ;
			}
			if (jsObj.has("merchantName")) {
				merchantName = jsObj.getString("merchantName");
			}
			if (jsObj.has("title")) {
				title = jsObj.getString("title");
			}
			if (jsObj.has("validFrom")) {
				validFrom = jsObj.getString("validFrom");
			}
			if (jsObj.has("contentId")) {
				contentID = jsObj.getLong("contentId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
