/*
 * Backs the collection-style widget. onUpdate binds each widget's stack view to StackWidgetService
 * as its remote adapter and sets one broadcast template for item clicks. A clicked item's fill-in
 * comes back here as TOAST_ACTION, and onReceive opens ProspectActivity with that item's content
 * id. Every other action falls through to super.onReceive, which dispatches it to onUpdate and the
 * lifecycle hooks.
 */
package com.galtenia.widgets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.galtenia.activities.ProspectActivity;
import com.galtenia.util.Log;

import de.melteNia.androidWeb.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StackWidgetProvider extends AppWidgetProvider {
	private String T = StackWidgetProvider.class.getSimpleName();
	public static final String EXTRA_PROSPECT_ID = "EXTRA_PROSPECT_ID";
	public static final String EXTRA_PROSPECT_PAGE = "EXTRA_PROSPECT_PAGE";	
    public static final String TOAST_ACTION = "com.galtenia.widgets.TOAST_ACTION";
    public static final String EXTRA_ITEM = "com.galtenia.widgets.EXTRA_ITEM";
      
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	Log.e(T, "onDeleted");
    	super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onDisabled(Context context) {
    	Log.e(T, "onDisabled");
    	super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context) {
    	Log.e(T, "onEnabled");
    	super.onEnabled(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e(T, "onReceive");

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (intent.getAction().equals(TOAST_ACTION)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);
            // A fixed content id is used when the clicked item supplied none.
            Long longExtra = intent.getLongExtra(EXTRA_PROSPECT_ID, 113428);
            
            Intent clickIntent = new Intent(context, ProspectActivity.class);
			clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			clickIntent.putExtra(EXTRA_PROSPECT_ID, longExtra);
			clickIntent.putExtra(EXTRA_PROSPECT_PAGE, 1);
			context.startActivity(clickIntent);
            
        }
        // Called after the custom branch, so standard widget broadcasts still reach onUpdate and
        // the other hooks.
        super.onReceive(context, intent);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
    	Log.e(T, "onUpdate");
        // Each widget gets its own adapter intent and therefore its own factory.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            Intent intent = new Intent(context, StackWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.honeycomb_widget_layout);
            
            // connect the stack view to the remote adapter
            rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);
            //Own empty View
            rv.setEmptyView(R.id.stack_view, R.id.empty_view);
  
            // The intent template for the items
            Intent toastIntent = new Intent(context, StackWidgetProvider.class);
            // Item views fill in EXTRA_PROSPECT_ID on this template, and onReceive reads it.
            toastIntent.setAction(StackWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // All widgets use request code 0 and the same action, so they share one PendingIntent
            // whose EXTRA_APPWIDGET_ID is the one set by the latest call.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);
            
            // Instruct the widget manager to update the widget
            Log.e(T, "appWidgetIds " + i);
            mgr.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, mgr, appWidgetIds);
    }
}
