/*
 * Loads a fixed number of prospekt items from a JSON endpoint into a shared static list and draws
 * the first item on each widget id it is started with. onCreate does the download, and onStart
 * draws, wires the buttons and then calls stopSelf, so each later start creates the service again
 * and reloads. ProspektWidgetProvider reads mWidgetItems and mCount and builds its button intents
 * through getNavigationIntent, so list contents and positions must agree between the two classes.
 */
package com.galtenia.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import de.melteNia.androidWeb.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ProspektWidgetService extends Service {
	private static String T = ProspektWidgetService.class.getSimpleName();
	//load nr of prospects 
	public static int mCount = 4;
	private static String JSON_URL = "http://api.flyers.example/service/Content/getContentDetail?id=112241&dimensions=overlays,imageDimensions&appVersion=AndroidXT_5.01_0001&deviceId=DEVICE_ID_PLACEHOLDER&version=1.1";
	
	/**
	 * Null until the first load; each load replaces it, leaving it empty when the JSON could not
	 * be read and holding exactly mCount items otherwise.
	 */
	public static List<WidgetItem> mWidgetItems = null;
	
	@Override
	public void onCreate() {

		Log.e(T, "onCreate");
		// Runs before onStart, so the list is filled by the time widgets are drawn.
		loadWidgetItems();
	}

	/**
	 * Loads the leaflet items into mWidgetItems. The stack widget's factory loads through it too.
	 */
	static void loadWidgetItems() {
		Log.i(T, "count = " + mCount);
		// The list is replaced before loading, so a failed load leaves an empty list rather than
		// the previous items.
		mWidgetItems = new ArrayList<WidgetItem>();
		JSONObject jsObj = null;
		
		try {
			// A failed request passes nulls on, and the NullPointerException catch turns that into
			// a null jsObj.
			jsObj = loadJSON().getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		    e.printStackTrace();
		}

		if (jsObj != null) {
			// Items are numbered from 1, and each builds its image URL from that number while
			// reading the same JSON object.
			for (int i = 1; i <= mCount; i++) {
				Log.e(T, "onJsonLoad item:" + i);
				mWidgetItems.add(new WidgetItem(jsObj, i));
			}
		}
		else {
			Log.w(T, "wrong JSON");
		}
	}

	  
	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(T, "onStart");
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		
		Log.i(T, "" + widgetIds.length);
		
		if (mCount != 0) {
			for (int widgetId : widgetIds) {
				RemoteViews rView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_prospekt);
				try {
				// An empty list after a failed load makes get(0) throw, and the catch shows a
				// placeholder background instead.
				WidgetItem item = mWidgetItems.get(0);
				rView.setImageViewBitmap(R.id.imageView, ProspektWidgetProvider.loadBitmap(item.url));
				String changeText = item.merchantName + " - " + item.title;
				rView.setTextViewText(R.id.widget_text_title, changeText);
				rView.setTextViewText(R.id.widget_valid_text, item.validFrom);		
				} catch (IndexOutOfBoundsException e) {
					rView.setImageViewResource(R.id.imageView, R.drawable.widget_item_background);
				}
	
				// The buttons are armed with position 0, matching the item just drawn.
				addClickListeners(widgetManager, widgetId, rView);
				widgetManager.updateAppWidget(widgetId, rView);
			}
		}
		// Runs after all widgets are drawn; the next start creates the service again and reloads
		// in onCreate.
		stopSelf();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	void addClickListeners(final AppWidgetManager widgetManager, int widgetId, RemoteViews rView) {
		Log.e(T, "addClickListeners");
		rView.setOnClickPendingIntent(R.id.imageButton_back, ProspektWidgetService.getNavigationIntent(getApplicationContext(), widgetId, R.id.imageButton_back, 0));
		rView.setOnClickPendingIntent(R.id.imageButton_next, ProspektWidgetService.getNavigationIntent(getApplicationContext(), widgetId, R.id.imageButton_next, 0));
		rView.setOnClickPendingIntent(R.id.imageView, ProspektWidgetService.getNavigationIntent(getApplicationContext(), widgetId, R.id.imageView, 0));
	}
	
	
	/**
	 * Maps a view id to the broadcast action the provider handles, and unknown ids fall back to
	 * ACTION_APPWIDGET_UPDATE. The image intent gets the content id only when position is a valid
	 * index; otherwise the provider restarts the service.
	 */
	public static PendingIntent getNavigationIntent(Context context, int widgetId, int id, int position) {
		
		Intent intent = new Intent(context, ProspektWidgetProvider.class);		
		switch (id) {
		
				case R.id.imageButton_back : {
					intent.setAction(ProspektWidgetProvider.ACTION_WIDGET_LEFT_CLICK);
					break;
				}
				case R.id.imageButton_next : {
					intent.setAction(ProspektWidgetProvider.ACTION_WIDGET_RIGHT_CLICK);
					break;
				}
				case R.id.imageView: {
					
					intent.setAction(ProspektWidgetProvider.ACTION_WIDGET_CLICK);
					if ((mWidgetItems != null) && (!mWidgetItems.isEmpty())
							&& position >= 0 && position < mWidgetItems.size()) {
						intent.putExtra(ProspektWidgetProvider.EXTRA_PROSPECT_ID, mWidgetItems.get(position).contentID);
					}
					break;
				}
				default: {
					intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					break;
				}
		}
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(ProspektWidgetProvider.POSITION, position);
		            	
		// The widget id is the request code and the three intents differ by action, so they stay
		// distinct, while FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the
		// same action for that widget.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, 
				      PendingIntent.FLAG_UPDATE_CURRENT);
	
		return pendingIntent;
	}
	
	private static JSONObject loadJSON() {
		return connectAndLoadJSON(JSON_URL);
	}
	
	/**
	 * Issues a blocking GET and parses only the first line of the body as JSON. A failure at any
	 * stage is printed and passed on as null, and a null reader then throws NullPointerException
	 * out of this method, which loadWidgetItems catches.
	 */
	private static JSONObject connectAndLoadJSON(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGetRequest = new HttpGet(url);
		HttpResponse mHttpResponse = null;
		try {
			mHttpResponse = httpClient.execute(httpGetRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader bReader = null;
		try {
			bReader = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String json = null;
		try {
			json = bReader.readLine();
			bReader.close();
			httpClient.getConnectionManager().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject jsObj = null;
		try {
			jsObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObj;
	}
	
	
	/**
	 * True while a network is connected or connecting; no active network gives false.
	 */
	public static boolean isOnline(Context mContext) {
	 
	        ConnectivityManager cm =
	            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
	}
