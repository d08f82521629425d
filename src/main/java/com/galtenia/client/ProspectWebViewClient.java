/*
 * Routes WebView navigation. Scheme links (geo, market, tel, mailto) go to other apps through
 * intents. Links containing prospekt.php are parsed into an id, a page and resolution settings and
 * handed to ProspectActivity. Every other link is fetched through Client on a background thread
 * and loaded into the WebView on the UI thread through the Handler. The part after '#' is kept in
 * the shared anchor field so onPageFinished can reload the page with it appended. currentLocation
 * and cancelNextChangeLocation are updated on the UI thread after each fetch and decide whether
 * onChangeLocation fires; restoreLocation sets the flag first so that a restore does not count as
 * a change.
 */
package com.galtenia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galtenia.NoInternetConnectionException;
import com.galtenia.activities.ProspectActivity;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.util.Log;

import de.myprospekt.androidWeb.lib.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ProspectWebViewClient extends WebViewClient {
	
	/**
	 * Callback that receives the URL of each page that finishes loading; it is set through
	 * setWeb_listener or the three-argument processUrlClick.
	 */
	public interface WebClientListener {
		public void onPageFinished(String url);
	}
	
	/**
	 * Optional; while it is null, onPageFinished only handles the anchor.
	 */
	private WebClientListener web_listener;
    private Activity parent;
    /**
     * URL of the last completed navigation, written on the UI thread at the end of each background
     * load. It is null until the first load, so that first load never triggers onChangeLocation.
     */
    private String currentLocation;
    static String T= "ProspectWebViewClient";
    /**
     * Passed unchanged to ProspectActivity.showProspect; the one-argument constructor sets it to
     * 0.
     */
    private int requestCode;
    static String TLC= "LC";

    /**
     * One-shot flag: when true, the next completed load skips onChangeLocation, and the flag is
     * then reset to false.
     */
    private boolean cancelNextChangeLocation = false;

    /**
     * Copied into each Client created for a load, so a change applies only to loads started
     * afterwards.
     */
    private boolean cookiesSync = true;

    /**
     * Bound to the thread that constructs this client; worker threads post all WebView, Toast and
     * dialog work through it, so the client must be constructed on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Fragment, including the leading '#', split off the last processed URL. It is shared between
     * the worker threads and onPageFinished, and is null when that URL had no fragment.
     */
    private String anchor;

    public ProspectWebViewClient(Activity parent) {
    	this.parent = parent;
    	this.requestCode = 0;
    }
    
    public ProspectWebViewClient(Activity parent, int requestCode) {
    	this.parent = parent;
    	this.requestCode = requestCode;
    }

    /**
     * Loads location just as a click would, but marks the load so that its completion updates
     * currentLocation without calling onChangeLocation.
     */
    public void restoreLocation(final WebView webView, final String location) {
        cancelNextChangeLocation = true;
        processUrlClick(webView, location);
    }

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
					Log.j("ChromeWebClient", "errorCode: "+errorCode+" description: "+description+" failingUrl: "+failingUrl);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(T, "shouldOverrideUrlLoading "+url);
		// Settings are applied again on every navigation before routing. processUrlClick always
		// returns true, so the WebView never loads the URL itself and this class does the loading.
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setUserAgentString(Client.userAgent);
		return processUrlClick(view, url);
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.d(T, "shouldInterceptRequest: "+url);
		return super.shouldInterceptRequest(view, url);
	}
    
    /**
     * Static, so it is shared by all instances; it is set to true whenever a prospekt.php link is
     * handled and is never cleared here.
     */
    public static boolean zoomerOppened = false;

    /**
     * Works like the generic branch of processUrlClick, but without the scheme checks, the
     * embedded-URL extraction or the host special case: it fetches the URL without its fragment
     * and always renders the fetched HTML. It returns true at once while a new thread does the
     * work.
     */
    public boolean processPopupClick(final WebView view, final String url) {
    	new Thread(){
    		public void run(){
        		
        		Client client=null;
				try {
					client = new Client(parent.getApplicationContext());
					client.setCookiesSync(cookiesSync);
				} catch (NoInternetConnectionException e) {
					e.printStackTrace();
                    // Toasts must be shown on the UI thread, hence the post from the worker.
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(parent, R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    });
					parent.finish();
				}
        
				try{
                    // Reset before splitting, so a URL without '#' clears a fragment left by an
                    // earlier load. For example, page.html#top gives anchor '#top' and fetches
                    // page.html.
                    anchor = null;
                    String resultUrl = url;
                    if (resultUrl.contains("#")) {
                        anchor = resultUrl.substring(resultUrl.indexOf("#"));
                        resultUrl = resultUrl.substring(0, resultUrl.indexOf("#"));
                    }
					final String urlFinal = resultUrl;
					// Blocking network fetch on the worker thread; the result is held in a final
					// variable so the UI-thread runnable can read it.
					final String data = client.loadDataByUrl(urlFinal);
                    handler.post(new Runnable() {
                        public void run() {		
							view.getSettings().setAllowFileAccess(true);
							view.getSettings().setJavaScriptEnabled(true);
							view.getSettings().setDomStorageEnabled(true);
							view.getSettings().setUserAgentString(Client.userAgent);
                            // The base URL lets relative links and resources in the fetched HTML
                            // resolve against the page's own address.
                            view.loadDataWithBaseURL(urlFinal, data, Client.MIME_TYPE, Client.ENCODING, null);
                        }
                    });
        		
        		} catch(IllegalStateException e) {
        			// An IllegalStateException from the fetch shows the connection dialog and
        			// returns before the location update; any other exception falls through to
        			// that update.
        			e.printStackTrace();
        			handler.post(new Runnable() {
        				public void run() {
        					showDialog();
        				}
        			});
        			return;
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
                // Posted after the load runnable, so the location bookkeeping runs on the UI
                // thread in the same order as the loads.
                handler.post(new Runnable() {
                    public void run() {
                        // onChangeLocation fires only when a previous location exists and this
                        // load was not a restore; the restore flag is consumed either way.
                        if (!cancelNextChangeLocation && currentLocation != null)
                            onChangeLocation(view, url);
                        cancelNextChangeLocation = false;
                        currentLocation = url;
                    }
                });
        	}
    	}.start();
    	return true;
    }

    /**
     * Replaces any earlier listener, then routes url as usual.
     */
    public boolean processUrlClick(final WebView view, final String url, WebClientListener listener) {
    	setWeb_listener(listener);
        return processUrlClick(view, url);
    }

	/**
	 * Checks scheme prefixes first, then the prospekt.php marker, then falls back to fetching;
	 * because of this order, a mailto link that contains prospekt.php still goes to the mail
	 * branch. Always returns true.
	 */
	public boolean processUrlClick(final WebView view, final String url) {
		if(url.startsWith("geo") || url.startsWith("market") || url.startsWith("tel")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Log.e(T, "processUrlClick "+url);
			intent.setData(Uri.parse(url));
			parent.startActivity(intent);
		}
		
		else if(url.startsWith("mailto")) {
			// The mailto parts become extras of a plain-text ACTION_SEND intent. To and Cc are
			// wrapped in one-element arrays because those extras take string arrays.
			MailTo mt = MailTo.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			intent.putExtra(android.content.Intent.EXTRA_CC, new String[] {mt.getCc()});
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
			parent.startActivity(intent);
		}
		else if(url.contains("prospekt.php")) {
			Log.d(TLC, "Open zoomer");
			zoomerOppened = true;
			String id = null;
			String page = null;
			// Collects the four resolution query parameters; any parameter that is absent stays
			// unset in the object passed on.
			ContentDetail contentDetail = new ContentDetail();

			URL aURL;
			try {
				aURL = new URL(url);
				// A URL without a query splits the empty string into one empty key, which matches
				// nothing. For example, ?id=42&page=3&wlanPageRes=hi gives id '42', page '3' and
				// wlanPageRes 'hi'.
				for (String param : (aURL.getQuery() == null ? "" : aURL.getQuery()).split("&")) {
				    String pair[] = param.split("=");
				    String key = pair[0];
				    if(key.equals("id")) {
				    	id = pair[1];
				    }
				    else if(key.equals("page")) {
				    	page = pair[1];
				    }
				    else if(key.equals("wlanPageRes")) {
				    	contentDetail.setWlanPageRes(pair[1]);
				    }
				    else if(key.equals("mobilePageRes")) {
				    	contentDetail.setMobilePageRes(pair[1]);
				    }
				    else if(key.equals("wlanZoomRes")) {
				    	contentDetail.setWlanZoomRes(pair[1]);
				    }				    
				    else if(key.equals("mobileZoomRes")) {
				    	contentDetail.setMobileZoomRes(pair[1]);
				    }
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			Log.d(T, "id = "+id + " page = " + page);
			Log.d(T, "wlanPageRes = "+ contentDetail.getWlanPageRes() + " mobilePageRes = "+ contentDetail.getMobilePageRes() + "wlanZoomRes = "+ contentDetail.getWlanZoomRes() + " mobileZoomRes = "+ contentDetail.getMobileZoomRes());
			Log.d(T, "requestCode = "+requestCode);
			// Without an id nothing opens, but true is still returned, so the WebView does not
			// load the link either.
			if (id == null)
				return true;
			// page_ stays null when the page parameter is absent and is passed on as null.
			Long contentId = Long.valueOf(id);
			Integer page_ = null;
			
			if(page != null) {
				page_ = Integer.valueOf(page);
			}

	        // The prospect viewer starts only when external storage reports MEDIA_MOUNTED;
	        // otherwise a toast is shown instead.
	        String state = Environment.getExternalStorageState();
	        if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
	        	ProspectActivity.showProspect(parent, contentId, page_, requestCode, contentDetail);
	        }
	        else {
	        	Toast.makeText(parent, "SDCard in nicht verfügbar", Toast.LENGTH_LONG).show();
	        }
		} else {

        // Generic branch: the fetch runs on a new thread, and the method returns true before it
        // finishes.
        new Thread(){
        	
        	public void run(){

        		Client client=null;
				try {
					Log.e(T, "::run:processUrlClick");
					client = new Client(parent.getApplicationContext());
					client.setCookiesSync(cookiesSync);
				} catch (NoInternetConnectionException e) {
					e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(parent, R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    });
					parent.finish();
				}
        
				try{

                    anchor = null;
                    String resultUrl = url;
                    if (resultUrl.contains("#")) {
                        anchor = resultUrl.substring(resultUrl.indexOf("#"));
                        resultUrl = resultUrl.substring(0, resultUrl.indexOf("#"));
                    }
					
					// use the last embedded absolute URL, if any
					String urlTemp = null;
					int httpIndex = resultUrl.lastIndexOf("http://");
					if(httpIndex > 0 && httpIndex < resultUrl.length()) {
						urlTemp = resultUrl.substring(httpIndex);
					}
					if(urlTemp == null) {
						int httpsIndex = resultUrl.lastIndexOf("https://");
						if(httpsIndex > 0 && httpsIndex < resultUrl.length()) {
							urlTemp = resultUrl.substring(httpsIndex);
						}
					}
					// Falls back to the original url, fragment included, rather than resultUrl.
					if(urlTemp == null || urlTemp.length() <= 0) {
						urlTemp = url;
					}
					
					final String urlFinal = urlTemp;
        			
                    final String data = client.loadDataByUrl(urlFinal);
                    handler.post(new Runnable() {
                        public void run() {

                            Log.e(T, "loadDataWithBaseURL "+urlFinal);
                            view.getSettings().setAppCacheEnabled(true);
                            view.getSettings().setAllowFileAccess(true);
                            view.getSettings().setJavaScriptEnabled(true);
                            view.getSettings().setDomStorageEnabled(true);
                            view.getSettings().setLoadsImagesAutomatically(true);

                            // The original url is loaded before either of the loads below, each of
                            // which then replaces it.
                            view.loadUrl(url);
                            // For the hosts checked here, the page is loaded by URL rather than
                            // from the fetched data. This client is also replaced on the WebView
                            // by an inner one, so later navigation in that view no longer passes
                            // through processUrlClick or onPageFinished here.
                            if(urlFinal.startsWith("https://www.amazon.de") || urlFinal.startsWith("http://www.amazon.de")) {
                                view.setWebViewClient(new WebViewClient() {

                                    // Starts as null, so the first intercepted navigation always
                                    // reloads url.
                                    String last_url;

                                    @Override
                                    public boolean shouldOverrideUrlLoading(
                                            WebView _view, String over_url) {

                                        Log.e(T, "amazon shouldOverrideUrlLoading "+over_url);
                                        // Reloads the captured original url only on the first
                                        // intercepted navigation. After that, last_url equals url,
                                        // and returning false lets the WebView follow links
                                        // itself.
                                        if(!url.equalsIgnoreCase(last_url)) {
                                            _view.loadUrl(url);
                                        }
                                        last_url = url;
                                        return false;
                                    }


                                });
                                Log.e(T, "amazon urlFinal "+urlFinal);
                                view.loadUrl(urlFinal);
                            } else {
                                // Other hosts get the fetched HTML, with urlFinal as the base URL.
                                view.loadDataWithBaseURL(urlFinal, data, Client.MIME_TYPE, Client.ENCODING, null);
                            }
                        }
                    });
				
        		} catch(IllegalStateException e) {
        			e.printStackTrace();
        			handler.post(new Runnable() {
        				public void run() {
        					showDialog();
        				}
        			});
        			return;
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
                // Same completion bookkeeping as in processPopupClick, keyed on the original url,
                // not on urlFinal.
                handler.post(new Runnable() {
                    public void run() {
                        if (!cancelNextChangeLocation && currentLocation != null)
                            onChangeLocation(view, url);
                        cancelNextChangeLocation = false;
                        currentLocation = url;
                    }
                });
    		}	
        }.start();
        
        }
		
		return true;
	}
	
	/**
	 * Non-cancelable dialog whose two buttons both finish the activity; it is only ever reached
	 * through the handler, on the UI thread.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(R.string.alert_dialog)
		       .setCancelable(false)
		       .setTitle("Verbindungsproblem ")
		       .setPositiveButton("Wiederholen", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   parent.finish();
		           }
		       })
		       .setNegativeButton("Beenden", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   parent.finish();
		           }
		       });
		builder.show();
	}

	/**
	 * Notifies the listener, then, if the finished URL has no fragment but one was split off the
	 * last processed link, loads the URL again with the fragment appended. For example, finishing
	 * page.html with anchor '#top' loads page.html#top; that second load finishes with a '#' in
	 * its URL, so it does not repeat.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		if(web_listener != null) {
			web_listener.onPageFinished(url);
		}

        if(!url.contains("#") && anchor != null) {
            view.loadUrl(url + anchor);
        }
	}

    /**
     * Called after the current location was restored or after non-restored changing location.
     * Normally call when the click occurs
     */
    protected void onChangeLocation(WebView view, String url) {
    }

    /**
     * Null until the first background load has completed.
     */
    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCookiesSync(boolean cookiesSync) {
        this.cookiesSync = cookiesSync;
    }

	public WebClientListener getWeb_listener() {
		return web_listener;
	}

	public void setWeb_listener(WebClientListener web_listener) {
		this.web_listener = web_listener;
	}
}
