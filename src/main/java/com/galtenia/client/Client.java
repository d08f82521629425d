/*
 * Builds query URLs for a remote HTTP service, fetches them with an Apache DefaultHttpClient,
 * hands the response text to a Parser and keeps cookies on disk and in the WebView cookie manager.
 * The constructor must run first: it reads the base URL from preferences, checks connectivity,
 * URL-encodes the device parameters, picks Normal or Low mode from the network type, and wires a
 * client to the static cookie store and the system proxy. Every service call goes through
 * loadDataByUrl and then loadData, which follows 301/302 redirects, mirrors cookies into WebView
 * when syncing is on, and rewrites the cookie file. The static URL strings, userAgent and
 * cookieStore are shared by all instances, so each new Client rewrites them.
 */
package com.galtenia.client;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galtenia.NoInternetConnectionException;
import com.galtenia.SavePref;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.util.GeneralConstants;
import com.galtenia.util.Log;
import com.galtenia.util.ToStringBuilder;
import com.galtenia.util.Utils;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Client Class.
 * Loads data from server and keeps cookie information.
 *
 */
public class Client {
	
	/**
	 * Logging TAG
	 */
	static String TAG = Client.class.getSimpleName();
	
	/** 
	 * Base address.
	 */
	public static String MAIN_BASE_URL = "http://mobile.leaflets.example";
	/**
	 * Derived from MAIN_BASE_URL when the class loads; initializeURL rebuilds them after the base
	 * is replaced from preferences, so both places must be kept in step when an endpoint is added.
	 */
	public static String MAIN_REGISTER = MAIN_BASE_URL+"/service/Device/register"; 
	public static String FAVORITES_URL = MAIN_BASE_URL+"/android_xl/favorites";
	public static String PROSPEKT_URL = MAIN_BASE_URL+"/service/Content/getContentDetail";
	public static String TOP_URL = MAIN_BASE_URL+"/service/Content/getContents?contentType=5";
	/**
	 * Not derived from MAIN_BASE_URL and never rebuilt by initializeURL; generateURL appends
	 * merchant and prospect ids to it.
	 */
	public static String TOP_RELATED_URL = "http://static.leaflets.example/Data";
    public static String XL_MENU_URL = MAIN_BASE_URL+"/service/Device/register";
	public static String XL_RES_URL = MAIN_BASE_URL+"/service/Device/cacheList";

	/**
	 * Cookie names
	 */
	public static final String COOKIE_SESSION_NAME = "MPSESSID";
	/**
	 * saveSessionCookie persists a cookie with this name, or with the session name, to a file
	 * named after the cookie.
	 */
	public static final String COOKIE_CART_NAME = "ATOK";
	
	public static final String MIME_TYPE = "text/html";
	/**
	 * Charset for every URLEncoder call; the constructor wraps an UnsupportedEncodingException in
	 * a RuntimeException.
	 */
	public static final String ENCODING = "UTF-8";

    /**
     * Sessionutilities 
     */
	public static CookieStore cookieStore;
	/**
	 * Overwritten by every constructor with the tablet or mobile string. loadData sends it both as
	 * the client parameter and as an explicit header.
	 */
	public static String userAgent;
	
    /**
     * After construction these hold URL-encoded values, which the URL builders append without
     * encoding them again; device and os are only sent by statRegCall.
     */
    private String appVersion;
    private String subVersion;
    private String devId;
    private String device;
    private String os;
    /**
     * Low when there is no active network or the network is not Wi-Fi. It is passed to
     * parseProspekt and mapped by getNetworkType to the networkType query value.
     */
    private Parser.ProspectMode  prospectMode;
    
	private Parser parser = new Parser();
	private Context context;
	private DefaultHttpClient httpClient;
	/**
	 * When false, loadData stops copying cookies into the WebView cookie manager but still writes
	 * the cookie file.
	 */
	private boolean cookiesSync = true;

    /**
     * Used to build the /data/data/<package>/ paths of the cookie files.
     */
    private String packageName;
    
	/**
	 * Constructs a Client.
	 * Checks the connection to the base URL.
	 * Sets some non-constant parameters to URL:  appVersion, devId, device and os
	 * @param context
	 * @throws NoInternetConnectionException
	 */
	public Client(Context context) throws NoInternetConnectionException{
		this.context = context;
		packageName = context.getPackageName();
		// Creates the sync manager singleton that loadData and addCookie later reach through
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(context);
		
		// Runs before the reachability check so that the host lookup below uses the base URL
		// stored in preferences.
		initializeURL(context);

        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        
		// With no active network, the code asks for a Wi-Fi route to the base host; lookupHost
		// returns -1 when the name does not resolve. Only a false answer aborts construction with
		// NoInternetConnectionException.
		if (activeNetwork == null) {
			Log.e(TAG, "activeNetworkInfo " + (activeNetwork == null ? "is null": "not null"));
			
			boolean isConnected = conMgr.requestRouteToHost(
					ConnectivityManager.TYPE_WIFI, Client.lookupHost(Uri.parse(Client.MAIN_BASE_URL).getHost()));
			Log.e(TAG, "requestRouteToHost " + isConnected );
			
			if (!isConnected)
				throw new NoInternetConnectionException();
		} 

		appVersion = context.getString(R.string.prop_app_version);
		subVersion = context.getString(R.string.prop_app_sub_version);
		devId = GeneralConstants.getAndroidId(context);
		device = Build.MANUFACTURER + " " + Build.MODEL;
        os = Build.VERSION.RELEASE;
		
        // Encodes once here so the builders can concatenate freely; for example a device value
        // "Foo Bar X" becomes "Foo+Bar+X", because URLEncoder turns spaces into plus signs.
        try {
        	appVersion = URLEncoder.encode(appVersion, ENCODING);
			subVersion = URLEncoder.encode(subVersion, ENCODING);
			devId = URLEncoder.encode(devId, ENCODING);
			device = URLEncoder.encode(device, ENCODING);
			os = URLEncoder.encode(os, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
        
        userAgent = isHoneycombTablet(context) ? "Android Tablet" : "Android Mobile";
    
        // set prospect mode
        prospectMode = Parser.ProspectMode.Normal;
        if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI){
	    	prospectMode = Parser.ProspectMode.Low;
	    }
        
		// init HttpClient
        if (cookieStore == null) {
        	// The store is created only once and reused by later instances, so cookies gathered by
        	// one Client are seen by the next.
        	Log.w(TAG, "::Client:cookieStore == null");
        	cookieStore = new BasicCookieStore();
        }
        
		// Each instance gets its own HTTP client, but all of them share the static cookie store.
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    httpClient.setCookieStore(cookieStore);
	    
	    /*** PROXY SETTINGS ***/
	    String proxyString = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.HTTP_PROXY);
	    // The secure HTTP_PROXY setting is read as "host:port". With no colon, index 1 throws
	    // ArrayIndexOutOfBoundsException, which is caught, and the client runs without a proxy.
	    Log.e(TAG, "proxyString " + proxyString);
	    if (proxyString != null){
	    	String proxyAddress;
			try {
				proxyAddress = proxyString.split(":")[0];
				String[] proxyType = proxyString.split(":");
		    	Log.e(TAG, "proxyType " + proxyType);
		        int proxyPort = Integer.parseInt(proxyType[1]);
		        HttpHost proxy = new HttpHost(proxyAddress, proxyPort);
		        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				//error - no proxy detected (connection off)
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Add a cookie
	 * @param sessionCookie
	 */
	public void addCookie(Cookie sessionCookie) {
		// Puts the cookie into the shared store and also pushes a "name=value; domain=…" string
		// into the WebView cookie manager, keyed by the cookie's domain.
		cookieStore.addCookie(sessionCookie);
		
		if (sessionCookie != null) {
			String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue()
					+ "; domain=" + sessionCookie.getDomain();
	 
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(sessionCookie.getDomain(), cookieString);
		}
	}
	
	/**
	 * Enables or disables syncing cookies to the WebView cookie manager
	 * @param cookiesSync
	 */
	public void setCookiesSync(boolean cookiesSync) {
		this.cookiesSync = cookiesSync;
	}
	
	/*-----------------------------------------------------------------------------------------------------*/
	/*-----------------------------------APPLICATION SPECIFIC FUNCTIONALITY-------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/

	/** Loading data by url address
	 * */
	public String loadDataByUrl(String url) throws ClientProtocolException, IOException, URISyntaxException {
		// Holds the lock on the shared cookie store for the whole request, including the cookie
		// file write in loadData. Concurrent calls from any Client instance therefore run one at a
		// time.
		Log.d(TAG, "Loading: " + url);
		
		String is = null;
		synchronized (cookieStore) {
			
			for(Cookie c : cookieStore.getCookies()) {
				Log.d(TAG, "Cookie " + c.getName() + "; expire="+c.getExpiryDate()+";" + " domain="+c.getDomain());
			}
			
			// Goes through getURI so that characters not allowed in a URI are quoted before the
			// request is built.
			URI uri = Client.getURI(url);
			is = loadData(uri);
		} 
		return is;
	}

	private String loadData(URI uri) throws IOException, ClientProtocolException, URISyntaxException {

		// A new handler is installed on every call and replaces the previous one. It counts 301
		// and 302 as redirects even when the default handler declines them, and leaves every other
		// status to the default decision.
		httpClient.setRedirectHandler(new DefaultRedirectHandler() {

			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				boolean isRedirect = super.isRedirectRequested(response, context);
				if (!isRedirect) {
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == 301 || responseCode == 302) {
						return true;
					}
				}
				return isRedirect;
			}

		});

		// The explicit header duplicates the client parameter set in the constructor.
		HttpGet request = new HttpGet(uri);
		request.setHeader("User-Agent", userAgent);
		HttpResponse response = httpClient.execute(request);

		// When the final status is not 200 and Location headers exist, one more GET is sent to the
		// last Location value, and its response replaces the first. Without a Location header, the
		// non-200 body is returned as it is.
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			Header[] headers = response.getHeaders("Location");  
			for(int i = 0; i<headers.length; i++){
				Log.w(TAG,"headers " + headers[i]);
			}
			if (headers != null && headers.length != 0) {
				Log.w(TAG,"Redirection");
				String newUrl = headers[headers.length - 1].getValue();  
				URI redirect = new URI(newUrl);  
				HttpGet newRequest = new HttpGet(redirect);   
				response = httpClient.execute(newRequest);
			}
		}

		// Copies every cookie in the store, formatted by cookiesToString, into the WebView manager
		// and syncs after each one.
		if (cookiesSync) {
			CookieManager cookieManager = CookieManager.getInstance();	 
			for(Cookie c :cookieStore.getCookies()) {
				cookieManager.setCookie(c.getDomain(),cookiesToString(c));
				CookieSyncManager.getInstance().sync();
			}
		}

		// The cookie file is rewritten on every request, before the body is read into a string.
		this.saveCookies();
		return Utils.streamToString(response.getEntity().getContent());
	}
	
	public static URI getURI(String urlString){
		URI uri = null;
		try {

			URL url = new URL(urlString);
			String nullFragment = null;
			uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), nullFragment);

		} catch (MalformedURLException e) {
			Log.e(TAG, "URL " + urlString + " is a malformed URL");
		} catch (URISyntaxException e) {
			Log.e(TAG, "URI " + urlString + " is a malformed URL");
		}
		return uri;
	}

	/**
	 * Formats a cookie for the WebView cookie manager; the expiry is rendered with
	 * Date.toString().
	 */
	private String cookiesToString(Cookie c){
		return c.getName()+"="+c.getValue()+"; domain="+c.getDomain()+"; expires="+c.getExpiryDate()+"; path="+c.getPath();
	}
	
	/**
	 * Maps the mode to the networkType query value: "mobile" for Low, "wlan" otherwise.
	 */
	private String getNetworkType() {
		String networkType = "wlan";
		if (prospectMode == Parser.ProspectMode.Low){
			networkType = "mobile";
		}
		return networkType;
	}

	/*-----------------------------------------------------------------------------------------------------*/
	/*-------------------------------------------SERVICE CALLS-------------------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/

	/**
	 * Loads main page of mehr mit XL.
	 * @XLserviceCall
	 * @return Menu
	 */
	// menu without Location
	public Menu getMenu() throws Exception{
		// Queries the register endpoint; osVersion carries the numeric SDK level, not the release
		// string stored in os.
		StringBuilder xlMenuUrl = new StringBuilder();
		xlMenuUrl.append(XL_MENU_URL);
		xlMenuUrl.append("?appVersion="+appVersion);
		xlMenuUrl.append("&subVersion="+subVersion);
		xlMenuUrl.append("&deviceId="+devId);
		xlMenuUrl.append("&osVersion="+Build.VERSION.SDK_INT);
		xlMenuUrl.append("&networkType="+getNetworkType());
		xlMenuUrl.append("&version="+"1.1");
		
		String url = xlMenuUrl.toString();
		Log.e(TAG, "getMenu() without location");
		Log.e(TAG, "getMenu() url:" + url);
		
		String inputSource = loadDataByUrl(url);
		Menu menu = parser.parseMenu(inputSource, context);

		// After parsing, the URL fields are rebuilt from the stored "main_url" preference, so a
		// value stored in the meantime applies to later calls.
		initializeURL(context);
		// Writes the session and cart cookies, if present, to their own files so that loadCookie
		// can restore the session cookie.
		saveSessionCookie(httpClient.getCookieStore().getCookies());		
		return menu;
	}

	// menu with Location param
	public Menu getMenu(double lat, double lng, String zip) throws Exception{
		// Same request as getMenu() with location added: lat and lng are appended through Double's
		// string form and zip exactly as passed in.
		StringBuilder xlMenuUrl = new StringBuilder();
		xlMenuUrl.append(XL_MENU_URL);
		xlMenuUrl.append("?appVersion="+appVersion);
		xlMenuUrl.append("&subVersion="+subVersion);
		xlMenuUrl.append("&deviceId="+devId);
		xlMenuUrl.append("&lat="+lat);
		xlMenuUrl.append("&lng="+lng);
		xlMenuUrl.append("&zip="+zip);
		xlMenuUrl.append("&osVersion="+Build.VERSION.SDK_INT);
		xlMenuUrl.append("&networkType="+getNetworkType());
		xlMenuUrl.append("&version="+"1.1");
		
		String url = xlMenuUrl.toString();
		Log.e(TAG, "getMenu() with location");
		Log.e(TAG, "getMenu() url:" + url);
		
		String inputSource = loadDataByUrl(url);
		Menu menu = parser.parseMenu(inputSource, context);

		initializeURL(context);
		saveSessionCookie(httpClient.getCookieStore().getCookies());	
		return menu;
	}
	
	/**
	 * Load Resources for Offline Cache
	 * @XLserviceCall
	 * @return ResourceInfo
	 * @throws Exception 
	 */
	public ResourcesInfo getResourcesInfo() throws Exception {
		// Requests the cache list with no query parameters and returns what parseResources builds
		// from it.
		String inputSource = loadDataByUrl(XL_RES_URL);
		ResourcesInfo menuResourcesInfo = parser.parseResources(inputSource);
		return menuResourcesInfo;
	}
	
	/**
	 * Loads prospect.
	 * @param content
	 * @return Prospekt
	 * @throws Exception 
	 */
	public Prospekt getProspekt(long prospectId, int screenWidth, int screenHeight, ContentDetail content) throws Exception{
		// Screen size is not sent; it goes to the parser together with the current mode and the
		// content detail.
		String url = PROSPEKT_URL + "?id="+prospectId+"&dimensions=overlays,imageDimensions"
				+ "&appVersion="+appVersion + "&deviceId="+devId + "&version="+"1.1";
		
		Log.d(TAG, "getProspekt " + url);
		String prospectJson = loadDataByUrl(url);
		Prospekt result = parser.parseProspekt(prospectJson, screenWidth, screenHeight, prospectMode,  content);
		return result;
	}

	/**
	 * Sends the same request as getProspekt but lets the parser return a single image description.
	 */
	public ProspektImage getAbsoluteProspekt(long prospectId) throws Exception{
		Log.e(TAG, "getAbsoluteProspekt");
		String url = PROSPEKT_URL + "?id="+prospectId+"&dimensions=overlays,imageDimensions"
				+ "&appVersion="+appVersion + "&deviceId="+devId + "&version="+"1.1";
		String prospectJson = loadDataByUrl(url);
		return parser.parseAbsoluteImage(prospectJson);
	}
	
	/**
	 * Loading related merchants related prospects
	 */
	public RelatedContent getRelatedContent(long id, long merchant_id) throws JSONException, ClientProtocolException, IOException, URISyntaxException, Exception {
		
		// Two requests are made: one for the merchant's own contents and one for the recommended
		// zone group. Only the merchant list is filtered to drop the prospect being viewed.
		String top_url = TOP_URL + "&merchant="+merchant_id 
				+ "&appVersion="+appVersion
				+ "&deviceId="+devId 
				+ "&version="+"1.1";
		String bottom_url = TOP_URL + "&zoneGroup=ANDROID_RECOMMENDED" 
				+ "&appVersion="+appVersion
				+ "&deviceId="+devId 
				+ "&version="+"1.1";
		
		RelatedContent r_Content = new RelatedContent();
		
		ArrayList<RelatedProspektImage> top_rProspekts = parser.parseRelated(loadDataByUrl(top_url));
		// Filters the list in place; the returned reference is the same list and is not needed.
		filterRelatedProspekts(top_rProspekts, id);
		for(RelatedProspektImage relImage: top_rProspekts){
			// Each related item gets its image URL from its merchant id and its own id through
			// generateURL.
			String relURL = generateURL(relImage.getId(), relImage.getMerchantId());
			relImage.setUrl(relURL);
		}
		
		r_Content.setTop_rProspekts(top_rProspekts);
		
		ArrayList<RelatedProspektImage> bottom_rProspekts = parser.parseRelated(loadDataByUrl(bottom_url));
		for(RelatedProspektImage relImage: bottom_rProspekts){
			String relURL = generateURL(relImage.getId(), relImage.getMerchantId());
			relImage.setUrl(relURL);
		}
		
		r_Content.setBottom_rProspekts(bottom_rProspekts);
		
		return r_Content;
	}
	
	public ArrayList<BranchContent> getBranches(long merchant_id) throws Exception{
		String url = MAIN_BASE_URL + "/service/Branches/getList?merchant=" + merchant_id 
				   + "&appVersion=" + appVersion 
				   + "&deviceId=" + devId 
				   + "&version=" + "1.1";

		ArrayList<BranchContent> branchesContent =  parser.parseBranches(loadDataByUrl(url));
		return branchesContent;
	}
	
	/**
	 * The target URL is encoded so that its own "?" and "&" do not split the outer query. This
	 * call uses loadData directly, so it skips the cookie-store lock and getURI, and new URI
	 * throws URISyntaxException on illegal characters.
	 */
	public String getShortenUrl(String dataUrl)  throws ClientProtocolException, JSONException, IOException, URISyntaxException{
		String url = MAIN_BASE_URL + "/service/URLShortener/shorten?url=" + URLEncoder.encode(dataUrl, ENCODING) 
				   + "&appVersion=" + appVersion 
				   + "&deviceId=" + devId 
				   + "&version=" + "1.1";
		
		URI shortenURI = new URI(url);
		String shortenUrl = parser.parseUrlShortener(loadData(shortenURI));
		return  shortenUrl;
	}

	
	/**
	 * Filters current prospects from relatedPropsects.
	 */
	private ArrayList<RelatedProspektImage> filterRelatedProspekts(ArrayList<RelatedProspektImage> rProspekts, long id) throws NumberFormatException, Exception{
		// Removes items through the iterator so the list can shrink while it is being walked. Each
		// id is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException.
		Iterator<?> i = rProspekts.iterator();
		while(i.hasNext()){
			long current_id = Long.parseLong(((ProspektImage) i.next()).getId());
			if(current_id==id){
				i.remove();
			}
		}
		
		return rProspekts;
	}
	
	/**
	 * Generates the image URL for a related prospect
	 */
	public String generateURL(String id, String merchantId){
		// For example, merchant "7" and id "42" give TOP_RELATED_URL + "/7/42/02/001.jpeg".
		String url = TOP_RELATED_URL + "/" + merchantId + "/" +  id + "/02/001.jpeg"   ;	
		return url;
	}
	 
	
	
	

	/************* AGOF call for Stats*******************************************************************/
	public void statEndViewProspekt(long prospectId, int pageNumber) throws Exception {
		// Unix time in seconds. The stat calls only send the request; the response body is
		// discarded.
		long ts = System.currentTimeMillis() / 1000;
		String url = MAIN_BASE_URL+"/service/T/a3"
				+ "?contentId="+prospectId 
				+ "&pageNumber="+pageNumber 
				+ "&ts="+ts
				+ "&deviceId="+devId
				+ "&appVersion="+appVersion
				+ "&version="+"1.1";
		
		loadDataByUrl(url);
	}

	public void statFirstProspektViewed(long prospectId, int pageNumber) throws Exception {
		long ts = System.currentTimeMillis() / 1000;
		String url = MAIN_BASE_URL+"/service/T/a1"
				+ "?contentId="+prospectId 
				+ "&pageNumber="+pageNumber
				+ "&ts="+ts
				+ "&deviceId="+devId 
				+ "&appVersion="+appVersion
				+ "&version="+"1.1";
		
		loadDataByUrl(url);
	}

	public void statProspektViewed(long prospectId, int pageNumber) throws Exception {
		long ts = System.currentTimeMillis() / 1000;
		String url = MAIN_BASE_URL+"/service/T/a2"
				+ "?contentId="+prospectId 
				+ "&pageNumber="+pageNumber 
				+ "&ts="+ts
				+ "&deviceId="+devId 
				+ "&appVersion="+appVersion
				+ "&version="+"1.1";
		
		loadDataByUrl(url);
	}
	
	/**
	 * One timestamp per page, all taken in the same loop and therefore usually equal.
	 */
	public void statGallerytViewed(long prospectId, ArrayList<Integer> pages) throws Exception{
		
		ArrayList<Long> t_stamps = new ArrayList<Long>();
		for(int i=0; i<pages.size(); i++){
			t_stamps.add(System.currentTimeMillis() / 1000);
		}
		 
		 // Turns list strings into comma lists: pages [3, 4] print as "[3, 4]", lose their
		 // brackets to give "3, 4", and lose whitespace below to give "3,4". An empty list yields
		 // an empty parameter.
		 String _pages = pages.toString().substring(1, pages.toString().length()-1);
		 String _ts = t_stamps.toString().substring(1, t_stamps.toString().length()-1);
		 
		 String url = MAIN_BASE_URL+"/service/T/a2"
				+ "?contentId="+prospectId 
				+ "&pageNumber="+_pages.replaceAll("\\s","")
				+ "&ts="+_ts.replaceAll("\\s","")
				+ "&deviceId="+devId
				+ "&appVersion="+appVersion
				+ "&version="+"1.1";
		loadDataByUrl(url);
	}
	
	/*-----------------------------------------------------------------------------------------------------*/
	/*-------------------------------------URLs COLLECTION-----------------------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/
	
	public String getMainNewUrl() {
		// Only assembles a URL string with the encoded version and device parameters; no request
		// is made.
		StringBuilder urlBuffer = new StringBuilder();
		urlBuffer.append(MAIN_BASE_URL+"/");
		urlBuffer.append("?appVersion="+appVersion);
		urlBuffer.append("&subVersion="+subVersion);
		urlBuffer.append("&deviceId="+devId);
		urlBuffer.append("&version="+"1.1");
		return urlBuffer.toString();
	}
	
	public String getMainAllUrl() {
		StringBuilder urlBuffer = new StringBuilder();
		urlBuffer.append(MAIN_BASE_URL+"/");
		urlBuffer.append("highlights.php");
		urlBuffer.append("?appVersion="+appVersion);
		urlBuffer.append("&subVersion="+subVersion);
		urlBuffer.append("&deviceId="+devId);
		urlBuffer.append("&version="+"1.1");
		return urlBuffer.toString();
	}
	
	public String getMainSearchUrl() {
		StringBuilder urlBuffer = new StringBuilder();
		urlBuffer.append(MAIN_BASE_URL+"/");
		urlBuffer.append("search.php");
		urlBuffer.append("?appVersion="+appVersion);
		urlBuffer.append("&subVersion="+subVersion);
		urlBuffer.append("&deviceId="+devId);
		urlBuffer.append("&version="+"1.1");
		return urlBuffer.toString();
	}
	
	public String getMainMoreUrl() {
		StringBuilder urlBuffer = new StringBuilder();
		urlBuffer.append(MAIN_BASE_URL+"/");
		urlBuffer.append("mehr.php");
		urlBuffer.append("?appVersion="+appVersion);
		urlBuffer.append("&subVersion="+subVersion);
		urlBuffer.append("&deviceId="+devId);
		urlBuffer.append("&version="+"1.1");
		return urlBuffer.toString();
	}

	public String getProspektUrl(long prospectId, int screenWidth, int screenHeight) throws Exception {
		// Builds the same URL that getProspekt fetches, without loading it.
		Log.e(TAG, "getProspektUrl");
		String url = PROSPEKT_URL + "?id="+prospectId+"&dimensions=overlays,imageDimensions"
				+ "&appVersion="+appVersion + "&deviceId="+devId + "&version="+"1.1";
		
		return url;	
	}
	
	/**
	 * Registers the device with a fixed lang=de plus the encoded device and os values, and parses
	 * the reply with parseAgof.
	 */
	public AGOF statRegCall() throws Exception {
		Log.e(TAG, "statRegCall");
		StringBuilder statRegUrlBuffer = new StringBuilder();
		statRegUrlBuffer.append(MAIN_REGISTER+"?lang=de");
		statRegUrlBuffer.append("&appVersion="+appVersion);
		statRegUrlBuffer.append("&deviceId="+devId);
		statRegUrlBuffer.append("&device="+device);
		statRegUrlBuffer.append("&os="+os);
		statRegUrlBuffer.append("&version="+"1.1");
		
		String url = statRegUrlBuffer.toString();
		String inputSource = loadDataByUrl(url);
		
		AGOF agof = parser.parseAgof(inputSource);
		return agof;
	}
	
	/**
	 * CITY SERVICE
	 * @throws Exception 
	 */
	public Location getLocation(double lat, double lng) throws Exception {
		// Unlike the other calls, it sends no appVersion or deviceId.
		String url = MAIN_BASE_URL + "/service/Location/getLocation?" 
				+ "lat="+lat+"&lng="+lng+"&version="+"1.1";
		String inputSource = loadDataByUrl(url);
		Location  result = parser.parseCity(inputSource);
		return result;
	}
	
	/**
	 * SETTING DEFAULT CITY
	 * @param locationId
	 * @throws Exception 
	 */
	public void setLocation(int locationId) throws Exception {
		String url = MAIN_BASE_URL + "/service/Profile/setLocation?" 
				+ "locationId="+locationId+"&appVersion="+appVersion+
				"&deviceId="+devId+"&version="+"1.1";
		loadDataByUrl(url);
	}
	
	/************ BASKET SERVICES BLOCK**************/
	/**
	 * Add a product to the cart
	 * id - int - Id of the product which should be added to the cart
	 * @param productId
	 * @throws Exception 
	 */
	public void addShoppingCartItem(Integer productId)  throws Exception{
		// productId must be non-null because toString() is called on it. The server reply is only
		// logged.
		String url = MAIN_BASE_URL + "/service/ShoppingCart/addShoppingCartItem?" 
			+"id="+productId.toString() 
			+"&appVersion="+ appVersion 
			+"&deviceId="+devId  
			+"&version="+"1.1";
		Log.i(TAG, "ADD PRODUCT:: "+ productId);
		
		String response = loadDataByUrl(url);
		Log.i(TAG, response);
	}
	
	public int getDefaultShoppingCart() throws Exception{
		String url = MAIN_BASE_URL + "/service/ShoppingCart/getDefaultShoppingCart?" 
				+"appVersion="+ appVersion 
				+"&deviceId="+devId  
				+"&version="+"1.1";
		
		// Expects JSON shaped like {"data":{"itemCount":…}}; getString accepts a number or a
		// string, which parseInt then converts. A missing key throws JSONException.
		String response = loadDataByUrl(url);
		JSONObject cartJson = new JSONObject(response);
		Log.i(TAG, cartJson.toString());
		Log.i(TAG, " CART COUNT :: " + cartJson.getJSONObject("data").getString("itemCount"));
		return Integer.parseInt(cartJson.getJSONObject("data").getString("itemCount"));
	}
	
	/**
	 * Clears session cookies and retains cookies with an expiry date
	 */
	public void clearCookies() {
		// Keeps only cookies that have an expiry date, so cookies without one (session cookies)
		// are dropped. The cookies to keep are copied into a separate list before clear(), so
		// re-adding does not depend on the list the store handed out.
		synchronized (cookieStore) {
			if (cookieStore.getCookies() != null) {
				List<Cookie> cookies = cookieStore.getCookies();
				List<Cookie> newCookies = new ArrayList<Cookie>();

				for (Cookie c : cookies) {
					if (c.getExpiryDate() != null)
						newCookies.add(c);
				}

				cookieStore.clear();
				for (Cookie c : newCookies) {
					cookieStore.addCookie(c);
				}
			}
		}
	}


	/*-----------------------------------------------------------------------------------------------------*/
	/*---------------------------------------- UTTILITIES ------------------------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/
	
	public static boolean isHoneycombTablet(Context context) {
		// True only on API level HONEYCOMB or higher with a large or larger screen.
		return isBiggerThanHoneycomb() && isTablet(context);
	}

	public static boolean isBiggerThanHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isTablet(Context context) {
		// The masked size is compared with at least LARGE, so xlarge screens also count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/*-----------------------------------------------------------------------------------------------------*/
	/*---------------------------------------- COOKIES ------------------------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/
	
	public void saveCookies() {
		// Copies the cookies into containers under the lock, then writes them outside it. The
		// whole list replaces Cookies.bin each time; an empty store writes an empty list, and
		// write errors are printed and ignored.
		ArrayList<CookieContainer> cookieContainers = new ArrayList<CookieContainer>();
		synchronized (cookieStore) {
			if (cookieStore.getCookies() == null) {
				return;
			}
			for (Cookie c : cookieStore.getCookies()) {
				CookieContainer container = new CookieContainer();
				container.name = c.getName();
				container.value = c.getValue();
				container.domain = c.getDomain();
				container.date = c.getExpiryDate();
				container.path = c.getPath();
				cookieContainers.add(container);
			}
		} // synchronized end

		File cookiesFile = new File("/data/data/" + packageName + "/" + COOKIES_FILE);
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(cookiesFile));
			os.writeObject(cookieContainers);
			Log.d(TAG, "Saved... ");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the container list from Cookies.bin and adds each cookie to the store without clearing
	 * it first. A missing file raises FileNotFoundException, which the IOException handler
	 * catches, so the method returns with nothing loaded.
	 */
	@SuppressWarnings("unchecked")
	public void loadCookies() throws FileNotFoundException {
		File cookiesFile = new File("/data/data/" + packageName + "/" + COOKIES_FILE);
		ObjectInputStream is = null;
		ArrayList<CookieContainer> cookieContainers = null;
		try {
			is = new ObjectInputStream(new FileInputStream(cookiesFile));
			cookieContainers = Utils.cast(is.readObject());
			Log.d(TAG, "Loaded");

		} catch (IOException e) {
			Log.e(TAG, "IOException" + e);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (cookieContainers != null) {
			for (CookieContainer cookieContainer : cookieContainers) {
				Log.d(TAG, "Loaded: " + cookieContainer.name + "; domain=" + cookieContainer.domain
						+ "; expires=" + cookieContainer.date + "; path=" + cookieContainer.path);
				BasicClientCookie cookie = new BasicClientCookie(cookieContainer.name, cookieContainer.value);
				cookie.setDomain(cookieContainer.domain);
				cookie.setExpiryDate(cookieContainer.date);
				cookie.setPath(cookieContainer.path);

				cookieStore.addCookie(cookie);
			}
		}
	}

	/**
	 * Writes one container, not a list, to a file named by the name argument, replacing any
	 * earlier file of that name.
	 */
	public void saveCookie(Cookie c, String name) {
		CookieContainer container = new CookieContainer();
		container.name = c.getName();
		container.value = c.getValue();
		container.domain = c.getDomain();
		container.date = c.getExpiryDate();
		container.path = c.getPath();

		File cookiesFile = new File("/data/data/" + packageName + "/" +name);
		Log.e(TAG, "::saveCookies:cookiesFile " + cookiesFile.getPath());
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(cookiesFile));
			os.writeObject(container);
			Log.d(TAG, "Saved... ");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always reads the file named after the session cookie. It returns null, and adds nothing,
	 * when the file is missing or unreadable; otherwise it adds the rebuilt cookie to the store
	 * and returns it.
	 */
	@SuppressWarnings("unchecked")
	public Cookie loadCookie() throws FileNotFoundException {
		File cookiesFile = new File("/data/data/" + packageName + "/"+ Client.COOKIE_SESSION_NAME);
		Log.e(TAG, "::loadCookies:cookiesFile " + cookiesFile.getPath());
			
		ObjectInputStream is = null;
		CookieContainer cookieContainer = null;
		try {
			is = new ObjectInputStream(new FileInputStream(cookiesFile));
			cookieContainer = Utils.cast(is.readObject());
			Log.d(TAG, "Loaded");

		} catch (IOException e) {
			Log.e(TAG, "IOException" + e);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		Cookie loadCookie = null;
		if (cookieContainer != null) {
			loadCookie = new BasicClientCookie(cookieContainer.name, cookieContainer.value);
			((BasicClientCookie) loadCookie).setDomain(cookieContainer.domain);
			((BasicClientCookie) loadCookie).setExpiryDate(cookieContainer.date);
			((BasicClientCookie) loadCookie).setPath(cookieContainer.path);

			cookieStore.addCookie(loadCookie);
		}
		return loadCookie;
	}
	
	/**
	 * date is epoch milliseconds. A session-named cookie is also persisted through saveCookie;
	 * every cookie is then pushed to the WebView manager and synced.
	 */
	public void addCookie(String name, String value, String domain, long date, String path){
		BasicClientCookie c = new BasicClientCookie(name, value);
		c.setDomain(domain);
		c.setPath(path);
		c.setExpiryDate(new Date(date));
		cookieStore.addCookie(c);
		
		if (c.getName().equalsIgnoreCase(COOKIE_SESSION_NAME)){
    		saveCookie(c, COOKIE_SESSION_NAME);
    	}
		
		CookieManager cookieManager = CookieManager.getInstance();	 
		cookieManager.setCookie(c.getDomain(),cookiesToString(c));
		CookieSyncManager.getInstance().sync();
	}

	/*-----------------------------------------------------------------------------------------------------*/
	/*--------------------------------------- PRIVATE STUFF --------------------------------------------*/
	/*-----------------------------------------------------------------------------------------------------*/
	
	private static String COOKIES_FILE = "Cookies.bin";

	
	/**
	 * Serializable holder for the five cookie fields written by saveCookies and saveCookie and
	 * turned back into BasicClientCookie on load. Changing its fields or serialVersionUID makes
	 * existing files fail to deserialize, and the loaders then add nothing.
	 */
	static class CookieContainer implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private String value;
		private String domain;
		private Date date;
		private String path;
		@Override
		public String toString() {
			return ToStringBuilder.build(this);
		}
	}
	
	/**
	 * Replaces the static base with the "main_url" preference, using the current base as the
	 * default, and rebuilds every derived URL except TOP_RELATED_URL. All instances see the change
	 * because the fields are static.
	 */
	private void initializeURL(Context context){
		SavePref savePref = new SavePref(context);
		MAIN_BASE_URL = savePref.getString("main_url",MAIN_BASE_URL);
		MAIN_REGISTER = MAIN_BASE_URL+"/service/Device/register";
		XL_MENU_URL = MAIN_BASE_URL+"/service/Device/register";
		FAVORITES_URL = MAIN_BASE_URL+"/android_xl/favorites";
		PROSPEKT_URL = MAIN_BASE_URL+"/service/Content/getContentDetail";
		TOP_URL = MAIN_BASE_URL+"/service/Content/getContents?contentType=5";
		XL_RES_URL = MAIN_BASE_URL+"/service/Device/cacheList";
	}
	
	/**
	 * Returns the resolved address as an int with the first byte lowest: bytes [1,2,3,4] give
	 * 0x04030201. An unresolvable name returns -1.
	 */
	public static int lookupHost(String hostname) {
		int hostBytes = -1;
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return hostBytes;
        }
        byte[] addrBytes;
        addrBytes = inetAddress.getAddress();
        // pack the address bytes in reverse order, as requestRouteToHost expects
        hostBytes = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
        return hostBytes;
    }
	
    /**
     * Matches names without regard to case, and names each file with the cookie's name as
     * received, so the session and cart cookies each get their own file.
     */
    private void saveSessionCookie(List<Cookie> cookiesList) {
    	for(Cookie c: cookiesList){
			if (c.getName().equalsIgnoreCase(Client.COOKIE_SESSION_NAME) || c.getName().equalsIgnoreCase(Client.COOKIE_CART_NAME)) {
				saveCookie(c, c.getName());
			}
		}
	}
}
