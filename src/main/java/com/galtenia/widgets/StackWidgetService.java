/*
 * Gives the widget's collection view a StackRemoteViewsFactory built from the application context
 * and the adapter intent set in StackWidgetProvider.onUpdate, which carries the widget id.
 */
package com.galtenia.widgets;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import com.galtenia.util.Log;

/**
 * The service which provides the factory to be bound to the collection service.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StackWidgetService extends RemoteViewsService {
	private String T = StackWidgetService.class.getSimpleName();
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
    	Log.d(T, "onGetViewFactory");
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
