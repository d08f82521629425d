/*
 * Runs the app's main screen: a sliding side menu of tabs, and a set of WebViews that show each
 * tab's page. On a fresh start, start() works on a background thread. It can first locate the
 * device through LocationService preferences and the Geocoder, then fetches the menu from Client,
 * builds the menu adapter and loads the start tab into the master view; the splash preview is
 * hidden once that page finishes. Four WebViewTag slots rotate roles: master is shown, slave loads
 * a tab on demand, and preloader and backloader prefetch the neighbouring tabs. showTabProcessing
 * swaps these references so a page that is already loaded can be shown without reloading it. Pages
 * call into the app through Face, registered as the "android" JavaScript bridge. Each page change
 * is pushed onto a history list that Back pops. Lifecycle methods pause WebView timers, keep
 * RESTART and MODIFIED flags in shared preferences, and relaunch the app after a long gap between
 * screen-off and screen-on.
 */
package com.galtenia.xl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.galtenia.AGOFWripper;
import com.galtenia.LocationService;
import com.galtenia.NoInternetConnectionException;
import com.galtenia.SavePref;
import com.galtenia.SessionHelper;
import com.galtenia.client.Client;
import com.galtenia.client.Location;
import com.galtenia.client.Menu;
import com.galtenia.client.MenuItem;
import com.galtenia.client.ProspectWebViewClient;
import com.galtenia.client.ResourcesService;
import com.galtenia.util.FlurryConstants;
import com.galtenia.util.GeneralConstants;
import com.galtenia.util.Log;
import com.galtenia.util.Utils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import de.melteNia.androidWeb.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The uncaughtException override only logs the thread name and prints the stack trace; it does not
 * stop or restart anything.
 */
public class MainActivity extends SlidingActivity implements Thread.UncaughtExceptionHandler {

    /**
     * T is the general log tag; TLC is derived from it and marks the lifecycle callbacks, so those
     * log lines can be filtered apart from the rest.
     */
    static String T = "MainActivity";
    static String TLC = T+" LC";
    
    static String RESTART = "restart";                     // flag set on pause, cleared on resume and stop
    /**
     * MODIFIED works together with RESTART. onResume turns a pending RESTART into MODIFIED=true,
     * and every onPause resets MODIFIED to false, raising RESTART only if MODIFIED was false
     * beforehand. Trace from both flags false: first pause sets RESTART; resume clears RESTART and
     * sets MODIFIED; second pause leaves RESTART false and clears MODIFIED; the third pause sets
     * RESTART again. So RESTART is raised on every other pause.
     */
    static String MODIFIED = "modified";

    /**
     * Becomes true the first time the user opens the sliding menu by hand. While it is false,
     * startSliderDemonstration plays a short automatic open and close to show that the menu
     * exists.
     */
    private static final String PREFERENCES_SLIDE_USED = "PREFERENCES_SLIDE_USED"; 

    /**
     * The Facebook access token and its expiry are saved after a successful authorize in
     * Face.facebookFeed. The background thread in onCreate reads them back; the expiry defaults to
     * 0 when nothing has been stored.
     */
    private static final String PREFERENCES_FACEBOOK_TOKEN = "PREFERENCES_FACEBOOK_TOKEN"; 
    private static final String PREFERENCES_FACEBOOK_EXPIRATION = "PREFERENCES_FACEBOOK_EXPIRATION";  

    /**
     * Bundle keys written by onSaveInstanceState. onCreate reads them back only when
     * STATE_INITIALIZED is true, which start() sets only after the first master page has finished
     * loading; a bundle saved earlier triggers a fresh start() instead.
     */
    private static final String STATE_MENU = "STATE_MENU";
    private static final String STATE_INITIALIZED = "STATE_INITIALIZED";
    private static final String STATE_MENU_ITEMS = "STATE_MENU_ITEMS";
    private static final String STATE_MENU_START_INDEX = "STATE_MENU_START_INDEX";
    private static final String STATE_MASTER_FACE_POSITION = "STATE_MASTER_FACE_POSITION";
    private static final String STATE_HISTORY = "STATE_HISTORY";
    private static final String STATE_MENU_HEIGHT = "STATE_MENU_HEIGHT";

    /**
     * Request code handed to facebook.authorize. onActivityResult forwards every result, whatever
     * its code, to facebook.authorizeCallback.
     */
    private static final int FACEBOOK_REQUEST_CODE = 2;

    /**
     * Polling bounds used by locating and oldLocationChecker. With a 4000 ms window and a 500 ms
     * sleep, the loop runs at most 8 times. Each failed poll adds 12.5 to the progress bar, so an
     * unanswered search ends at 8 × 12.5 = 100.
     */
    private static final long LOCATING_DELAY = 4000L;
    private static final long LOCATING_STEP = 500L;

    /**
     * progressBar is the splash screen's progress indicator, raised in stages from 0 to 100 while
     * start() and hidePreview run. webViewLoadingView is the spinner shown while a tab or details
     * page loads.
     */
    private ProgressBar progressBar;

    private ProgressBar webViewLoadingView;

    /**
     * These fields name roles, not fixed WebViews: tab switches swap the references. master is the
     * visible page, slave loads a newly requested tab, preloader and backloader prefetch
     * neighbouring tabs, and popup backs the in-activity popup container.
     */
    private WebViewTag master;
    private WebViewTag slave;
    private WebViewTag preloader;
    private WebViewTag backloader;
    private WebViewTag popup;

    /**
     * slidemenu is the side menu that holds listView_menu. menuView is a separate overlay toggled
     * by the hardware menu key; touching menuExtension hides it.
     */
    private SlidingMenu slidemenu;
    private ListView listView_menu;
    private View menuView = null;
    private View menuExtension = null;
    private SharedPreferences preferences;

    private TextView action_title;
    private ActionBar actionbar;

    private Menu menu;

    /**
     * hidePreview completes only when both flags are true. menuStatus means the menu adapter has
     * been built; firstPageStatus means the master view has reported its first load through
     * Face.onLoad.
     */
    private boolean menuStatus = false;
    private boolean firstPageStatus = false;
    private View preview;
    private Handler handler = new Handler();

    /**
     * Tab indices used by Face.posititon, HistoryEntry.tab and showTab all index this list.
     * start() clears and refills it in place; startIndex is the server-chosen first tab, and -1
     * until a menu is loaded.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private int startIndex = -1;
    private boolean initialized = false;
    /**
     * True when the activity was rebuilt from a saved bundle. hidePreview then skips the city
     * confirmation prompt, and recreateWebView resets menuStatus so the splash waits for the new
     * menu.
     */
    private boolean restoring = false;
    /**
     * Stack of pages the user left, pushed by historize and popped by processBack; it is also
     * saved into the bundle so Back keeps working after recreation.
     */
    private ArrayList<HistoryEntry> histories = new ArrayList<MainActivity.HistoryEntry>();
    private ArrayList<HistoryEntry> histories_sub = new ArrayList<MainActivity.HistoryEntry>();
    /**
     * Set by processBack so that the historize call made when the restored page slides in does not
     * push the page being left back onto the stack; historize consumes it once.
     */
    private boolean cancelNextHistorize = false;
    private boolean cancelNextGalleryProcessing = false;
    /**
     * Marks menu toggles made by code, so the opened listener does not record them as the user's
     * own use of the slider. The closed listener resets it.
     */
    private boolean slideProgramatically = false;

    private FrameLayout mainRight;
    private FrameLayout mainLeft;

    private ProgressBar locatingProgress;
    private TextView locatingText;
    private ImageButton locatingButton;
    private TextView previewProgressText;

    /**
     * locatingProgressValue only grows, on the UI thread, in 12.5 steps posted by the polling
     * loops. Clearing locatingStarted ends the current poll loop early. coords holds the last
     * location found and is read later by hidePreview and startAutoLocating.
     */
    private float locatingProgressValue;
    private boolean locatingStarted;
    private Coords coords;

    private Facebook facebook;
    private View popupContainer;

    private ImageButton cart;

    private ImageView splash_screen;

    private Animation fadeIn;
    private Animation fadeOut;

    private RelativeLayout webViewContainer;

    private Client client;
    private View progressBarContainer;

    /**
     * Guards registerScreenReceiver so onResume registers the receiver only once between stops;
     * onStop clears it again.
     */
    private boolean screenReceiverRegistered = false;

    private ScreenReceiver screenReceiver;

    private int statusBarHeight;

    /**
     * Consumes every touch on the locating dialog, so taps while locating cannot reach the page
     * underneath.
     */
    private View.OnTouchListener locatingDialogOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Log.i(T, "locatingDialogOnTouchListener ");
            return true;
        }
    };

    /**
     * The dialog's close button ends the polling early through stopAutoLocating; whatever location
     * was found so far is still used.
     */
    private View.OnClickListener locatingButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i(T, "locatingButtonOnClickListener ");
            stopAutoLocating();
        }
    };

    /**
     * Hides the options overlay but returns false, so the touch still reaches the views beneath
     * it.
     */
    private View.OnTouchListener menuExtensionOnTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            Log.i(T, "menuExtensionOnTouchListener ");
            menuView.setVisibility(View.INVISIBLE);
            return false;
        }
    };

    /**
     * List positions include section header rows, so the header count up to this position is
     * subtracted to get the tab index. For example, with two headers above list position 5, the
     * tab is 3. The selection highlight stores the raw list position instead.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(T, "menuItemClickListener "+position);
            int real_tab_position = position - ((SeparatedListAdapter)listView_menu.getAdapter()).getHeadersCountWithHeaders(position);
            ((SeparatedListAdapter)listView_menu.getAdapter()).setSelectedItem(position);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                // Both calls force visible rows to redraw with the new highlight; invalidate alone
                // redraws the list container only.
                listView_menu.invalidate();     // due to disappearing of rows Api11+
                listView_menu.invalidateViews();
            }

            // If the side menu is open, it is closed first and marked as programmatic, so the
            // opened and closed listeners do not count it as user use.
            if (slidemenu.isBehindShowing()) {
                slidemenu.toggle();
                slideProgramatically = true;
            }           
            flurry_menu_action(menuItems.get(real_tab_position).getShortName() );
            Log.e(T, "::onItemClick:"+position+" getHeadersCount "+((SeparatedListAdapter)listView_menu.getAdapter()).getHeadersCount(position));
            // showTab debounces the switch by one second; only the action bar title changes at
            // once.
            showTab(real_tab_position);
        }
    };

    /**
     * Selects the row and simulates a click on it, so all the tab-switching work stays in
     * menuItemClickListener.
     */
    private AdapterView.OnItemClickListener actionItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.i(T, "actionItemClickListener ");

            listView_menu.setSelection(position);
            listView_menu.performItemClick(view, position, id);
        }
    };
   
    /**
     * Hides the overlay, finishes the activity and then ends the whole process with System.exit,
     * so no other activity of the app keeps running.
     */
    private View.OnClickListener exitOnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T, "exitOnClickListener ");
            menuView.setVisibility(View.INVISIBLE);
            finish();
            System.exit(0);
        }
    };

    private View.OnClickListener popupCloseClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T, "popupCloseClickListener ");
            processClosePopup();
        }
    };

    private View.OnClickListener homeIconClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T,
                    "homeIconClickListener;  menu is open:" + slidemenu.isBehindShowing());
            MainActivity.this.getSlidingMenu().toggle();
        }
    };

    /**
     * Finds the first menu item whose short name equals "suchen" or "search", ignoring case, and
     * opens that tab. The highlight uses the tab index plus the header count, the reverse of
     * menuItemClickListener's conversion. Nothing happens when no item matches.
     */
    private View.OnClickListener searchOnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T,"searchOnClickListener ");
            flurry_actionbar_click("search");
            List<MenuItem> items = menu.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getShortName().equalsIgnoreCase("suchen") || items.get(i).getShortName().equalsIgnoreCase("search")) {

                    if (slidemenu.isBehindShowing()) {
                        slidemenu.toggle();
                        slideProgramatically = true;
                    }

                    showTab(i);

                    int real_tab_position = i+ ((SeparatedListAdapter)listView_menu.getAdapter()).getHeadersCount(i);
                    ((SeparatedListAdapter)listView_menu.getAdapter()).setSelectedItem(real_tab_position); 

                    listView_menu.invalidate();     // due to disappearing of rows Api11+
                    listView_menu.invalidateViews();
                    break;
                }
            }
        }
    };

    private View.OnClickListener mapOnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T,"mapOnClickListener ");
            menuView.setVisibility(View.INVISIBLE);
            // Opens the tab whose URL, ignoring any query string, matches the fixed map address;
            // selectMenuItem does nothing if no such tab exists.
            master.face.selectMenuItem("http://m.flyers.example/android_xl/map");
        }
    };

    private View.OnClickListener actionsOnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Log.i(T,"actionsOnClickListener ");
        }
    };

    /**
     * Same lookup as the search button, but for a short name of "warenkorb"; it also logs an
     * analytics click before searching.
     */
    private View.OnClickListener cartOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            flurry_actionbar_click("cart");
            List<MenuItem> items = menu.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getShortName().equalsIgnoreCase("warenkorb")) {

                    if (slidemenu.isBehindShowing()) {
                        slidemenu.toggle();
                        slideProgramatically = true;
                    }

                    showTab(i);
                    
                    int real_tab_position = i+ ((SeparatedListAdapter)listView_menu.getAdapter()).getHeadersCount(i);
                    ((SeparatedListAdapter)listView_menu.getAdapter()).setSelectedItem(real_tab_position); 

                    listView_menu.invalidate();     // due to disappearing of rows Api11+
                    listView_menu.invalidateViews();
                    break;
                }
            }

        }
    };

    /**
     * Order matters here. Views and listeners are bound first, then the four WebViewTags are
     * created, and only then does the code either restore from the bundle or call start(), both of
     * which load into master. If Client cannot be created, a retry dialog is shown and onCreate
     * returns before any page loads or the corruption check runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   

        long start = System.currentTimeMillis();
        // The crash reporting session starts before the layout is inflated, so failures during the
        // rest of onCreate happen inside it.
        BugSenseHandler.initAndStartSession(MainActivity.this, "BUGSENSE_API_KEY");
        Log.d(TLC, "onCreate");
        setContentView(R.layout.activity_slide_top);
        setBehindContentView(R.layout.activity_slide_bottom);  
        
        listView_menu = (ListView)findViewById(R.id.listView_menu);     
        listView_menu.setOnItemClickListener(menuItemClickListener);

        prepareActionBar();
        prepareSlider();

        // The action bar stays hidden while the splash preview is up. hidePreview shows it once
        // the menu and the first page are ready.
        getSupportActionBar().hide();
        mainRight = (FrameLayout)findViewById(R.id.MainRightFrame);
        mainLeft= (FrameLayout)findViewById(R.id.MainLeftFrame);

        long end = System.currentTimeMillis();
        Log.e(TLC, "setContentView in "+ (end - start) + " milliseconds"); 
        
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        preview = findViewById(R.id.preview);
        splash_screen = (ImageView)findViewById(R.id.girl);
        webViewContainer = (RelativeLayout)findViewById(R.id.webViewContainer);
        webViewDetails = (RelativeLayout)findViewById(R.id.webViewDetails);

        // Shows the installed version name, prefixed with "v", in the splash layout. If the
        // package lookup fails, the label keeps its layout text and the failure is only logged.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textView = (TextView)findViewById(R.id.version);
            textView.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar)findViewById(R.id.progress);
        previewProgressText = (TextView)findViewById(R.id.preview_progress_text);



        webViewLoadingView = (ProgressBar)findViewById(R.id.circle_bar);
        // The spinner is made visible here, but its container starts hidden, so nothing shows
        // until a tab switch makes the container visible.
        webViewLoadingView.setVisibility(View.VISIBLE);

        progressBarContainer = findViewById(R.id.progress_bar_container); 
        progressBarContainer.setVisibility(View.INVISIBLE);
        Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());

        menuView = findViewById(R.id.menu);
        menuView.setVisibility(View.INVISIBLE);

        menuExtension = findViewById(R.id.menu_extension);
        menuExtension.setOnTouchListener(menuExtensionOnTouchListener);

        // locatingDialog is declared further down, next to the location helpers. It starts GONE
        // and is shown only by startAutoLocating.
        locatingDialog = findViewById(R.id.locating_dialog);
        locatingProgress = (ProgressBar)findViewById(R.id.locating_progress);
        locatingText = (TextView)findViewById(R.id.locating_text);
        locatingButton = (ImageButton)findViewById(R.id.locating_close);

        locatingDialog.setVisibility(View.GONE);
        locatingDialog.setOnTouchListener(locatingDialogOnTouchListener);
        locatingButton.setOnClickListener(locatingButtonOnClickListener);

        findViewById(R.id.menu_item_exit).setOnClickListener(exitOnClickListener);

        findViewById(R.id.menu_item_map).setOnClickListener(mapOnClickListener);

        cart = (ImageButton)findViewById(R.id.btn_cart);
        cart.setOnClickListener(cartOnClickListener);

        // These constructors wrap WebViews that already exist in the layout. detailsPopup uses the
        // Context constructor, which creates a new WebView that is not placed in any layout.
        master = new WebViewTag(R.id.webViewLeft);
        slave = new WebViewTag(R.id.webViewRigth);
        preloader = new WebViewTag(R.id.webViewPreload);
        backloader = new WebViewTag(R.id.webViewBackload);
        detailsPopup = new WebViewTag(MainActivity.this);
        popup = new WebViewTag(R.id.popupWebview);

        popupContainer = findViewById(R.id.popup);
        popupContainer.setVisibility(View.GONE);

        findViewById(R.id.popupClose).setOnClickListener(popupCloseClickListener);

        // The preferences must be assigned before the Facebook thread below starts, because that
        // thread reads the saved token from them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        preview.setVisibility(View.VISIBLE);

        screenReceiver = new ScreenReceiver();

        // build in the background
        Thread thread = new Thread("prepare start of application") {
            // Runs off the UI thread. It creates the cookie sync manager and the Facebook object,
            // then restores the saved session from preferences; a missing token is restored as
            // null and a missing expiry as 0.
            public void run() {
                CookieSyncManager.createInstance(getApplicationContext());
                // Create the Facebook Object using the app id.
                facebook = new Facebook("FACEBOOK_APP_ID");

                // Restore the stored Facebook session.
                facebook.setAccessToken(preferences.getString(PREFERENCES_FACEBOOK_TOKEN, null));
                facebook.setAccessExpires(preferences.getLong(PREFERENCES_FACEBOOK_EXPIRATION, 0));

            }
        };
        // No join follows: onCreate continues while this thread runs.
        thread.start();

        webViewContainer.setVisibility(View.VISIBLE);

        // for first previewing
        master.webView.setVisibility(View.VISIBLE);
        // Only master is visible during the first load. The other three load hidden and are shown
        // only by swapping them into the master role.
        slave.webView.setVisibility(View.INVISIBLE);
        preloader.webView.setVisibility(View.INVISIBLE);
        backloader.webView.setVisibility(View.INVISIBLE);

        // Without a network, Client throws. The retry dialog restarts the activity, and the return
        // skips both the restore and start() branches.
        try {
            client = new Client(this);
        } catch (NoInternetConnectionException e1) {
            e1.printStackTrace();
            showNetworkDialog();
            return;
        }
                
        // A missing cookie file is only logged; loading continues without stored cookies.
        try {
            client.loadCookies();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The restore path reuses the saved menu, items, start index, master position and history
        // instead of fetching again. The cast of STATE_MENU_START_INDEX to Integer relies on
        // onSaveInstanceState having boxed an int into the bundle.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_INITIALIZED)) {

            menu = (Menu)savedInstanceState.getSerializable(STATE_MENU);
            Log.e(T, "savedInstanceState != null; menu size ="+menu.getItems().size());
            initialized = savedInstanceState.getBoolean(STATE_INITIALIZED);
            menuItems = (ArrayList<MenuItem>)savedInstanceState.getSerializable(STATE_MENU_ITEMS);
            startIndex = (Integer)savedInstanceState.getSerializable(STATE_MENU_START_INDEX);
            cancelNextGalleryProcessing = true;

            // Height fallbacks, in order: the saved menu height, then the frame height minus its
            // top padding, then the list height. Before the first layout pass, Android views
            // report 0, so the later fallbacks can also be 0.
            int contentHeight = savedInstanceState.getInt(STATE_MENU_HEIGHT);
            if (contentHeight <= 0) {
                contentHeight = mainLeft.getHeight() - mainLeft.getPaddingTop();
            }
            if (contentHeight <= 0) {
                contentHeight = listView_menu.getHeight();
            }

            listView_menu.setAdapter(new SeparatedListAdapter(MainActivity.this, menuItems, contentHeight));

            ((SeparatedListAdapter)listView_menu.getAdapter()).setSelectedItem(2);
            // The restored highlight is always list position 2, not the saved tab.
            listView_menu.invalidate();

            // The menu counts as ready at once, because the adapter was rebuilt from the bundle.
            menuStatus = true;

            master.face.posititon = savedInstanceState.getInt(STATE_MASTER_FACE_POSITION);

            histories.addAll((ArrayList<HistoryEntry>)savedInstanceState.getSerializable(STATE_HISTORY));

            // With no history, the start tab is loaded fresh. Otherwise the tab saved as master's
            // position is restored through restoreLocation, using that tab's menu URL.
            if (histories.isEmpty()) {
                master.webViewClient.processUrlClick(master.webView, menuItems.get(startIndex).getUrl());
            } else {
                master.webViewClient.restoreLocation(master.webView, menuItems.get(master.face.posititon).getUrl());
            }
            restoring = true;
        } else {
            // A fresh launch, or a bundle saved before the first page finished, goes through the
            // full start sequence on a background thread.
            start();
            restoring = false;
        }

        // Runs after either path. When Utils reports the WebView as probably corrupt, a
        // non-cancelable dialog offers to restart or quit.
        if( master != null &&  slave != null && backloader != null && preloader != null &&  Utils.isWebViewProbablyCorrupt(this))  {
            Log.e(T, "::onCreate:WebViewIsProbablyCorrupt");
            showWebViewCorruptionDialog();

        }
                                    
    }

    /**
     * The home icon and default title are turned off and replaced by the custom header layout.
     * action_title can only be found after setCustomView has inflated that layout.
     */
    private void prepareActionBar() {
        actionbar = getSupportActionBar();    
        actionbar.setDisplayShowHomeEnabled(false);    
        actionbar.setDisplayShowTitleEnabled(false);        
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.main_header);
        action_title = (TextView)findViewById(R.id.action_title);         
    }

    /**
     * Called only from setSliderListeners, after the splash ends, so the header's search and home
     * buttons do nothing during the splash. It also takes the window out of fullscreen.
     */
    private void prepareCompleteListeners() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.btn_actions).setOnClickListener(actionsOnClickListener);
        findViewById(R.id.btn_search).setOnClickListener(searchOnClickListener);
        findViewById(R.id.header_icon).setOnClickListener(homeIconClickListener);
    }    

    /**
     * The menu slides from the left and cannot be dragged open above the content during the
     * splash. hidePreview later switches to full-screen touch, and the open and close listeners
     * switch to margin touch.
     */
    private void prepareSlider() {               
        // configure the SlidingMenu
        slidemenu = this.getSlidingMenu();
        this.setSlidingActionBarEnabled(false);    
        slidemenu.setMode(SlidingMenu.LEFT); 
        slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidemenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidemenu.setShadowWidthRes(R.dimen.shadow_width);
    }

    private void setSliderListeners() {
        prepareCompleteListeners();
        // Only a user-initiated open marks the slider as used. After any open, dragging is limited
        // to the margin.
        slidemenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            public void onOpened() {   
                if(!slideProgramatically) {
                    Log.w(T, "slidemenu open manually");  
                    setSlideUsed();
                }
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            }
        });  
        slidemenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            // Closing also clears slideProgramatically, so the next open is judged again by
            // whether code set the flag.
            public void onClosed() {   
                Log.w(T, "slidemenu close");  
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);  
                slideProgramatically = false;
            }
        });
    }

    /**
     * Runs only if the user has never opened the menu by hand and the menu is closed. After 1 s,
     * the behind offset is set to half the menu width and the menu is opened; this open is flagged
     * as programmatic. At 2.5 s it closes and the dimension-based offset is restored. For a menu
     * 720 px wide, the offset used is 360 px.
     */
    private void startSliderDemonstration() {
        if(!isSlideUsed() && !slidemenu.isBehindShowing()) {                    
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    slidemenu.setBehindOffset(slidemenu.getWidth()/2);
                    slideProgramatically = true; 
                    toggle();
                }
            }, 1000);
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    toggle();
                    slidemenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
                }
            }, 2500);
        }
    }

    /**
     * Returns false until setSlideUsed has stored true. It reads the field directly, so
     * preferences must already be assigned.
     */
    private boolean isSlideUsed() throws NullPointerException{
        return  preferences.getBoolean(PREFERENCES_SLIDE_USED, false);
    }

    /**
     * Writes the flag only when the preferences exist; otherwise it does nothing.
     */
    private void setSlideUsed() {
        if(preferences != null)
            preferences.edit().putBoolean(PREFERENCES_SLIDE_USED, true).commit(); 
    }

    /**
     * Not cancelable, so the user must choose. "Wiederholen" finishes this instance and starts a
     * new MainActivity, running onCreate again from scratch; "Beenden" only finishes.
     */
    private void showNetworkDialog()  {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alertdialog)
               .setCancelable(false)
               .setTitle("Verbindungsproblem " )

               .setPositiveButton("Wiederholen", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                        Intent main = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(main);                    
                   }
               })
               .setNegativeButton("Beenden", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {

                        finish();                                       
                   }
               });
        builder.show();
    }

    /**
     * Same two choices as the network dialog, but with the WebView initialisation message.
     */
    private void showWebViewCorruptionDialog()  {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.web_alertdialog)
               .setCancelable(false)
               .setTitle("InitialisierungsProblem " )

               .setPositiveButton("Wiederholen", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                        Intent main = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(main);                    
                   }
               })
               .setNegativeButton("Beenden", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        finish();                                       
                   }
               });
        builder.show();
    }

    /**
     * On "Ja", the server-side location is set (a Client is created first if none exists) and the
     * REGISTER_LOCATION preference is cleared. recreateWebView is then posted, so the whole menu
     * and the pages load again for the new location. "Nein" only dismisses. The second setMessage
     * replaces the first.
     */
    private void showLocationDialog (final int locationId,final String location) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alertdialog)
               .setCancelable(false)
               .setTitle(getResources().getString(R.string.location_dialog_title) )
               .setMessage(getString(R.string.location_dialog, location))
               .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Log.e(T, "User clicked yes");
                       try {
                           if (client == null) {
                               client = new Client(MainActivity.this);
                           }

                           client.setLocation(locationId);                            
                           preferences.edit().putBoolean(Utils.REGISTER_LOCATION, false).commit();

                           handler.post(new Runnable() {
                               public void run() { 
                                   recreateWebView();
                               }
                           });

                       } catch (NoInternetConnectionException e) {
                           e.printStackTrace();
                           showNetworkDialog();
                       } catch (Exception e) {
                           e.printStackTrace();
                       }

                   }
               })
               .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();                     
                   }
               });
        builder.show(); 
    }

    /**
     * Listens for the screen turning on and off, so ScreenReceiver can time how long the screen
     * was off.
     */
    private void registerScreenReceiver() {
        screenReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * catching it lets this run even when registration never happened.
     */
    private void unregisterScreenReceiver() {
        screenReceiverRegistered = false;
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException x) {
        }
    }

    /**
     * Avoids repeating the maker's name when the model already starts with it. For example, maker
     * "abc" and model "abc 5" give "Abc 5", while maker "abc" and model "Z5" give "Abc Z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input and the string unchanged when it already starts upper
     * case; otherwise only the first character is upper-cased, so "abc" becomes "Abc".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }    

    /**
     * The analytics session opened here is closed in onStop, so each visible period counts as one
     * session.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TLC, "onStart");

        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    /**
     * Restarts cookie syncing, then registers the screen receiver if needed and turns a pending
     * RESTART into MODIFIED, unless the zoomer is open. View fields are looked up again if they
     * were cleared. Finally, WebView timers paused in onPause are resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        CookieSyncManager.createInstance(getApplicationContext()).startSync();
        Log.d(TLC, "onResume");
                
        if (handler == null) {
            handler = new Handler();
        }

        SessionHelper.getInstance().onResume();
        
        if (!ProspectWebViewClient.zoomerOppened) {
            Log.e(T, "onResume zoomerOppened " + ProspectWebViewClient.zoomerOppened);
        }
        
        if (!screenReceiverRegistered) {
            registerScreenReceiver();
        }
                
        // The RESTART and MODIFIED values are written in two separate commits. The RESTART check
        // is skipped while the zoomer is open, so the flag survives until a later resume.
        if (preferences.getBoolean(RESTART, false) && !ProspectWebViewClient.zoomerOppened) {
            preferences.edit().putBoolean(RESTART, false).commit();
            preferences.edit().putBoolean(MODIFIED, true).commit();
        }
                
        if (progressBarContainer == null) {
            progressBarContainer = findViewById(R.id.progress_bar_container);
        }
        
        if (webViewLoadingView == null) {
            webViewLoadingView = (ProgressBar)findViewById(R.id.circle_bar);
        }

        master.webView.resumeTimers();
        slave.webView.resumeTimers();
        preloader.webView.resumeTimers();
        backloader.webView.resumeTimers();
    }

    /**
     * Raises RESTART unless MODIFIED is set, then clears MODIFIED; see the MODIFIED field for the
     * alternating pattern. It also pauses WebView timers and stops the splash animation before
     * super.onPause.
     */
    @Override
    protected void onPause() {
        Log.d(TLC, "onPause");

        if (!preferences.getBoolean(MODIFIED, false)) {
            preferences.edit().putBoolean(RESTART, true).commit();
        }

        preferences.edit().putBoolean(MODIFIED, false).commit();
                
        master.webView.pauseTimers();
        slave.webView.pauseTimers();
        preloader.webView.pauseTimers();
        backloader.webView.pauseTimers();

        splash_screen.clearAnimation();
        
        SessionHelper.getInstance().onPause();  
        super.onPause();
    }

    /**
     * Clears RESTART, so a full stop never leaves it pending. It also records LAST_TIME, which
     * recreateSession later compares with the session timeout, and unregisters the screen receiver
     * until the next resume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        preferences.edit().putBoolean(RESTART, false).commit();
        splash_screen.clearAnimation();
        
        
        Log.d(TLC, "onStop");

        unregisterScreenReceiver();        
        GeneralConstants.LAST_TIME = System.currentTimeMillis();
        
        FlurryAgent.onEndSession(this);
    }

    /**
     * Stops LocationService in case a locating loop started it, stops cookie syncing and requests
     * a garbage collection before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        splash_screen.clearAnimation();

        Log.d(TLC, "onDestroy");

        CookieSyncManager.getInstance().stopSync();

        Runtime r = Runtime.getRuntime();
        r.gc();

        stopService(new Intent(this, LocationService.class));

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TLC, "onRestart");
    }
    
    /**
     * Only logs the new orientation; no layout or WebView state changes here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(T, "landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(T, "portrait");
        }
    }

    /**
     * The menu height is stored only when the adapter exists; otherwise getInt in onCreate returns
     * 0 and the measured-height fallbacks apply.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_MENU, menu);
        outState.putBoolean(STATE_INITIALIZED, initialized);
        outState.putSerializable(STATE_MENU_ITEMS, menuItems);
        outState.putSerializable(STATE_MENU_START_INDEX, startIndex);
        outState.putSerializable(STATE_HISTORY, histories);
        outState.putInt(STATE_MASTER_FACE_POSITION, master.face.posititon);

        if (listView_menu != null && listView_menu.getAdapter() != null) {
            outState.putInt(STATE_MENU_HEIGHT, ((SeparatedListAdapter)listView_menu.getAdapter()).getContentHeight());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returning true consumes the key. The search key hides the overlay. The menu key toggles the
     * overlay, first closing the side menu if it is open. Back goes through processBack. Any other
     * key hides the overlay and falls through to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_SEARCH == event.getKeyCode()) {
            menuView.setVisibility(View.INVISIBLE);
            return true;
        } else if (KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
            if (menuView.getVisibility() == View.INVISIBLE) {
                if (slidemenu.isBehindShowing()) {
                    slidemenu.toggle();
                    slideProgramatically = true;
                }
                menuView.setVisibility(View.VISIBLE);
            } else {
                menuView.setVisibility(View.INVISIBLE);
            }
            return true;
        } else if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            processBack();
            return true;
        } else {
            menuView.setVisibility(View.INVISIBLE);
            return super.onKeyUp(keyCode, event);
        }
    }
    
    /**
     * Request code 1 carries an integer "result" that becomes the cart badge text; for example, 3
     * is shown as "3". A missing extra or a result other than OK leaves the badge alone. Every
     * result, including this one, is then passed to the Facebook SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(T, "onActivityResult requestCode=" + requestCode + "; resultCode=" + resultCode);

        if (requestCode ==  1) {
            if (resultCode == RESULT_OK) {                
                Log.i(T, "::flurry:onActivityResult");
                // parse result             
                if(data.hasExtra("result")){                    
                    int result = data.getIntExtra("result", -1);
                    Log.e(T, "RESULT_OK "+result);

                    String result_string =String.valueOf(result); 
                    setNativeShopCount(result_string);
                }
            }
        }

        // tell facebook sdk if they where called
        facebook.authorizeCallback(requestCode, resultCode, data);
            
        super.onActivityResult(requestCode, resultCode, data);
    }

    // locating stuff
    private View locatingDialog;

    /**
     * Filled in two stages: lat and lng come from stored LocationService values, then zip and city
     * from geocoding. After locating(), zip and city are never null; they are "" when nothing was
     * found.
     */
    static class Coords {
        double lat;
        double lng;
        String zip;
        String city;
    }

    /**
     * Hides the popup container and tells the master page through its onPopupClosed JavaScript
     * function.
     */
    private void processClosePopup() {
        popupContainer.setVisibility(View.GONE);
        master.webView.loadUrl("javascript:onPopupClosed();");
    }

    /**
     * Blocks for up to LOCATING_DELAY, so it must run on a worker thread; progress updates are
     * posted to the UI handler. It returns null when no network or GPS provider is enabled, or
     * when no stored or fresh coordinates appear. Otherwise it returns coordinates with zip and
     * city resolved.
     */
    private Coords locating() {
        handler.post(new Runnable() {
            public void run() {
                locatingProgress.setProgress(0);
            }
        });

        // start marks the beginning of the polling window, and the progress counter is reset so
        // this run's 12.5 steps start again from 0.
        long start = System.currentTimeMillis();
        locatingProgressValue = 0;
        Coords result = null;
        
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only these two providers are checked; if both are off, the service is never started and
        // the result stays null.
        boolean coordsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                                     locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        Log.e(T, "coordsEnabled "+coordsEnabled);
        if (coordsEnabled) {

            startService(new Intent(MainActivity.this, LocationService.class));

            // Any previously stored fix is taken right away as a provisional answer, however old
            // it is. A fresher one found in the loop below replaces it.
            if (preferences.contains(LocationService.PREFERENCE_TIME)) {
                result = new Coords();
                result.lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, null));
                result.lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, null));

                handler.post(new Runnable() {
                    public void run() {
                        locatingProgress.setProgress(100);
                    }
                });      
            }

            locatingStarted = true;
            // The loop ends after the window elapses, when stopAutoLocating clears
            // locatingStarted, or on the break below when a fresh fix arrives.
            while (System.currentTimeMillis() - start < LOCATING_DELAY && locatingStarted) {

                // A fix counts as fresh when its stored time is under 4000 ms old. For example, a
                // fix stored at t=10,000 is accepted at t=12,500 (age 2,500) but rejected at
                // t=15,000 (age 5,000), and the loop sleeps again.
                if (preferences.contains(LocationService.PREFERENCE_LAT) && preferences.contains(LocationService.PREFERENCE_LONG) &&
                    System.currentTimeMillis() - preferences.getLong(LocationService.PREFERENCE_TIME, 0) < 4000) {
              
                    result = new Coords();
                    result.lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, null));
                    result.lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, null));

                    handler.post(new Runnable() {
                        public void run() {
                            locatingProgress.setProgress(100);
                        }
                    });

                    break;
                } else {               
                    try {
                        handler.post(new Runnable() {
                            public void run() {
                                // The counter is changed only on the UI thread. After 8 empty
                                // polls, it reaches 100.
                                locatingProgressValue += 12.5f;
                                locatingProgress.setProgress((int) locatingProgressValue);
                            }
                        });

                        Thread.sleep(LOCATING_STEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The service runs only while this loop polls; it is stopped whether or not a fix was
            // found.
            stopService(new Intent(MainActivity.this, LocationService.class));
        }

        if (result != null) {
            // fallback getting Zip from geocoder
            Geocoder geocoder = new Geocoder(this);     
            // Geocoder lookups can throw IOException when the platform service is unreachable.
            // That is only logged, and the server lookup below serves as a fallback.
            try {
                List<Address> addresses = geocoder.getFromLocation(result.lat, result.lng, 1);

                if (addresses != null && !addresses.isEmpty()) {

                    Address address = addresses.get(0);

                    // The city takes the first non-null value among locality, thoroughfare,
                    // feature name and country name, in that order; the zip is always taken from
                    // the postal code, which may be null.
                    if (result.city == null)
                        result.city = address.getLocality();
                    if (result.city == null)
                        result.city = address.getThoroughfare();
                    if (result.city == null)
                        result.city = address.getFeatureName();
                    if (result.city == null)
                        result.city = address.getCountryName();
                    result.zip = address.getPostalCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
           
            // fallback if result.zip still null
            if (result.zip == null || result.city == null) {
                    // Used only when the zip or city is still null. Both values are overwritten
                    // from the server's answer; any failure is logged and leaves them as they
                    // were.
                    try {     
                        Location location = client.getLocation(result.lat, result.lng);
                        result.zip = ""+location.getZip();
                        result.city = location.getCity();
                        
                    } catch (Exception e1) {
                        // fallback if result.zip still null and geocoder server not available, 
                        e1.printStackTrace();                   
                    }
                }
            // Nulls are turned into "", so callers can concatenate zip and city without a null
            // check.
            if (result.zip == null) {
                result.zip = "";
            }
            if (result.city == null) {
                result.city = "";
            }
            
        }
        return result;
    }

    /**
     * Builds a Coords entirely from GeneralConstants defaults, without touching preferences or
     * services.
     */
    private Coords setDefaultLocation() {
        Coords result = new Coords();
        result.lat = GeneralConstants.DEFAULT_LAT;
        result.lng = GeneralConstants.DEFAULT_LONG;
        result.city = GeneralConstants.DEFAULT_CITY;
        result.zip = GeneralConstants.DEFAULT_ZIP;
        return result;
    }

    /**
     * Precondition: both the latitude and longitude preferences exist. Double.parseDouble throws
     * on a null string. Progress is set to 100 as if a fix had been found.
     */
    private Coords readLocationPreferences() {
        Coords result = new Coords();

        result.lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, null));
        result.lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, null));
        handler.post(new Runnable() {
            public void run() {
                locatingProgress.setProgress(100);
            }
        });  
        return result;
    }
    
    /**
     * Same provisional read and freshness polling as locating, but with no provider check, no
     * geocoding and no reset of locatingProgressValue, so the progress continues from its last
     * value. When nothing is found, the caller's own result is returned unchanged.
     */
    private Coords oldLocationChecker(Coords result) {
    
    long start = System.currentTimeMillis();

        startService(new Intent(MainActivity.this, LocationService.class));

        // Overwrites the parameter with any stored fix, whatever its age.
        if (preferences.contains(LocationService.PREFERENCE_TIME)) {
            result = new Coords();
            result.lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, null));
            result.lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, null));

            handler.post(new Runnable() {
                public void run() {
                    locatingProgress.setProgress(100);
                }
            });      
        }

        locatingStarted = true;
        // Ends after LOCATING_DELAY, on a fresh fix under 4000 ms old, or when locatingStarted is
        // cleared.
        while (System.currentTimeMillis() - start < LOCATING_DELAY && locatingStarted) {

            if (preferences.contains(LocationService.PREFERENCE_LAT) && preferences.contains(LocationService.PREFERENCE_LONG) &&
                System.currentTimeMillis() - preferences.getLong(LocationService.PREFERENCE_TIME, 0) < 4000) {
            
                result = new Coords();
                result.lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, null));
                result.lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, null));

                handler.post(new Runnable() {
                    public void run() {
                        locatingProgress.setProgress(100);
                    }
                });

                break;
            } else {               
                try {
                    handler.post(new Runnable() {
                        public void run() {
                            locatingProgressValue += 12.5f;
                            locatingProgress.setProgress((int) locatingProgressValue);
                        }
                    });

                    Thread.sleep(LOCATING_STEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The service is stopped on every exit from the loop.
        stopService(new Intent(MainActivity.this, LocationService.class));
        
        return result;
    }
    
    /**
     * Fills zip and city of the given Coords in place, using the same three steps as the second
     * half of locating: Geocoder, then server lookup, then "" for anything still null.
     */
    private void geocodeCoord(Coords result) {
        // fallback getting Zip from geocoder
        Geocoder geocoder = new Geocoder(this);     
        try {
            List<Address> addresses = geocoder.getFromLocation(result.lat, result.lng, 1);     
            if (addresses != null && !addresses.isEmpty()) {

                Address address = addresses.get(0);            

                if (result.city == null)
                    result.city = address.getLocality();
                if (result.city == null)
                    result.city = address.getThoroughfare();
                if (result.city == null)
                    result.city = address.getFeatureName();
                if (result.city == null)
                    result.city = address.getCountryName();
                
                result.zip = address.getPostalCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // fallback if result.zip still null
        if (result.zip == null || result.city == null) {
                // Runs only when geocoding left the zip or city null; this call needs an existing
                // client.
                try {       
                    Location location = client.getLocation(result.lat, result.lng);
                    result.zip = ""+location.getZip();
                    result.city = location.getCity();
                    
                } catch (Exception e1) {
                    // fallback if result.zip still null and geocoder server not available, 
                    e1.printStackTrace();                   
                }
            }
        if (result.zip == null) {
            result.zip = "";
        }
        if (result.city == null) {
            result.city = "";
        }

    }
    
    /**
     * Stored answer to the location confirmation. It defaults to false, so a new install is asked
     * to confirm its city.
     */
    private void setCityConfirmed(boolean confirmed) {
        preferences.edit().putBoolean(LocationService.PREFERENCE_CITY_CONFIRMED, confirmed).commit();
    }
    private boolean isCityConfirmed() {
        return preferences.getBoolean(LocationService.PREFERENCE_CITY_CONFIRMED, false);
    }

    /**
     * Defaults to true when never set, so start() tries to locate the device on first launch.
     */
    private void setAutoLocatingOnStartup(boolean checked) {
        preferences.edit().putBoolean(LocationService.PREFERENCE_AUTO_LOCATE_ON_STARTUP, checked).commit();
    }

    /**
     * Defaults to true; when false, start() skips the statRegCall and the session wrapper.
     */
    private boolean isAGOFEnabled() {
        return preferences.getBoolean(LocationService.PREFERENCE_AGOF, true);
    }

    public void setAGOFEnabled(boolean enabled) {
        preferences.edit().putBoolean(LocationService.PREFERENCE_AGOF, enabled).commit();
    }

    private boolean isAutoLocatingOnStartup() {
        return preferences.getBoolean(LocationService.PREFERENCE_AUTO_LOCATE_ON_STARTUP, true);
    }

    /**
     * Hides the dialog and clears the flag the polling loop checks. The loop then exits at its
     * next check, and the worker thread later sets the dialog to GONE.
     */
    private void stopAutoLocating() {
        locatingDialog.setVisibility(View.INVISIBLE);
        locatingStarted = false;
    }

    /**
     * Shows the dialog only when asked, then locates on a worker thread. It shows "zip city" or a
     * not-found text and waits 2 s so the result stays readable. On the UI thread it then hides
     * the dialog and passes the coordinates to the master page.
     */
    private void startAutoLocating(final boolean showDialog) {
        Log.d(T, "Auto locating...");
        
        if (showDialog) {
            locatingDialog.setVisibility(View.VISIBLE);
        }
        else {
            locatingDialog.setVisibility(View.INVISIBLE);
        }
        
        locatingText.setText(R.string.locating_process);
        previewProgressText.setText(R.string.locating_process);
        Thread thread = new Thread("Auto locating thread") {
            public void run() {
                coords = null;

                // read coordinates
                coords = locating();
                
                if (coords != null) {
                    // Zip and city are never null here, because locating turns missing values into
                    // "".
                    final String result = coords.zip + " " + coords.city;
                    handler.post(new Runnable() {
                        public void run() {
                            locatingText.setText(result);
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        public void run() {                        	
                            locatingText.setText(R.string.locating_process_nothing);
                        }
                    });    
                }
                
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        locatingDialog.setVisibility(View.GONE);
                        // A confirmed city gets a silent update; an unconfirmed one asks the page
                        // to confirm. For example, lat 1.5, lng 2.25 and zip "12345" produce
                        // updateLocationByLatLng(1.5,2.25,"12345"). With no fix, the call is made
                        // with 0,0 and no zip.
                        if(isCityConfirmed()) {
                            if (coords != null) {
                                Log.e(T, "coords changed isCityConfirmed "+coords.lat+", "+coords.lng+")"+coords.city);
                                master.webView.loadUrl("javascript:updateLocationByLatLng(" + coords.lat + "," + coords.lng + ",\"" + coords.zip + "\");");
                            } else {
                                master.webView.loadUrl("javascript:updateLocationByLatLng(0,0);");
                            }
                        } else {
                            if (coords != null) {
                                Log.e(T, "coords changed "+coords.lat+", "+coords.lng+")"+coords.city);
                                master.webView.loadUrl("javascript:confirmLocation(" + coords.lat + "," + coords.lng + ",\"" + coords.zip + "\");");
                            } else {
                                master.webView.loadUrl("javascript:confirmLocation(0,0);");
                            }
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Logs out of Facebook first; any failure is caught and only logged. The rest runs on a worker
     * thread: clear cookies, optionally register AGOF and locate, fetch the menu, then build the
     * adapter and load the start tab on the UI thread. Any exception from the worker thread shows
     * the retry dialog.
     */
    private void start() {
        
        try {
            facebook.logout(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.post(new Runnable() {
            public void run() {             
                // Resets the splash text and progress through the handler before the worker thread
                // starts raising the progress.
                previewProgressText.setText(org.holoeverywhere.R.string.loading);
                progressBar.setProgress(0);
            }
        });        

        Thread thread = new Thread("XL starting thread") {
            public void run() {    
                                
                progressBar.setProgress(5);
                try {                    
                                    
                    // Cookies are cleared before the first request, so each start talks to the
                    // server with a new cookie set.
                    client.clearCookies(); 
                    coords = null;

                    // The value returned by statRegCall is stored in GeneralConstants.AGOF and
                    // wrapped for SessionHelper. A failure is only logged, and startup continues
                    // without it.
                    if (isAGOFEnabled()) {
                        try {
                            GeneralConstants.AGOF = client.statRegCall();
                            SessionHelper.getInstance().setAgofWripper(new AGOFWripper(getApplicationContext(), GeneralConstants.AGOF));
                        } catch (Exception e) {
                            Log.e(T, "AGOF not started: " + e);
                        }
                    }

                    Log.e(T, "isAutoLocatingOnStartup() "+isAutoLocatingOnStartup());
                    if (isAutoLocatingOnStartup()) {  
                    
                        handler.post(new Runnable() {
                            public void run() {
                                previewProgressText.setText(R.string.locating_process);
                            }
                        });  
                        
                        progressBar.setProgress(10);
                        
                        // Blocks for up to LOCATING_DELAY, and longer while geocoding; coords
                        // stays null when nothing was found.
                        coords = locating();

                        handler.post(new Runnable() {
                            public void run() {     
                                progressBar.setProgress(25);
                            }
                        });
                    }
                    
                    
                    handler.post(new Runnable() {
                        public void run() {     
                            
                            progressBar.setProgress(26);
                            previewProgressText.setText(org.holoeverywhere.R.string.loading);
                            
                        }
                    });     
                    
                    progressBar.setProgress(27);
                    
                    // With coordinates, the menu request carries lat, lng and zip; without them,
                    // the server default menu is fetched.
                    if (coords != null) {
                        menu = client.getMenu(coords.lat, coords.lng, coords.zip);
                    }                
                    else
                        menu = client.getMenu();
                    startService(new Intent(MainActivity.this, ResourcesService.class));

                    progressBar.setProgress(28);
                    progressBar.setProgress(30);
                    handler.post(new Runnable() {
                        public void run() {
                            // The progress shown depends on the saved preferences: 50 when the
                            // city is confirmed and auto-locating is on, otherwise 33.
                            if(isCityConfirmed() && isAutoLocatingOnStartup()) {
                                progressBar.setProgress(50);
                            } else {
                                progressBar.setProgress(33);
                            }
                        }
                    });
                                        
                    progressBar.setProgress(52);
                    
                    // The cache clearing is posted, because WebView methods must run on the UI
                    // thread.
                    if (menu.isClearCache()) {
                        handler.post(new Runnable() {
                            public void run() {
                                master.webView.clearCache(true);
                                slave.webView.clearCache(true);
                                preloader.webView.clearCache(true);
                                backloader.webView.clearCache(true);
                            }
                        });
                    }
                    
                    // The same list object is refilled rather than replaced, because the adapter
                    // and the saved bundle both hold references to menuItems.
                    menuItems.clear();
                    menuItems.addAll(menu.getItems());
                        
                    progressBar.setProgress(53);
                    startIndex = menu.getStartIndex();
                    
                    // Everything from here on touches views, so it runs on the UI thread. The
                    // master load starts only after the adapter exists, so later list lookups find
                    // the start item.
                    handler.post(new Runnable() {
                        public void run() { 
                            progressBar.setProgress(55);
                            // The menu height is measured from the frame minus its top padding, or
                            // from the list if that is still 0.
                            int contentHeight = mainLeft.getHeight() - mainLeft.getPaddingTop();
                            if (contentHeight <= 0) {
                                contentHeight = listView_menu.getHeight();
                            }
                            // On API 11 and later, a fixed 96 is taken off the measured height
                            // before the adapter gets it.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                
                                contentHeight -= 96;
                            }                            
                            listView_menu.setAdapter(new SeparatedListAdapter(MainActivity.this, menuItems, contentHeight));
                            
                            progressBar.setProgress(56);
                            cancelNextGalleryProcessing = true; 
                            
                            Log.e(T, "::run:startindex original "+startIndex);
                             
                            listView_menu.setSelection(startIndex);
                             
                            SeparatedListAdapter adapter = (SeparatedListAdapter)listView_menu.getAdapter();
                            // For example, startIndex 4 with one header before it highlights list
                            // position 5, while setSelection above uses the plain tab index.
                            adapter.setSelectedItem(startIndex + adapter.getHeadersCount(startIndex));   // offset for the list headers
                            listView_menu.invalidate();

                            listView_menu.invalidateViews();
                            
                            menuStatus = true;

                            // master's tab position must be set before startPreloader runs,
                            // because it picks the neighbouring tabs from this value.
                            master.face.posititon = startIndex;

                            progressBar.setProgress(58);
                            Log.i(T, "Start master pre loading url " + menuItems.get(startIndex).getUrl());
                            // The listener removes itself on the first finish, so later loads in
                            // this view do not repeat the splash ending. initialized turns true
                            // only here, which is what makes a later saved bundle restorable.
                            master.webViewClient.processUrlClick(master.webView, menuItems.get(startIndex).getUrl(), new ProspectWebViewClient.WebClientListener() {
                            
                                public void onPageFinished(String url) {   
                                    Log.d(T, "master onPageFinished, start hidePreview, url: " + url); 
                                    master.webViewClient.setWeb_listener(null);
                                    progressBar.setProgress(60);
                                    if(isCityConfirmed() && isAutoLocatingOnStartup()) {
                                        progressBar.setProgress(75);
                                    } else {
                                        progressBar.setProgress(66);
                                    }
                                    hidePreview();
                                                                     
                                    initialized = true;                                    
                                }
                            });      
                           
                            
                        }
                    });
                                        
                } catch (IOException e) {
                    // Both a failed menu request and any other failure lead to the retry dialog,
                    // which starts a new activity instance.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            showNetworkDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            showNetworkDialog();
                        }
                    });
                }
            }
        };
        thread.start();

    }

    /**
     * JavaScript bridge object, registered as "android" in each WebView. Its fields also hold each
     * slot's tab state: posititon is the tab the view holds or is loading, realPosititon is the
     * tab at its last load, and isLoaded means the current load finished. slideNext and
     * processTabChanging request a swap and tab completion after load; scrollToY is a pending
     * restore offset, with -1 meaning none. Bridge calls arrive on a WebView background thread,
     * which is why most methods post their work to the handler.
     */
    class Face {
        public boolean slideNext = false;
        public boolean isLoaded = false;
        public int posititon = -1;
        public int realPosititon = -1;
        public boolean processTabChanging = false;
        public int scrollToY = -1;

        private WebViewTag webViewTag;

        /**
         * This constructor gives the Face its own new WebViewTag, which is not one of the four
         * slots, so the slot checks in onLoad never match it.
         */
        public Face() {
            webViewTag = new WebViewTag(MainActivity.this);
        }

        public Face(WebViewTag webViewTag) {
            this.webViewTag = webViewTag;
        }

        /**
         * Records that the load finished. Popup loads stop at that point. For other views it posts
         * the first-load splash ending for master and enables the view. For slave it may restore a
         * scroll offset after 500 ms and, when a swap was requested, makes the slave the new
         * master.
         */
        public void onLoad() {
            isLoaded = true;
            realPosititon = posititon;
            if (webViewTag == popup) {
                return;
            }

            Log.i(T, "Loaded " + posititon);
            handler.post(new Runnable() {
                public void run() {
                    GeneralConstants.LOADED = true;
                    // The slot comparisons run when the posted code executes, so they test the
                    // roles at that moment, not at load time.
                    if (webViewTag == master && !firstPageStatus) {
                        firstPageStatus = true;
                        hidePreview();
                    }

                    if (progressBar.getProgress() >= 100) {
                        preview.setVisibility(View.INVISIBLE);
                    }

                    webViewTag.webView.setEnabled(true);
                }
            });

            // Scroll restoration waits 500 ms, presumably for the content height to settle. It
            // then hides the loading container and resets scrollToY to -1, so it runs once per
            // request.
            if (webViewTag == slave) {
                if (scrollToY != -1) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            webViewTag.webView.scrollTo(0, scrollToY);
                            progressBarContainer.setVisibility(View.INVISIBLE);
                            Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());
                            scrollToY = -1;
                        }
                    }, 500);
                                    
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                        }
                    });
                }

                if (slideNext) {
                    slideNext = false;
                    handler.post(new Runnable() {
                        public void run() {
                            Log.d(T, "Switching to slave");
                            historize();

                            // Swap example: master A holds tab 2 and slave B has just loaded tab
                            // 5. After the swap, B is shown as master and A stays hidden as slave,
                            // still holding tab 2, so showTabProcessing can show tab 2 again
                            // without reloading it.
                            WebViewTag temp = master;
                            master = slave;
                            slave = temp;

                            master.webView.startAnimation(fadeIn);
                            progressBarContainer.startAnimation(fadeOut);
                            master.webView.setVisibility(View.VISIBLE);                                
                            slave.webView.setVisibility(View.INVISIBLE);
                            preloader.webView.setVisibility(View.INVISIBLE);        
                            // Neighbour prefetching is recomputed from the new master and slave
                            // positions, and only after the swap.
                            startPreloader();                                                
                            if (processTabChanging) {
                                processTabChanging = false;                               
                                progressBarContainer.setVisibility(View.INVISIBLE);
                                Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());
                                onTabChanged();
                            }
                        }
                    });
                }

            } 
        }

        /**
         * Compares URLs without their query strings, ignoring case and surrounding spaces; for
         * example, "/a/map?x=1" matches an item "/a/map". Only the first matching tab is opened,
         * and nothing happens if none matches.
         */
        public void selectMenuItem(final String link) {

            handler.post(new Runnable() {
                public void run() {
                    String url2 = link.split("\\?")[0];
                    Log.d(T, "url2 " + url2);
                    List<MenuItem> items = menu.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        MenuItem item = items.get(i);
                        String url1 = item.getUrl().split("\\?")[0].trim();
                        Log.d(T, "url1 " + url1);
                        if (url1.equalsIgnoreCase(url2.trim())) {

                            if (slidemenu.isBehindShowing()) {
                                slidemenu.toggle();
                                slideProgramatically = true;
                            }

                            showTab(i);
                            
                            int real_tab_position = i + ((SeparatedListAdapter)listView_menu.getAdapter()).getHeadersCount(i);
                            ((SeparatedListAdapter)listView_menu.getAdapter()).setSelectedItem(real_tab_position);

                            listView_menu.invalidate();     // due to disappearing of rows Api11+
                            listView_menu.invalidateViews();
                            break;
                        }
                    }
                }
            });
        }

        /**
         * Reads the list directly on the bridge thread instead of posting, so the count is
         * returned at once.
         */
        public int getMenuItemsCount() {
            return menuItems.size();
        }

        /**
         * The browser is not opened while the activity is finishing.
         */
        public void openBrowser(final String url) {

            handler.post(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });
        }

        /**
         * Both overloads lead to setNativeShopCount, the int one after turning the number into
         * text; the badge then shows exactly this string.
         */
        public void setCartCount(final String text){
            Log.e(T,"setCartCount string "+text);
            handler.post(new Runnable() {
                public void run() {
                    setNativeShopCount(text);
                }
            });
        }

        public void setCartCount(final int text){
            Log.e(T,"setCartCount int "+String.valueOf(text));
            final String string = String.valueOf(text);
            handler.post(new Runnable() {
                public void run() {
                    setNativeShopCount(string);
                }
            });
        }

        public void showToast(final String text) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, text, android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * The argument is placed inside the JavaScript call unquoted, so the caller must pass a
         * valid JS expression. Passing 'x' with quotes yields receiveMessageFromPopup('x').
         */
        public void sendMessageToOpener(final String url) {
            handler.post(new Runnable() {
                public void run() {
                    Log.e(T,"sendMessageToOpener "+url);
                    master.webView.loadUrl("javascript:receiveMessageFromPopup("+url+");");


                }
            });
        }

        /**
         * The negative button carries the okButton label and opens the given URL; the positive
         * button, labelled with cancelButton, only closes the dialog. Nothing is shown while the
         * activity is finishing.
         */
        public void rateDialog(final String message,final String okButton,final String cancelButton,final String url) {
            handler.post(new Runnable() {
                public void run() {
                    
                    if (!isFinishing()) {
                        new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)    
                        .setNegativeButton(okButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton(cancelButton , null).create().show();
                    }
                }
            });
        }

        /**
         * A single-button dialog with no action; unlike rateDialog, it does not check isFinishing.
         */
        public void okDialog(final String message,final String okButton) {
            handler.post(new Runnable() {
                public void run() {                    
                    new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message) 
                    .setPositiveButton(okButton , null).create().show();
                }
            });
        }

        /**
         * Clears the caches of master, slave and preloader, including disk files; backloader is
         * not cleared here.
         */
        public void clearCache() {
            handler.post(new Runnable() {
                public void run() {
                    master.webView.clearCache(true);
                    slave.webView.clearCache(true);
                    preloader.webView.clearCache(true);
                }
            });
        }

        /**
         * Stops the slave and preloader loads and marks them not loaded, so showTabProcessing will
         * not reuse pages fetched for the old location.
         */
        public void changeLocation() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d(T, "changeLocation");
                    slave.webView.stopLoading();

                    slave.face.isLoaded = false;
                    preloader.webView.stopLoading();
                    preloader.face.isLoaded = false;
                }
            });
        }

        /**
         * Posts the same handling as the hardware Back key, so a page can trigger it from
         * JavaScript.
         */
        public void back() {
            Log.w(T, "Face.back()");
            handler.post(new Runnable() {
                public void run() {
                    processBack();
                }
            });
        }

        public void setCityConfirmed(boolean confirmed) {
            MainActivity.this.setCityConfirmed(confirmed);
        }
        
        public void setAutoLocation(boolean autoLocation) {
            Log.d(T, "setAutoLocation "+autoLocation);
            MainActivity.this.setAutoLocatingOnStartup(autoLocation);
        }
        
        public void startAutoLocation() {
            Log.d(T, "startAutoLocation ");
            handler.post(new Runnable() {
                public void run() {
                    startAutoLocating(true);
                }
            });
        }        

        public boolean isAutoLocation() {
            return MainActivity.this.isAutoLocatingOnStartup();
        }                
        
        /**
         * Returns the stored coordinates as a JSON-style pair, for example "[1.5,2.25]". When
         * nothing is stored, the "0.0" defaults give "[0.0,0.0]".
         */
        public String getCurrentLatLng() {
            Log.d(T, "getCurrentLatLng()");
            Double lat = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LAT, "0.0"));
            Double lng = Double.parseDouble(preferences.getString(LocationService.PREFERENCE_LONG, "0.0"));
            return "["+lat+","+lng+"]";
        }
        
        /**
         * Stores the values as strings, so every reader parses them with Double.parseDouble.
         * PREFERENCE_TIME is not updated, so the locating loops count these as fresh only if a
         * recent time is already stored.
         */
        public void UpdateCoordinates(double lat, double lng) {
            Log.d(T, "UpdateCoordinates("+lat+","+lng+")");            
            preferences.edit().putString(LocationService.PREFERENCE_LAT, lat+"").putString(LocationService.PREFERENCE_LONG, lng+"").commit();
        }
               
        public void setAGOFEnabled(boolean enabled) {
            Log.d(T, "setAGOFEnabled "+enabled);
            MainActivity.this.setAGOFEnabled(enabled);
        }
        
        /**
         * With a valid session, the share dialog opens at once. Otherwise it authorizes with no
         * extra permissions, saves the new token and expiry, and then opens the dialog. Errors are
         * only printed and cancelling does nothing.
         */
        public void facebookFeed(final String picture, final String link, final String caption, final String name, final String description) {
            handler.post(new Runnable() {
                public void run() {
                    if (facebook.isSessionValid()) {
                        showFacebookShareForm(picture, link, caption, name, description);
                    } else {
                        facebook.authorize(MainActivity.this, new String[] {}, FACEBOOK_REQUEST_CODE, new Facebook.DialogListener() {
                            public void onComplete(Bundle values) {
                                // Save Access Token to retrieve it later.
                                preferences.edit().putString(PREFERENCES_FACEBOOK_TOKEN, facebook.getAccessToken()).putLong(PREFERENCES_FACEBOOK_EXPIRATION,
                                        facebook.getAccessExpires()).commit();

                                showFacebookShareForm(picture, link, caption, name, description);
                            }

                            public void onFacebookError(FacebookError e) {
                                e.printStackTrace();
                            }

                            public void onError(DialogError e) {
                                e.printStackTrace();
                            }

                            public void onCancel() {
                            }
                        });
                    }
                }
            });

        }

        public void facebookLogout() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        facebook.logout(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * date is taken as seconds from now and turned into an absolute time in milliseconds. The
         * 1000L makes the product a long: for date 3,000,000, the result 3,000,000,000 would
         * overflow int, whose maximum is 2,147,483,647.
         */
        public void addCookie(final String name, final String value, final String domain, final int date, final String path) {
            Log.e(T, "::addCookie:"+name);
            handler.post(new Runnable() {
                public void run() {
                    client.addCookie(name, value, domain, System.currentTimeMillis() + date * 1000L, path);
                }
            });
        }

        /**
         * Shows the URL in the popup container inside this activity; openPopupActivity below uses
         * a separate activity instead.
         */
        public void popup(final String url) {
            Log.w(T, "popup " + url);
            handler.post(new Runnable() {
                public void run() {
                    showPopup(url);
                }
            });
        }

        /**
         * Opens the URL in WebPopupActivity, passing it as the "EXTRA_URL" extra.
         */
        public void openPopupActivity(final String url) {
            handler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getBaseContext(), WebPopupActivity.class);
                    intent.putExtra("EXTRA_URL", url);
                    startActivity(intent);
                }
            });
        }

        public void closePopup() {
            handler.post(new Runnable() {
                public void run() {
                    processClosePopup();
                }
            });
        }

        /**
         * Html.fromHtml turns the markup into styled text, so receiving apps get formatted text
         * rather than raw tags. A chooser is always shown.
         */
        public void shareHtml(final String info) {
            handler.post(new Runnable() {
                public void run() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(info));
                    startActivity(Intent.createChooser(shareIntent, "Share using:"));
                }
            });
        }

        /**
         * Sends the text unchanged as plain text through a chooser.
         */
        public void shareText(final String info) {
            handler.post(new Runnable() {
                public void run() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share using:"));
                }
            });
        }
    }

    /**
     * Opens the SDK's "feed" dialog with the given fields. Every outcome is ignored, so nothing
     * reports back to the page.
     */
    private void showFacebookShareForm(final String picture, final String link, final String caption, final String name, final String description) {
        Bundle params = new Bundle();
        params.putString("picture", picture);
        params.putString("link", link);
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);

        facebook.dialog(MainActivity.this, "feed", params, new Facebook.DialogListener() {

            public void onFacebookError(FacebookError e) {
            }

            public void onError(DialogError e) {
            }

            public void onComplete(Bundle values) {
            }

            public void onCancel() {
            }
        });
    }

    /**
     * On screen-on while one of the activity's views is focused and shown, it checks whether the
     * session has timed out. On screen-off it records the time used for that check.
     */
    class ScreenReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.e(T, "ACTION_SCREEN_ON ");

                if (MainActivity.this.getCurrentFocus() != null &&
                    MainActivity.this.getCurrentFocus().isShown()) { // window is visible
                    recreateSession();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                Log.e(T, "ACTION_SCREEN_OFF ");
                GeneralConstants.LAST_TIME = System.currentTimeMillis();
            }
        }
    }

    /**
     * Relaunches only when the screen was off longer than SESSION_TIME and a time was ever
     * recorded; a LAST_TIME of 0 means none was. For example, with the screen off for ten minutes,
     * diff is 600,000 ms, which is compared with SESSION_TIME.
     */
    private void recreateSession() {
        long diff = System.currentTimeMillis() - GeneralConstants.LAST_TIME;
        if (diff > GeneralConstants.SESSION_TIME && GeneralConstants.LAST_TIME != 0) {

            Log.e(T, "recreateSession " + diff / 1000 + " sec.");

            if (master.webView != null && slave.webView != null)
                restartActivity();
        }
    }

    /**
     * Shows the splash again, blanks master and slave, refreshes prefetching, clears history and
     * runs start() from the beginning, so the menu and pages are fetched again.
     */
    private void recreateWebView() {
        Log.e(T, "recreateWebView()");

        preview.setVisibility(View.VISIBLE);

        master.webView.clearView();
        master.webView.loadUrl("about:blank");

        slave.webView.setVisibility(View.INVISIBLE);
        slave.webView.loadUrl("about:blank");

        startPreloader();

        // After a restore, menuStatus is reset, so hidePreview waits for the adapter that the new
        // start() builds.
        if (restoring) {
            Log.e(T, "recreateSession restoring");
            menuStatus = false;
        }
        preview.setVisibility(View.VISIBLE);
        histories.clear();
        start();
    }

    /**
     * Relaunches the app's launch activity with CLEAR_TOP, so existing activities above it in the
     * task are removed.
     */
    private void restartActivity() {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * The last tab requested through showTab; the delayed runnable reads it when it runs.
     */
    int cur_tab;

    /**
     * The title changes at once, but the switch itself is delayed by 1 s, and any earlier pending
     * switch is cancelled. For example, tapping tab 2 and then tab 3 within a second processes
     * only tab 3.
     */
    private void showTab(int position) {

        Log.e(T, "showTab " + position);

        cur_tab = position;

       setActionBarTitle(cur_tab);

        if (handler != null && handler.obtainMessage() != null) {
            handler.removeCallbacks(showTabRunnable);
        }
        handler.postDelayed(showTabRunnable, 1000); // Postpone to avoid fast switching
    }

    /**
     * Shows the tab's full name with its first letter capitalized; the action bar view may not
     * exist yet during early setup.
     */
    private void setActionBarTitle(int tab) {

        if (action_title != null) {
            action_title.setText(Utils.capitalizeFirst(menuItems.get(tab).getName()));
        }
    }

    /**
     * Shows the loading indicators and then does the real switch for whichever tab was requested
     * last.
     */
    Runnable showTabRunnable = new Runnable() {

        public void run() {
            progressBarContainer.setVisibility(View.VISIBLE);   // NOTE this runnable is delayed
            webViewLoadingView.setVisibility(View.VISIBLE);
            showTabProcessing(cur_tab);
        }
    };

    /**
     * Picks the two tabs to prefetch from master's position and the direction of the last move,
     * which is master's position compared with slave's. A slot is reloaded only when it holds
     * neither target, so a page already in one slot is not fetched twice. Service tabs are never
     * prefetched.
     */
    private void startPreloader() {
        Log.i(T, "startPreloader ");

        preloader.webView.stopLoading();
        backloader.webView.stopLoading();

        int backloaderPosition = -1;
        int preloaderPosition = -1;

        // First show, with no slave position yet: for master 3 of 10 tabs, backloader gets 2 and
        // preloader gets 4. For master 0, backloader gets -1 and is skipped.
        if (slave.face.posititon == -1 && master.face.posititon + 1 < menuItems.size()) {
            backloaderPosition = master.face.posititon - 1;
            preloaderPosition = master.face.posititon + 1;
        } else if (master.face.posititon > slave.face.posititon) {
            // forward
            if (master.face.posititon + 1 < menuItems.size()) {
                // Moving forward, for example from 4 to 5, gives backloader 4 and preloader 6.
                backloaderPosition = master.face.posititon - 1;
                preloaderPosition = master.face.posititon + 1;
            } else if (slave.face.posititon - 1 >= 0) {
                // At the last tab, for example master 9 of 10 with slave 8, backloader keeps 9 and
                // preloader takes 8.
                backloaderPosition = master.face.posititon;
                preloaderPosition = master.face.posititon - 1;
            }
        } else if (master.face.posititon < slave.face.posititon) {
            // back
            if (master.face.posititon - 1 >= 0) {
                // Moving back, for example from 3 to 2, gives backloader 3 and preloader 1; for
                // master 0 with slave 1, the branch below gives backloader 0 and preloader 1.
                backloaderPosition = master.face.posititon + 1;
                preloaderPosition = master.face.posititon - 1;
            } else if (slave.face.posititon + 1 < menuItems.size()) {
                backloaderPosition = master.face.posititon;
                preloaderPosition = master.face.posititon + 1;
            }
        }

        // The position is set and isLoaded cleared even for a favourites tab, which is then not
        // loaded. That slot will not count as loaded for that tab until it is loaded normally.
        if (preloaderPosition != -1 && preloader.face.posititon != preloaderPosition
        && preloader.face.posititon != backloaderPosition 
        &&  ! checkIfServiceTab(preloaderPosition) ) {
            preloader.face.isLoaded = false;
            preloader.face.posititon = preloaderPosition;
            MenuItem menuItem = menuItems.get(preloaderPosition);
            if (!menuItem.isFavoritesTab()) {
                Log.d(T, "Start pre loading url " + menuItem.getUrl());
                preloader.webViewClient.processUrlClick(preloader.webView, menuItem.getUrl());
            }
        }

        // Same rules as the preloader, so backloader never takes the tab the preloader was just
        // given.
        if (backloaderPosition != -1 && backloader.face.posititon != backloaderPosition
        && backloader.face.posititon != preloaderPosition 
        && ! checkIfServiceTab(backloaderPosition)
        ) {
            backloader.face.isLoaded = false;
            backloader.face.posititon = backloaderPosition;
            MenuItem menuItem = menuItems.get(backloaderPosition);
            if (!menuItem.isFavoritesTab()) {
                Log.d(T, "Start back loading url " + menuItem.getUrl());
                backloader.webViewClient.processUrlClick(backloader.webView, menuItem.getUrl());
            }
        }                
    }
    
    /* tabs listed in the stored "controled_tab" preference are never preloaded or taken from the preload cache */ 
    private boolean checkIfServiceTab(int next_tab_position) {
        
        // A new SavePref is read on every check. A stored value such as "[3,7]" makes tabs 3 and 7
        // service tabs. A missing or unparsable value is caught and treated as no service tabs.
        SavePref pref = new SavePref(MainActivity.this);
        try {
            JSONArray menu_array = new JSONArray(pref.getString("controled_tab", ""));
            for (int i = 0; i < menu_array.length(); i++) {
                int service_tab = menu_array.getInt(i);
                if (next_tab_position == service_tab) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }           
        return false;
    }

    /**
     * Called after every completed switch. It closes a visible details WebView and drops the
     * reference, then tells the master page through onTabChangeComplete.
     */
    private void onTabChanged() {
        if (webview != null && webview.getVisibility() == View.VISIBLE) {
            webview.clearView();
            webview.clearHistory();
            webview.setVisibility(View.INVISIBLE);
            webview = null;
        }

        progressBarContainer.setVisibility(View.INVISIBLE); // here is the endpoint for showTab  mostly
        master.webView.loadUrl("javascript:onTabChangeComplete();");
        Log.e(T, "onTabChangeComplete() "+((SeparatedListAdapter)listView_menu.getAdapter()).getSelectedItem());
    }

    /**
     * Tries, in order, master, slave, preloader and backloader for an already loaded copy of the
     * tab, unless it is a service tab. When found, the references are rotated so that copy becomes
     * master with no reload. Otherwise the tab is loaded into slave, and Face.onLoad completes the
     * swap later.
     */
    private void showTabProcessing(int position) {

        progressBarContainer.setVisibility(View.VISIBLE);

        // The tab is already shown and loaded, so only prefetching and the completion callback
        // run.
        if (master.face.posititon == position && master.face.isLoaded && ! checkIfServiceTab(position)) {
            Log.e(T, "showTabProcessing " + position+" line "+Utils.getLineNumber());

            startPreloader();
            onTabChanged();
            progressBarContainer.setVisibility(View.INVISIBLE);
            Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());

        } else if (slave.face.posititon == position && slave.face.isLoaded && ! checkIfServiceTab(position)) {
            // The slave and master simply trade places; the old master stays hidden in the slave
            // role with its page intact.
            Log.e(T, "showTabProcessing " + position+" line "+Utils.getLineNumber());

            historize();
            WebViewTag temp = master;
            master = slave;
            slave = temp;

            master.webView.setVisibility(View.VISIBLE);
            slave.webView.setVisibility(View.INVISIBLE);
            preloader.webView.setVisibility(View.INVISIBLE);
            backloader.webView.setVisibility(View.INVISIBLE);
            startPreloader();
            onTabChanged();
            progressBarContainer.setVisibility(View.INVISIBLE);
            Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());


        } else if (preloader.face.posititon == position && preloader.face.isLoaded && ! checkIfServiceTab(position)) {
            // Three-way rotation: the preloaded view becomes master, the old master becomes slave,
            // and the old slave's view becomes the preloader, which startPreloader then refills.
            Log.e(T, "showTabProcessing " + position+" line "+Utils.getLineNumber());

            historize();
            WebViewTag temp = slave;
            slave = master;
            master = preloader;
            preloader = temp;

            master.webView.setVisibility(View.VISIBLE);
            slave.webView.setVisibility(View.INVISIBLE);
            preloader.webView.setVisibility(View.INVISIBLE);
            backloader.webView.setVisibility(View.INVISIBLE);
            startPreloader();
            onTabChanged();
            progressBarContainer.setVisibility(View.INVISIBLE);
            Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());

        } else if (backloader.face.posititon == position && backloader.face.isLoaded && ! checkIfServiceTab(position)) {
            // Same rotation as the preloader case, using the backloader's view.
            Log.e(T, "showTabProcessing " + position+" line "+Utils.getLineNumber());

            historize();
            WebViewTag temp = slave;
            slave = master;
            master = backloader;
            backloader = temp;

            master.webView.setVisibility(View.VISIBLE);
            slave.webView.setVisibility(View.INVISIBLE);
            preloader.webView.setVisibility(View.INVISIBLE);
            backloader.webView.setVisibility(View.INVISIBLE);
            startPreloader();
            onTabChanged();
            progressBarContainer.setVisibility(View.INVISIBLE);
            Log.e(T,"progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());
            
        } else {    
            // No loaded copy exists: other loads are stopped so the new request is not slowed. The
            // slave's flags are set before loading starts, because onLoad reads them to swap and
            // finish the tab change.
            Log.e(T, "showTabProcessing " + position+" line "+Utils.getLineNumber());
            Log.d(T, "Start loading url" + menuItems.get(position).getUrl());
            slave.webView.stopLoading();
            preloader.webView.stopLoading();
            backloader.webView.stopLoading();

            slave.face.isLoaded = false;
            slave.face.slideNext = true;
            slave.face.posititon = position;
            slave.face.processTabChanging = true;
            slave.webViewClient.processUrlClick(slave.webView, menuItems.get(position).getUrl());
        }
    }

    /**
     * Records master's tab, current URL and scroll offset before master changes. It skips once
     * after processBack sets the cancel flag, and never records URLs under the fixed branch
     * prefix.
     */
    private void historize() {
        if (cancelNextHistorize) {
            cancelNextHistorize = false;
        } else {
            Log.d(T, "Historize " + master.face.posititon + " " + master.webViewClient.getCurrentLocation() + "  " + master.webView.getScrollY());
            
            String url_exception = "http://m.flyers.example/android_xl/branch";
            if(! master.webViewClient.getCurrentLocation().startsWith(url_exception) ) {                
                histories.add(new HistoryEntry(master.face.posititon, master.webViewClient.getCurrentLocation(), master.webView.getScrollY()));
            }
        }
    }

    /**
     * Called from start()'s first page-finish listener and from master's first onLoad. It always
     * starts the splash frame animation, but the rest runs only while the preview is visible and
     * both the menu and the first page are ready. That part shows the action bar and may ask for
     * city confirmation. It then enables full-screen sliding, hides the preview, plays the slider
     * demo and starts prefetching.
     */
    private void hidePreview() {  
        
        progressBar.setProgress(80);
        // The image resource is a frame animation list, so getDrawable below returns an
        // AnimationDrawable.
        splash_screen.setImageResource(R.anim.girl_splash_screen);
        // Posted to the view's queue, so the animation starts after the view is attached and laid
        // out instead of during the current call.
        splash_screen.post(new Runnable() {
          public void run() {
              progressBar.setProgress(81);
            // Get the drawable, which has been compiled to an AnimationDrawable object.
            animationDrawable = (AnimationDrawable) splash_screen.getDrawable();
                progressBar.setProgress(83);

            // Start the animation.
            animationDrawable.start();            
            
            checkIfAnimationDone(animationDrawable);

            progressBar.setProgress(90);
          }
        });
        progressBar.setProgress(98);        
        if(preview.getVisibility() != View.INVISIBLE) {
            progressBar.setProgress(99);
            if (firstPageStatus && menuStatus) {
                handler.post(new Runnable() {
                    public void run() {
                        getSupportActionBar().show();
                        progressBar.setProgress(100);                      
                    }
                });
                
                // A restored activity already confirmed or skipped this prompt, so only a fresh
                // start asks. Coordinates are passed when locating found some; otherwise the page
                // is asked without them.
                if(!restoring) {
					handler.post(new Runnable() {
                        public void run() {  
                        
                        // ask the user to confirm the city location
                            if (!isCityConfirmed()) {                                 
                                if (coords != null) {
                                    master.webView.loadUrl("javascript:confirmLocation(" + coords.lat + ", " + coords.lng + ", \"" + coords.zip + "\");");
                                } else {
                                    master.webView.loadUrl("javascript:confirmLocation();");
                                }
                            }
                        }
                    });  
				}
            
                // Touch mode becomes full screen here; the open and close listeners set up in this
                // step then switch it to margin after the first open or close.
                handler.post(new Runnable() {
                    public void run() {    
                        getSupportActionBar().show();                    
                        slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        setSliderListeners();
                        preview.setVisibility(View.INVISIBLE); 
                        startSliderDemonstration();
                        startPreloader();                        
                    }
                });
            }
        }
    }
    
    
    
    /**
     * Polls every 100 ms while the animation has not reached its last frame and animationStep is
     * below 6, setting progress to animationStep + 94. Steps 1 to 5 give 95 to 99. The counter is
     * never reset, so this runs at most five times per activity instance.
     */
    private void checkIfAnimationDone(AnimationDrawable anim){
      final AnimationDrawable a = anim;
      int timeBetweenChecks = 100;
      Handler h = new Handler();
      h.postDelayed(new Runnable(){
           public void run(){
             // advance the progress while the last frame is not reached, at most 5 steps
             if(a.getCurrent() != a.getFrame(a.getNumberOfFrames() - 1) && animationStep < 6){
               progressBar.setProgress(animationStep + 94);
               animationStep++;
               checkIfAnimationDone(a);
             }
           }
      }, timeBetweenChecks);
    }
    /**
     * Starts at 1, so the first progress value set by checkIfAnimationDone is 95.
     */
    int animationStep =1;
    private AnimationDrawable animationDrawable;
        
    
    /**
     * Back is handled by the first match, in order: close the popup, step back in the details
     * WebView, hide the menu overlay, restore the previous history entry, and finish the activity
     * when nothing is left.
     */
    private void processBack() {
        Log.e(T,"::processBack:");
        if (popupContainer.getVisibility() == View.VISIBLE) {
            popupContainer.setVisibility(View.INVISIBLE);
            return;
        } else if( webview != null && webViewDetails.getChildCount() > 0 && webview.getVisibility() == View.VISIBLE) {
            // In the details WebView, Back first walks its own history. With no history left, the
            // view is hidden and removed, and a new unattached WebView is created for the next
            // open.
            progressBarContainer.setVisibility(View.INVISIBLE);
            Log.e(T, "progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());
            webViewLoadingView.setVisibility(View.INVISIBLE);
            if( webview.canGoBack() ) {
                webview.goBack();
                Log.e(T,"detailsPopup.webView.canGoBack() "+detailsPopup.webView.getUrl());  

            } else {
                Log.e(T,"clearHistory "+detailsPopup.webView);
                webview.setVisibility(View.GONE);
                webview.clearHistory();
                webViewDetails.removeAllViews();
                webview = new WebView(MainActivity.this);
            }
            return;
        } else if (menuView.getVisibility() == View.VISIBLE) {
            menuView.setVisibility(View.INVISIBLE);
            return;
        } else if (histories.size() > 0) {
            // Pops the latest entry. When its tab differs from the highlighted item, earlier
            // entries for the same tab are also removed, leaving the oldest of that run. For
            // example, [t1:a, t2:b, t2:c] pops c, then also removes b and returns to b, leaving
            // [t1:a].
            HistoryEntry historyEntry = histories.remove(histories.size() - 1 );
            SeparatedListAdapter adapter = (SeparatedListAdapter)listView_menu.getAdapter();

            if (historyEntry.tab != adapter.getSelectedItem()) {
                cancelNextGalleryProcessing = true;
                if(histories.size() > 0) {
                    int i = histories.size() -1;
                    while(i >= 0 && histories.get(i).tab == historyEntry.tab){
                        historyEntry = histories.remove(i--);
                    }
                }
            }
            // The page restored below slides in through Face.onLoad, which would call historize;
            // this flag stops the page being left from being pushed back.
            cancelNextHistorize = true;
            progressBarContainer.setVisibility(View.VISIBLE);
            webViewLoadingView.setVisibility(View.VISIBLE);
            slave.webView.stopLoading();
            preloader.webView.stopLoading();
            backloader.webView.stopLoading();

            Log.e(T, "::processBack: historyEntry.tab " + historyEntry.tab); 
            // The highlight needs the header offset added, while setSelection takes the plain tab
            // index.
            adapter.setSelectedItem(historyEntry.tab + adapter.getHeadersCount(historyEntry.tab));
            setActionBarTitle(historyEntry.tab);
            listView_menu.setSelection(historyEntry.tab);
            listView_menu.invalidate();// due to disappearing of rows Api11+
            listView_menu.invalidateViews();
            // Set before restoreLocation, so the slave's onLoad swaps it into master, scrolls to
            // the saved offset after 500 ms and finishes the tab change. xPosition holds the
            // vertical scroll value that historize recorded.
            slave.face.isLoaded = false;
            slave.face.slideNext = true;
            slave.face.posititon = historyEntry.tab;
            slave.face.scrollToY = historyEntry.xPosition;
            slave.face.processTabChanging = true;
            slave.webViewClient.restoreLocation(slave.webView, historyEntry.url);
        } else {
            finish();                     
        }
    }

    /**
     * Logs one analytics event per menu choice, with the item's short name as its "menuItem"
     * value.
     */
    public void flurry_menu_action(String id) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("menuItem", id);

        FlurryAgent.logEvent(FlurryConstants.MENU_ACTION, articleParams);
    }

    /**
     * Logs one analytics event per header button, with the button's name as its "button" value.
     */
    public void flurry_actionbar_click(String id) {
        Log.e(T, "::flurry_actionbar_click:button:"+id);
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("button", id);

        FlurryAgent.logEvent(FlurryConstants.ACTIONBAR_CLICK, articleParams);
    }
    


    
//
//  Popup stuff
//    

    private WebViewTag detailsPopup;
    /**
     * The badge on the cart button is created on the first count update and reused after that.
     */
    private BadgeView badge;
    
    /**
     * The details WebView that DetailsPopupInterface.open builds or reuses and places inside
     * webViewDetails; processBack and onTabChanged close it.
     */
    private WebView webview;

    private RelativeLayout webViewDetails;

    /**
     * Clears the previous page and sets the user agent, JavaScript and DOM storage each time
     * before loading, then gives the popup focus so it receives key input.
     */
    private void showPopup(String url) {
        Log.w(T, "showPopup " + url);
        popupContainer.setVisibility(View.VISIBLE);

        popup.webView.clearView();

        popup.webView.getSettings().setUserAgentString(Client.userAgent);
        popup.webView.getSettings().setJavaScriptEnabled(true);
        popup.webView.getSettings().setDomStorageEnabled(true);
        popup.webViewClient.processUrlClick(popup.webView, url);
        popup.webView.requestFocus();
    }

    // ******************** Popup ********************

    public class DetailsPopupInterface {
        /**
         * JavaScript bridge registered as "DetailsPopup". Its open and close calls arrive on a
         * WebView background thread and are moved to the UI thread. The stored context is kept
         * only as given.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        DetailsPopupInterface() {
            mContext = getApplicationContext();
        }

        /** Instantiate the interface and set the context */
        DetailsPopupInterface(Context c) {
            mContext = c;
        }

        /**
         * Creates the details WebView on first use and returns early when the same URL is already
         * loaded. A relative URL is prefixed with the app's site host. It then sets up the view's
         * client and bridges, loads the URL and makes it the only child of webViewDetails.
         */
        public void open(final String url) {
            Log.w(T, "DetailsPopupInterface open " + url);
         
            runOnUiThread(new Runnable() {
                public void run() {  
                    progressBarContainer.setVisibility(View.VISIBLE);
                    webViewLoadingView.setVisibility(View.VISIBLE);
                    if(webview  == null) {
                        webview = new WebView(MainActivity.this);                    
                    } else if( url != null && webview.getUrl() != null && webview.getUrl().equalsIgnoreCase(url)) {
                        return;
                    }
                    webview.clearView();                            
                        
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    webview.setLayoutParams(params);
                    
                    String _url = url;

                    if (!url.startsWith("http"))
                        _url = "http://m.flyers.example" + url;

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setDomStorageEnabled(true);
                    
                    // Routes links opened inside the details view by scheme. geo, market and tel
                    // open external apps; mailto becomes a send intent; prospekt.php links go to a
                    // new XLProspectWebViewClient; everything else goes through
                    // ProspectWebViewClient.processPopupClick.
                    webview.setWebViewClient(new WebViewClient() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Log.w(T, "popup shouldOverrideUrlLoading " + url);

                            if (url.startsWith("geo") ||
                                url.startsWith("market") ||
                                url.startsWith("tel")) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                Log.e(T,"processUrlClick " + url);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;                        
                            } else if (url.startsWith("mailto")) {
                                // Copies the mailto parts into a send intent: the recipient and CC
                                // each become a one-element array, and the subject and body become
                                // the standard extras.
                                MailTo mt = MailTo.parse(url);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                                intent.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
                                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                                startActivity(intent);
                                return true;
                            } else if (url.contains("prospekt.php")) {
                                return new XLProspectWebViewClient(MainActivity.this, 1).processUrlClick(view, url);

                            } else {

                                view.getSettings().setUserAgentString(Client.userAgent);
                                // the bridges are for the app's own pages only
                                String host = Uri.parse(url).getHost();
                                // The hosts compared are the app's site host and the host of
                                // Client.MAIN_BASE_URL. Any other host has both bridges removed
                                // before the link is handled.
                                if ("m.flyers.example".equals(host) || Uri.parse(Client.MAIN_BASE_URL).getHost().equals(host)) {
                                    view.addJavascriptInterface(new Face(), "android");
                                    view.addJavascriptInterface(new DetailsPopupInterface(), "DetailsPopup");
                                } else {
                                    view.removeJavascriptInterface("android");
                                    view.removeJavascriptInterface("DetailsPopup");
                                }
                                return new ProspectWebViewClient(MainActivity.this).processPopupClick(view, url);
                            }
                        }

                        // The spinners are hidden and the details container is shown only when a
                        // page finishes, so a page that fails to finish keeps the spinner up.
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progressBarContainer.setVisibility(View.INVISIBLE);
                            Log.e(T, "progressBarContainer.setVisibility(View.INVISIBLE);"+Utils.getLineNumber());
                            webViewLoadingView.setVisibility(View.INVISIBLE);                            
                            webViewDetails.setVisibility(View.VISIBLE);
                            view.setVisibility(View.VISIBLE);

                        }
                    });
                    webview.setWebChromeClient(new WebChromeClient());
                    webview.addJavascriptInterface(new Face(), "android");
                    webview.addJavascriptInterface(new DetailsPopupInterface(), "DetailsPopup");
                    webview.loadUrl(_url);

                    // Earlier children are removed, so the container holds only the current
                    // details WebView.
                    if (webViewDetails.getChildCount() > 0) {
                        webViewDetails.removeAllViews();
                    }
                    webViewDetails.addView(webview, params);
                }
                
            });        
        }

        /**
         * Clears the details WebView's cache, content and history and hides it. The view stays in
         * its container, and processBack checks its visibility before acting on it.
         */
        public void close() {
            Log.w(T, "DetailsPopupInterface close ");
            runOnUiThread(new Runnable() {
                public void run() {
                    webview.clearCache(true);
                    webview.clearView();
                    webview.clearHistory();
                    webview.setVisibility(View.GONE); 
                }
            });
        }
    }
    
 
    /**
     * Ties a WebView to its client and its Face. The int constructor wraps a WebView from the
     * layout; the Context constructor creates a new one. Both go through init, so every slot gets
     * the same settings and bridges.
     */
    class WebViewTag {
        WebView webView;
        XLProspectWebViewClient webViewClient;
        Face face;

        public WebViewTag(Context context) {
            webView = new WebView(MainActivity.this);
            init(webView);                
        }
        public WebViewTag(int webViewId) {
            webView = (WebView)findViewById(webViewId);
            init(webView);

        }

        private void init(WebView web){
            // Each view gets its own client and its own Face bound to this tag, so Face.onLoad can
            // tell which slot finished loading.
            webViewClient = new XLProspectWebViewClient(MainActivity.this, 1);

            face = new Face(this);
            webView.setWebViewClient(webViewClient); 
            webView.getSettings().setJavaScriptEnabled(true); 
            webView.addJavascriptInterface(face, "android");    
            webView.addJavascriptInterface(new DetailsPopupInterface(), "DetailsPopup"); 

            webView.setOnTouchListener(new View.OnTouchListener() { 

                @Override
                public boolean onTouch(View v, MotionEvent event) { 
                    // On touch down or up, the view requests focus if it lacks it, and returns
                    // false so the WebView still handles the touch itself.
                    switch (event.getAction()) { 
                    case MotionEvent.ACTION_DOWN: 
                    case MotionEvent.ACTION_UP: 
                        if (!v.hasFocus()) { 
                            v.requestFocus(); 
                        } 
                        break; 
                    } 
                    return false; 
                } 
            }); 
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);   
            webView.setWebChromeClient(new WebChromeClient() {
                // JavaScript alerts become a native dialog that cannot be cancelled. confirm is
                // called only from OK, so the page stays blocked until the user taps it; returning
                // true tells the WebView the alert was handled.
                public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                    Log.j("ChromeWebClient", "onJsAlert " + message);
                    final JsResult finalJsResult = jsResult;
                    new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finalJsResult.confirm();
                        }
                    }).setCancelable(false).create().show();

                    return true;
                }    
                // This older three-argument callback and the ConsoleMessage version below both
                // forward page console output to the log.
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    Log.j("ChromeWebClient", message + " -- From line " + lineNumber + " of " + sourceID);
                }
                @TargetApi(Build.VERSION_CODES.FROYO)
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) { 
                    Log.j("ChromeWebClient", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
                // Grants twice the space requested each time the app cache hits its limit; for
                // example, a request for 5 MB gets a 10 MB quota.
                public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {                                    
                    long newQuota = spaceNeeded * 2;
                    quotaUpdater.updateQuota(newQuota);
                }

            });               	
            
        }


    }

    /**
     * Adds history tracking to ProspectWebViewClient. Only location changes in whichever view
     * holds the master role at that moment are recorded.
     */
    class XLProspectWebViewClient extends ProspectWebViewClient {

        public XLProspectWebViewClient(Activity parent, int requestCode) {
            super(parent, requestCode);
        }

        @Override
        protected void onChangeLocation(WebView view, String currentLocation) {

                Log.w(T, "onChangeLocation " + currentLocation);
                Log.w(T, "view " + view.getUrl());
                
                // Compared by reference, so after a swap this follows the role, not a fixed
                // WebView.
                if (master.webView == view) {
                    historize();
                }
        }
    }
    
    
    /**
     * Serializable so the history list can be stored in the saved-state bundle. The fixed
     * serialVersionUID keeps saved entries readable across recreation.
     */
    static class HistoryEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public int tab;
        public String url;
        public int xPosition;

        public HistoryEntry(int tab, String url, int xPosition) {
            this.tab = tab;
            this.url = url;
            this.xPosition = xPosition;
        }
    }

    /**
     * Always runs on the UI thread, so bridge threads and onActivityResult can both call it. The
     * first call creates the badge on the cart button; later calls update it. Both paths set the
     * text, size, top-right position and zero margin, then show the badge.
     */
    private void setNativeShopCount(final String count) {
        
        this.runOnUiThread(new Runnable() {
            public void run() {
                
                if(badge != null) {    
                    badge.setText(count);
                    badge.setTextSize(adjustSize(count));                   
                    badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                    badge.setBadgeMargin(0, 0);
                    badge.show();
                    cart.invalidate();

                } else {    
                    badge = new BadgeView(MainActivity.this, cart);
                    badge.setText(count);
                    badge.setTextSize(adjustSize(count));                    
                    badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                    badge.setBadgeMargin(0, 0);         
                    badge.show();
                    cart.invalidate();
                }
            }
        });
        
    }
    
    /**
     * Smaller text for longer counts: "42" gives 10 and "100" gives 8, while "7" and "1000" both
     * fall back to 12.
     */
    private float adjustSize(String count) {
        if(count.length() == 2) {
            return 10.0f;
        } 
        else if(count.length() == 3) {
            return 8f;
        }
        return 12.0f;
    }
    
    /**
     * Only logs the thread name and prints the stack trace; the thread is not restarted.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(T, "uncaughtException "+thread.getName());
        ex.printStackTrace();
       
    }
    
}
