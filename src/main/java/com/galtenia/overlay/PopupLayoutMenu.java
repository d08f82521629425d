/*
 * Shows a product popup beside a tapped button inside a RelativeLayout, and can swap it for a
 * larger Dialog that also shows the description. The constructor finds the popup's child views,
 * attaches the click listeners and measures the screen, and show() then stores the current item,
 * fills the views and positions the popup with an arrow pointing at the button. The inline popup
 * and the dialog share the same listeners. The link button loads the item URL into a shared
 * overlay WebView, the cart button passes the product id to a callback, and the share button
 * fetches a shortened URL off the main thread before opening a share chooser.
 */
package com.galtenia.overlay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galtenia.NoInternetConnectionException;
import com.galtenia.activities.AppGlobalHolder;
import com.galtenia.client.Client;
import com.galtenia.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.myprospekt.androidWeb.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PopupLayoutMenu {
	
	public final static String T = "PopupLayoutMenu";

	private Context mContext;
	private LayoutInflater mInflater;
	private WindowManager mWindowManager;
	
	private RelativeLayout mPopupContent;
	private RelativeLayout mPopupMenu;
	
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
	
	private ImageView mCloseBtn;
	private ImageView mLinkBtn;
	private ImageView mInfoBtn;
	private ImageView mCartBtn;
	private ImageView mShareBtn;

	private TextView textViewPrice;
	private TextView textViewTitle;
	private ImageView imageViewProduct;
	
	/**
	 * Always prints two decimals, so a price of 3.5 becomes "3.50" before a space and the currency
	 * are appended. It uses the default locale's symbols, so the separator may be a comma.
	 */
	private DecimalFormat decim = new DecimalFormat("0.00");
	
	private ImageLoader mImageLoader;
	private OverlayDetails.OverlayDetail mCurrentItem;
		
	/**
	 * Prefix that is put in front of the shortened URL to form the shared text.
	 */
	private final String textShare = "Das habe ich bei Flyerwelt gefunden: ";
	/**
	 * Bound to the looper of the thread that builds this object, so construct it on the main
	 * thread; the share worker posts its result back through it.
	 */
	private final Handler mHandler = new Handler();

	private WebView overlayWebView;
	private float mScale;
	/**
	 * Set in show() from the measured popup width, which is 0 until the popup has been laid out
	 * once.
	 */
	private int popupWidth;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Rebuilt each time the info button switches to dialog mode; dismissDialog() null-checks it
	 * because it stays null until then.
	 */
	private Dialog popupDialog;
	
	/**
	 * Null if creation fails in the constructor, in which case the share button does nothing.
	 */
	private Client client;
	private IPopupCallback popupCallback;
	
	public interface IPopupCallback{
		public void onCartClick(int productId);
	}
	
	public PopupLayoutMenu(Context context, ImageLoader imageLoader, RelativeLayout popupContent, WebView overlay) {
		mContext = context;
		mImageLoader = imageLoader;

		mPopupContent = popupContent;
		
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// mPopupContent is the view that gets positioned and hidden, while mPopupMenu is the inner
		// layout that holds the buttons and whose size drives placement.
		mPopupMenu = (RelativeLayout)mPopupContent.findViewById(R.id.popupMainLayout);
		overlayWebView = overlay;
		AppGlobalHolder aGlobal = (AppGlobalHolder) context.getApplicationContext();
		
		// Failures are only printed. If loading the cookie throws, the client still exists but has
		// no cookie added.
		try {
			client = new Client(context.getApplicationContext());
			client.addCookie(client.loadCookie());
		} catch (NoInternetConnectionException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Views must be looked up before listeners are attached to them, and the screen size must
		// be known before show() places the popup.
		identifyId();
		assignListeners();
		getDisplaySize();
	}
	
	@SuppressLint("NewApi")
	private void getDisplaySize(){
		Display display = mWindowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
		mScale = metrics.scaledDensity;
		
		// Display.getSize needs API 13; older devices fall back to the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        }
	}
	
	private void identifyId() {
		mCloseBtn = (ImageView)mPopupMenu.findViewById(R.id.imageView_close);
		mLinkBtn = (ImageView)mPopupMenu.findViewById(R.id.button1);
		mInfoBtn= (ImageView)mPopupMenu.findViewById(R.id.button2);
		mCartBtn= (ImageView)mPopupMenu.findViewById(R.id.button3);
		mShareBtn= (ImageView)mPopupMenu.findViewById(R.id.button4);
		
		imageViewProduct = (ImageView) mPopupMenu.findViewById(R.id.imageViewProduct); 
		textViewPrice = (TextView) mPopupMenu.findViewById(R.id.textViewPrice); 
		textViewTitle = (TextView) mPopupMenu.findViewById(R.id.textViewTitle); 
		
		mArrowLeft = (ImageView)mPopupMenu.findViewById(R.id.imageView_arrowLeft);
		mArrowRight = (ImageView)mPopupMenu.findViewById(R.id.imageView_arrowRight);
	}

	private void assignListeners(){
		mCloseBtn.setOnClickListener(closeListener);
		mLinkBtn.setOnClickListener(linkListener);
		mInfoBtn.setOnClickListener(infoStateListener);
		mCartBtn.setOnClickListener(cartListener);
		mShareBtn.setOnClickListener(shareListener);
	}

	private OnClickListener closeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides whichever of the inline popup or dialog is visible.
			Log.e(T,"::closeListener:");
			dismiss();
		}
	};
	
	private OnClickListener linkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T,"::linkListener:");
			// With no WebView or an empty URL nothing happens and the popup stays open.
			if(overlayWebView != null){
				String url = mCurrentItem.getUrl();
				if(url != null && url.length() > 0){
					overlayWebView.clearView();
					// Each click installs a fresh client, which replaces the one set on the
					// previous click.
					overlayWebView.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							Log.e(T,"shouldOverrideUrlLoading "+url);
							// Returning true tells the WebView not to load the URL itself, because
							// an external app handles it.
							boolean exit = true;
							// Maps, store and phone links go to external apps; mail links open a send intent
							if (url.startsWith("geo") || url.startsWith("market") || url.startsWith("tel")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Log.e(T,"processUrlClick "+url);
								intent.setData(Uri.parse(url));
								mContext.startActivity(intent);
							}else if (url.startsWith("mailto")) {
			                    MailTo mt = MailTo.parse(url);
			                    Intent i = new Intent(Intent.ACTION_SEND);
			                    i.setType("text/plain");
			                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			                    i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
			                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			                    mContext.startActivity(i);
			                }
							else{
								// The default client returns false, so every other URL is loaded
								// inside the WebView.
								exit = super.shouldOverrideUrlLoading(view, url);
							}
							return exit;
						}						

						@Override
		                public void onPageFinished(WebView view, String url) {
		                    super.onPageFinished(view, url);	
		                    // The overlay only becomes visible once a page has finished loading,
		                    // not when loading starts.
		                    overlayWebView.setVisibility(View.VISIBLE);		                    
		                }
					});
					Log.i(T,"set new web client");
					overlayWebView.getSettings().setJavaScriptEnabled(true);
					overlayWebView.getSettings().setPluginsEnabled(true);
					overlayWebView.getSettings().setDomStorageEnabled(true);
					overlayWebView.getSettings().setDatabaseEnabled(false);
					overlayWebView.loadUrl(url);
					// The popup closes right away, while the page keeps loading in the background.
					dismiss();
				}
			}
		}
	};
	
	private OnClickListener infoStateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T,"::infoStateListener:");
			tooglePopupMode();
		}
	};
		
	private OnClickListener cartListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T,"::cartListener:");
			// setPopupCallback must have been called before this button is tapped, since the
			// callback is used without a check.
			popupCallback.onCartClick(mCurrentItem.getProductId());
		}
	};
	
	private OnClickListener shareListener = new OnClickListener() {
		final public void onClick(View v) {
			Log.e(T,"::shareListener:");
			// The network request runs on a worker thread because Android forbids network access
			// on the main thread. If it fails the error is printed, and the popup stays open with
			// nothing shared.
			new Thread("Receive shorten url"){
				public void run(){
					if(client != null){
						try {
							final String url = client.getShortenUrl(mCurrentItem.getUrl());
							final String info = textShare + url;
							// The chooser and the view changes are posted back to the thread that
							// owns mHandler.
							mHandler.post(new Runnable(){
								public void run(){
									shareString(info);
									dismiss();
								}
							});
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
		
		// Wraps a plain-text send intent in a chooser so the user can pick the target app.
		private void shareString(String result){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, result);
			sendIntent.setType("text/plain");
			mContext.startActivity(Intent.createChooser(sendIntent, "Share using:"));
		}
	};
	
	/**
	 * Positions mPopupContent with margins, so its parent must be a RelativeLayout and the button
	 * must carry RelativeLayout.LayoutParams.
	 */
	public void show(OverlayDetails.OverlayDetail iCurrentItem, ImageView aAddBtnView){
		mCurrentItem = iCurrentItem;
		fillContentView();
		// If the popup has not been measured yet this is 0, and the horizontal placement then
		// ignores the popup's width.
		popupWidth = mPopupMenu.getWidth();
		
		LayoutParams contentLayoutParams = (LayoutParams) aAddBtnView.getLayoutParams();
		
		Log.e(T,"::show:topMargin "+contentLayoutParams.topMargin+"; leftMargin"+contentLayoutParams.leftMargin);
		Log.e(T,"::show:bottomMargin "+contentLayoutParams.bottomMargin+"; rightMargin"+contentLayoutParams.rightMargin);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, mPopupMenu.getHeight());
		// cx is the button's horizontal centre. For example, with a screen width of 1080 and a
		// button at leftMargin 800 that is 100 wide, cx is 850, which is above 540, so left is
		// true.
		int cx = contentLayoutParams.leftMargin + aAddBtnView.getWidth()/2;
		int cy = contentLayoutParams.topMargin + aAddBtnView.getHeight()/2;
		// The popup opens on the side of the screen opposite to the button
		boolean left = cx > screenWidth/2;

		layoutParams.leftMargin = calculateLeftMargin(aAddBtnView, contentLayoutParams.leftMargin);
		layoutParams.topMargin = calculateTopMargin(aAddBtnView, contentLayoutParams.topMargin, left);
		// Gives the arrow's offset from the popup's top. With the button at top 500, a popup
		// height of 400 and an arrow height of 40, the popup top is 300, so the offset is 500 -
		// 300 + 20 = 220.
		int arrowPostion = contentLayoutParams.topMargin  - layoutParams.topMargin + mArrowLeft.getHeight()/2;
		// When the popup sits left of the button the right arrow is shown, so the arrow always
		// faces the button.
		showArrow( left ? false:true, arrowPostion);
		// Widened by the arrow so that popup and arrow fit side by side.
		layoutParams.width = popupWidth + mArrowLeft.getWidth();
		mPopupContent.setLayoutParams(layoutParams);
		
		mPopupContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Repeats the side test from show(). On the left, the popup's right edge meets the button's
	 * left edge; on the right, the popup starts at the button's right edge.
	 */
	private int calculateLeftMargin(ImageView aAddBtnView, int leftMargin){
		int cx = leftMargin + aAddBtnView.getWidth()/2;
		boolean left = cx > screenWidth/2;
		int width = 0;
		if(left){
			Log.e(T,"::calculateLeftMargin:left "+(leftMargin - mPopupMenu.getWidth()));
			width = leftMargin - popupWidth;
		}else{
			Log.e(T,"::calculateLeftMargin:right "+(leftMargin + aAddBtnView.getWidth()));
			width = leftMargin + aAddBtnView.getWidth();
		}
		return width;
	}
	
	/**
	 * Centres the popup vertically on the button's top margin and clamps it to the screen. With a
	 * popup height of 400 the value computed here is 200. A top of 150 gives 0, a top of 1800 on a
	 * 1920 screen gives 1920 - 400 = 1520, and a top of 500 gives 300.
	 */
	private int calculateTopMargin(ImageView aAddBtnView, int topMargin, boolean left){
		int quaterHeight = mPopupMenu.getHeight()/2;
		int height = 0;
		
		if( topMargin - quaterHeight <= 0 ){
			Log.e("show", "::yPos:no room TOP ");
			height = 0;
		}
		else if( topMargin + quaterHeight >= screenHeight ){
			Log.e("show", "::yPos:no room BOTTOM ");			
			height = screenHeight - mPopupMenu.getHeight();
		}
		else{
			Log.e("show", "::yPos:CENTER ");				
			height = topMargin - quaterHeight;
		}					
				
		return height;
	}
	
	/**
	 * Does nothing while no item is set, so the views keep their previous content.
	 */
	private void fillContentView(){
		if(mCurrentItem != null){
			mImageLoader.displayImage(mCurrentItem.getImageURL(), imageViewProduct);
			textViewPrice.setText(decim.format(mCurrentItem.getPrice())+" "+mCurrentItem.getCurrency());
			textViewTitle.setText(mCurrentItem.getTitle());
		}
	}
		
	/**
	 * left selects the left arrow. The arrows take LinearLayout params, so their parent must be a
	 * LinearLayout. Their size is copied from the current width and height, which are 0 before the
	 * first layout.
	 */
	private void showArrow(boolean left, int requestedY){
		Log.e(T,"::showArrow:left "+left+"; requestedY "+requestedY);
		
		if (left) {
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mArrowLeft.getWidth(), mArrowLeft.getHeight());
	        layoutParams.topMargin = requestedY;
	        mArrowLeft.setLayoutParams(layoutParams);
	        mArrowLeft.setVisibility(View.VISIBLE);
	        mArrowRight.setVisibility(View.INVISIBLE);
		} else {
	        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(mArrowRight.getWidth(), mArrowRight.getHeight());
	        layoutParams.topMargin = requestedY;
	        mArrowRight.setLayoutParams(layoutParams);
	        mArrowLeft.setVisibility(View.INVISIBLE);
	        mArrowRight.setVisibility(View.VISIBLE);
		}
		
		mPopupMenu.invalidate();
		mPopupContent.invalidate();
	}

	// Switches between the inline popup and the detailed dialog
	private void tooglePopupMode(){		
		// isShown is true only if the popup and all its ancestors are visible. The dialog's info
		// button therefore lands in the else branch and restores the inline popup.
		if(mPopupMenu.isShown()){
			showDialogPopup();
			dismissPopup();
		}else{			
			dismissDialog();
			mPopupContent.setVisibility(View.VISIBLE);
		}		
	}	
	
	/**
	 * The local views shadow the fields, so the fields keep pointing at the inline popup while the
	 * dialog gets its own copies wired to the same listeners.
	 */
	private void showDialogPopup(){
		popupDialog = new Dialog(mContext, R.style.CustomDialogTheme);
		popupDialog.setContentView(R.layout.popup_dialog_menu);

		ImageView mCloseBtn = (ImageView)popupDialog.findViewById(R.id.imageView_close);
		ImageView mLinkBtn = (ImageView)popupDialog.findViewById(R.id.button1);
		ImageView mInfoBtn= (ImageView)popupDialog.findViewById(R.id.button2);
		ImageView mCartBtn= (ImageView)popupDialog.findViewById(R.id.button3);
		ImageView mShareBtn= (ImageView)popupDialog.findViewById(R.id.button4);
		
		ImageView imageViewProduct = (ImageView) popupDialog.findViewById(R.id.imageViewProduct); 
		TextView textViewPrice = (TextView) popupDialog.findViewById(R.id.textViewPrice); 
		TextView textViewTitle = (TextView) popupDialog.findViewById(R.id.textViewTitle);
		TextView textViewDescription = (TextView) popupDialog.findViewById(R.id.textViewDescription);
		
		if(mCurrentItem != null){
			mImageLoader.displayImage(mCurrentItem.getImageURL(), imageViewProduct);
			textViewPrice.setText(decim.format(mCurrentItem.getPrice())+" "+mCurrentItem.getCurrency());
			textViewTitle.setText(mCurrentItem.getTitle());
			textViewDescription.setText(mCurrentItem.getDescription());
		}
		
		mCloseBtn.setOnClickListener(closeListener);
		mLinkBtn.setOnClickListener(linkListener);
		mInfoBtn.setOnClickListener(infoStateListener);
		mCartBtn.setOnClickListener(cartListener);
		mShareBtn.setOnClickListener(shareListener);
		
		popupDialog.show();
	}
	
	public OverlayDetails.OverlayDetail getmCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Changes the item that the listeners use without refilling any views; only show() refills
	 * them.
	 */
	public void setmCurrentItem(OverlayDetails.OverlayDetail iCurrentItem) {
		this.mCurrentItem = iCurrentItem;
	}
	
	/**
	 * Each step checks visibility first, so calling this with nothing shown has no effect.
	 */
	public void dismiss(){
		dismissPopup();
		dismissDialog();
	}
	private void dismissPopup(){
		if( mPopupMenu != null && mPopupMenu.isShown() ){				
			// INVISIBLE keeps the popup's space in the layout, and hiding the outer container
			// makes mPopupMenu.isShown() false.
			mPopupContent.setVisibility(View.INVISIBLE);
		}		
	}
	
	private void dismissDialog(){
		if( popupDialog != null && popupDialog.isShowing() ){				
			popupDialog.dismiss();
		}		
	}

	public void setPopupCallback(IPopupCallback callback) {
		this.popupCallback = callback;
	}
}
