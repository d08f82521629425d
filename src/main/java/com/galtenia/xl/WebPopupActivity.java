package com.galtenia.xl;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galtenia.client.Client;

import de.melteNia.androidWeb.R;

public class WebPopupActivity extends Activity {

	private WebView webView;
	private ImageView close;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_popup);
		
		webView = (WebView) findViewById(R.id.webView);
		close 	= (ImageView) findViewById(R.id.imageView_close);
		
		// Enable javascript in webView
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Set the correct useragent (for border and site-correctness)
		webView.getSettings().setUserAgentString(Client.userAgent);
		
		// Important to allow storage on android device!
		webView.getSettings().setDomStorageEnabled(true);
		
		// Without extras nothing is loaded, and only the close button works. The URL must be
		// passed under the key "EXTRA_URL".
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			String url = extras.getString("EXTRA_URL");
			// Set new client when clicking new link
			// in the given iframe
			webView.setWebViewClient(new WebViewClient() {
	             @Override
	             public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                 //If you will not use this method url links are open in new brower not in webview
	                 view.getSettings().setJavaScriptEnabled(true);
	                 // Returning true after loading keeps every followed link inside this WebView
	                 // instead of handing it to another app.
	                 view.loadUrl(url);
	                 return true;
	             }
	         });
			
			// load info about given url
			webView.loadUrl(url);
		}
		
		// Closing the popup when close (x) is clicked
		close.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first. Once there is no history left, the default
		// handling runs and closes the activity.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
	        if (webView != null) {
	            if (webView.isShown() && webView.canGoBack() ) {
	                webView.goBack();
	                return true;
	            }
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_web_popup, menu);
		return true;
	}

}
