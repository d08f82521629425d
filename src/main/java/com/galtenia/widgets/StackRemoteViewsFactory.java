/*
 * The widget host calls onDataSetChanged to refresh. That reloads the items through
 * ProspektWidgetService's static loader and then takes its static list, which getCount and
 * getViewAt read by position. onDestroy swaps in an empty list, so getCount reports 0 until the
 * next refresh.
 */
package com.galtenia.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galtenia.util.Log;

import de.melteNia.androidWeb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the stack widget one view per leaflet item that ProspektWidgetService loads: the page
 * image, "merchant - title" and the valid-from date. A tap fills in the item's position and leaflet
 * id for StackWidgetProvider's TOAST_ACTION template.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private String T = StackRemoteViewsFactory.class.getSimpleName();
	private final Context context;
	private List<WidgetItem> items = new ArrayList<WidgetItem>();

	public StackRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	public void onCreate() {
	}

	public void onDataSetChanged() {
		Log.d(T, "onDataSetChanged");
		ProspektWidgetService.loadWidgetItems();
		// The list is shared rather than copied, so later changes ProspektWidgetService makes to
		// mWidgetItems show up here directly.
		items = ProspektWidgetService.mWidgetItems;
	}

	public void onDestroy() {
		items = new ArrayList<WidgetItem>();
	}

	public int getCount() {
		return items.size();
	}

	public RemoteViews getViewAt(int position) {
		WidgetItem item = items.get(position);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.stack_widget_item);
		// The bitmap comes from ProspektWidgetProvider.loadBitmap, called synchronously each time
		// a view is built.
		rv.setImageViewBitmap(R.id.imageView, ProspektWidgetProvider.loadBitmap(item.url));
		rv.setTextViewText(R.id.widget_text_title, item.merchantName + " - " + item.title);
		rv.setTextViewText(R.id.widget_valid_text, item.validFrom);

		Intent fillInIntent = new Intent();
		// Example: the third card gets EXTRA_ITEM 2 together with its contentID.
		fillInIntent.putExtra(StackWidgetProvider.EXTRA_ITEM, position);
		fillInIntent.putExtra(StackWidgetProvider.EXTRA_PROSPECT_ID, item.contentID);
		rv.setOnClickFillInIntent(R.id.imageView, fillInIntent);
		return rv;
	}

	public RemoteViews getLoadingView() {
		// Null lets the host show its default loading view.
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}
}
