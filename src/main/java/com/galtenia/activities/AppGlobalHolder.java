package com.galtenia.activities;

import android.app.Application;

/**
 * The app's Application class. ProspectView and PopupLayoutMenu cast the application context to it.
 */
public class AppGlobalHolder extends Application {
}
