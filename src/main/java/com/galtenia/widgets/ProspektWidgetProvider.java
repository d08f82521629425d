/*
 * Drives the home-screen prospekt widget. An update starts ProspektWidgetService, which draws the
 * first item and wires three views to broadcasts that come back here. onReceive turns back and
 * next broadcasts into a wrapping move through the service's static item list, shows that item's
 * bitmap and texts, and re-arms the views with the new position so the next click continues from
 * there. A click on the image opens ProspectActivity for the item's content id, or restarts the
 * service when no id was attached. Widget ids are kept in a static field for restartService.
 */
package com.galtenia.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galtenia.activities.ProspectActivity;

import de.melteNia.androidWeb.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ProspektWidgetProvider extends AppWidgetProvider {
	
	
	
	private static String T = ProspektWidgetProvider.class.getSimpleName();
	public static final String EXTRA_PROSPECT_ID = "EXTRA_PROSPECT_ID";
	public static final String EXTRA_PROSPECT_PAGE = "EXTRA_PROSPECT_PAGE";
	public static final String ACTION_WIDGET_CLICK = "ActionReceiverClick";
	public static final String ACTION_WIDGET_RIGHT_CLICK = "ActionReceiverRight";
	public static final String ACTION_WIDGET_LEFT_CLICK = "ActionReceiverLeft";
	public static String POSITION = "position";
	
	/**
	 * Ids from the last APPWIDGET_UPDATE broadcast; being static, they last only as long as the
	 * process.
	 */
	private static int[] mWidgetIds;
	
	@Override
	public void onEnabled(Context context) {
		
		Log.e(T, "onEnabled");

	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.e(T, "onUpdate");
		
		// Loading and first drawing happen in the service, which stops itself once every id in
		// appWidgetIds is drawn.
		Intent intent = new Intent(context, ProspektWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

		Log.e(T, "startService now");
		context.startService(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches the standard widget actions, so an update broadcast reaches onUpdate
		// and starts the service before the custom handling below.
		super.onReceive(context, intent);
		
		Log.i(T, intent.getAction());
	
 		String action = intent.getAction();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A fresh RemoteViews is built on each broadcast, and only what is set on it below is
		// applied when it is pushed.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prospekt);
		int widget_id = 0;
		int position = 0;
		
		// Only update broadcasts refresh the cached ids; click broadcasts carry a single
		// EXTRA_APPWIDGET_ID instead.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			mWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			Log.i(T, "ids size " + mWidgetIds.length);
		} 

		// An intent without extras makes getExtras() return null, and the catch leaves widget_id
		// and position at 0.
		try {
			widget_id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			position = intent.getExtras().getInt(POSITION);
		} catch (NullPointerException e) {
		    e.printStackTrace();
		}
		// Resets a stale position to the first item; 5 against a list that now holds 4 items
		// becomes 0, and a null list also gives 0.
		if (ProspektWidgetService.mWidgetItems == null || position < 0
				|| position >= ProspektWidgetService.mWidgetItems.size()) {
			position = 0;
		}
		
		// Broadcasts built by getNavigationIntent always carry the widget id, so only intents
		// without a valid one skip the handling.
		if (widget_id != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        
			
			if (action.equals(ACTION_WIDGET_LEFT_CLICK)) {
				Log.i(T, "left Click");
				// decPosition wraps, so 0 becomes mCount - 1 = 3; -1 means the list is empty, and
				// a reload is started instead.
				position = decPosition(position);
				Log.e(T, "position " + position);
				if (position >= 0) {
					// get relies on the list holding mCount items, which loadWidgetItems
					// guarantees whenever it adds any.
					WidgetItem item = ProspektWidgetService.mWidgetItems.get(position);
					Log.e(T, "mWidgetItems url " + item.url);
					setDataToRemoteViews(remoteViews, item);
				} else {
					restartService(context);
				}
				Log.i(T, "id" + widget_id);
			}
			else if (action.equals(ACTION_WIDGET_RIGHT_CLICK)) {
				Log.i(T, "right Click");
				position = incPosition(position);
				Log.e(T, "position " + position);
				if (position >= 0) {
					WidgetItem item = ProspektWidgetService.mWidgetItems.get(position);
					Log.e(T, "mWidgetItems url " + item.url);
					setDataToRemoteViews(remoteViews, item);
				} else {
					restartService(context);
				}
			}
			else if (action.equals(ACTION_WIDGET_CLICK) && !intent.hasExtra(EXTRA_PROSPECT_ID)) {
				// An image click without a content id means the items were missing when the intent
				// was built; the service stops itself after each run, so starting it creates it
				// anew and reloads the items in onCreate.
				restartService(context);
			}
			else if (action.equals(ACTION_WIDGET_CLICK)) {

				Intent clickIntent = new Intent(context, ProspectActivity.class);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Passes the clicked item's content id on, and the page sent is always 1.
				clickIntent.putExtra(EXTRA_PROSPECT_ID, Long.valueOf(intent.getLongExtra(EXTRA_PROSPECT_ID, 0L)));
				clickIntent.putExtra(EXTRA_PROSPECT_PAGE, 1);
				context.startActivity(clickIntent);
					
			}  
		}
		// Re-arming all three views with the current position is what carries the navigation
		// state, since each PendingIntent holds the position as an extra and FLAG_UPDATE_CURRENT
		// replaces the older extras.
		remoteViews.setOnClickPendingIntent(R.id.imageButton_back, ProspektWidgetService.getNavigationIntent(context, widget_id, R.id.imageButton_back, position));
		remoteViews.setOnClickPendingIntent(R.id.imageButton_next, ProspektWidgetService.getNavigationIntent(context, widget_id, R.id.imageButton_next, position));
		remoteViews.setOnClickPendingIntent(R.id.imageView, ProspektWidgetService.getNavigationIntent(context, widget_id, R.id.imageView, position));
		
		
		// If the update throws NullPointerException, the user is asked to check the connection.
		try {
			appWidgetManager.updateAppWidget(widget_id, remoteViews);
		} catch (NullPointerException e) {
		    e.printStackTrace();
		    Toast.makeText(context, "Check your internet connection please", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The image is downloaded on the calling thread, and a failed download leaves a null bitmap.
	 */
	private void setDataToRemoteViews(RemoteViews remoteViews, WidgetItem item) {
		remoteViews.setImageViewBitmap(R.id.imageView, loadBitmap(item.url));
		String changeText = item.merchantName + " - " + item.title;
		remoteViews.setTextViewText(R.id.widget_text_title, changeText);
		remoteViews.setTextViewText(R.id.widget_valid_text, item.validFrom);
	}
	
	private void restartService(Context context) {
		// after a process restart the ids of the update are gone; the manager still knows them
		if (mWidgetIds == null)
			mWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ProspektWidgetProvider.class));
		// The service redraws every cached id, not just the clicked widget.
		Intent intent = new Intent(context, ProspektWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mWidgetIds);
		Log.i(T, "restartService now");
		Log.i(T, "ids size " + mWidgetIds.length);
		context.startService(intent);
	}
	
	/**
	 * Opens the URL stream, decodes it and closes it; on a malformed URL or an I/O error the
	 * stream stays null, decodeStream gets null and the result is null.
	 */
	public static Bitmap loadBitmap(String url) {
	    Bitmap bitmap = null;
	    InputStream in = null;
	    try {
	        in = new URL(url).openStream();
	    } catch (MalformedURLException e) {
	        Log.w(T, "MalformedURLException " + url);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    bitmap = BitmapFactory.decodeStream(in);
	    if (in != null)
	        try {
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    return bitmap;
	}
	
	/**
	 * Wraps after the last of mCount items, so with mCount 4 position 3 becomes 0; an empty list
	 * returns -1 so the caller restarts the service.
	 */
	private int incPosition(int position) {
		if (ProspektWidgetService.mWidgetItems.size() == 0) {
			return -1;
		}
		else {
		return (position + 1 > ProspektWidgetService.mCount - 1) ? 0 : position+1;
		}
	}
	
	/**
	 * Mirrors incPosition: 0 becomes mCount - 1, and an empty list returns -1.
	 */
	private int decPosition(int position) {
		if (ProspektWidgetService.mWidgetItems.size() == 0) {
			return -1;
		}
		else {
		return (position - 1 < 0 ? ProspektWidgetService.mCount - 1 : position - 1) ;
		}
	}
}
