/*
 * Shows product details for a tapped overlay area, either as an inline popup placed beside that
 * area or as a full dialog, and turns its button taps into actions. show() fills the inline views
 * from the current OverlayDetail and computes margins that put the popup on the side of the screen
 * with more room. The info button swaps between the inline popup and the dialog, and both reuse
 * the same listeners, so each button acts alike in either mode. The link, cart and share actions
 * log an analytics event and then open the item URL in the shared WebView, call back to the host,
 * or share a shortened URL. mCurrentItem is the state that all listeners read, so show() must run
 * before any button is tapped.
 */
package com.galtenia.overlay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galtenia.NoInternetConnectionException;
import com.galtenia.client.Client;
import com.galtenia.overlay.OverlayDetails.OverlayDetail;
import com.galtenia.util.FlurryConstants;
import com.galtenia.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.myprospekt.androidWeb.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PopupZoomerMenu {

	/**
	 * Host hooks: a cart request for the item's product id, and the start and end of loading the
	 * shop link in the overlay WebView.
	 */
	public interface IPopupCallback {

		void onCartClick(int productId);

		void onLinkClick();

		void onLinkLoaded();
	}

	public static final String T = "PopupZoomerMenu";

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T, "::closeListener:");
			dismiss();
		}

	};

	/**
	 * Only acts when a WebView was supplied and the item has a non-empty URL. A fresh client is
	 * installed on each click, then the page loads and the popup and dialog are dismissed. The
	 * WebView is shown only once the page has finished loading.
	 */
	private View.OnClickListener linkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T, "::linkListener:");
			flurry_overlay_action(mCurrentItem.getMerchantName(), mCurrentItem.getId(), "gotoShop");
			if (overlayWebView != null) {
				String url = mCurrentItem.getUrl();
				if (url != null && url.length() > 0) {
					// popupCallback is used without a null check, so setPopupCallback must run
					// before a link or cart tap.
					popupCallback.onLinkClick();
					overlayWebView.clearView();
					overlayWebView.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String urlPassed) {
							// geo, market and tel links are handed to other apps, mailto opens a mail intent
							boolean returnFlag = true;
							Log.e(T, "shouldOverrideUrlLoading " + urlPassed);
							// Returning true tells the WebView that the URL was handled here and
							// should not be loaded in the view.
							if (urlPassed.startsWith("geo") || urlPassed.startsWith("market") || urlPassed.startsWith("tel")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Log.e(T, "processUrlClick " + urlPassed);
								intent.setData(Uri.parse(urlPassed));
								mContext.startActivity(intent);
							} else if (urlPassed.startsWith("mailto")) {
								MailTo mt = MailTo.parse(urlPassed);
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
								intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
								intent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
								intent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
								mContext.startActivity(intent);
							} else {
								// Any other scheme defers to the base client, which lets the
								// WebView load the URL itself.
								returnFlag = super.shouldOverrideUrlLoading(view, urlPassed);
							}
							return returnFlag;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							popupCallback.onLinkLoaded();
							overlayWebView.setVisibility(View.VISIBLE);
						}
					});
					Log.i(T, "set new web client");
					overlayWebView.getSettings().setJavaScriptEnabled(true);
					overlayWebView.getSettings().setPluginsEnabled(true);
					overlayWebView.getSettings().setDomStorageEnabled(true);
					overlayWebView.getSettings().setDatabaseEnabled(false);
					overlayWebView.loadUrl(url);
					dismiss();
				}
			}
		}
	};

	private View.OnClickListener infoStateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T, "::infoStateListener:");
			flurry_overlay_action(mCurrentItem.getMerchantName(), mCurrentItem.getId(), "moreInfo");
			tooglePopupMode();
		}

	};

	private View.OnClickListener cartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T, "::cartListener:");
			flurry_overlay_action(mCurrentItem.getMerchantName(), mCurrentItem.getId(), "addToCart");
			popupCallback.onCartClick(mCurrentItem.getProductId());
		}

	};

	private final String textShare = "Das habe ich bei ShopFinder gefunden: ";
	/**
	 * Bound to the Looper of the thread that builds this object, which is where the share result
	 * is posted.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * The shortened URL is fetched on a background thread so the network call stays off the UI
	 * thread. The share chooser and dismiss are posted back through mHandler. If client is null,
	 * or any listed exception occurs, nothing is shared and the popup stays open.
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(T, "::shareListener:");
			flurry_overlay_action(mCurrentItem.getMerchantName(), mCurrentItem.getId(), "share");
			Thread t = new Thread("Receive shorten url") {
				public void run() {
					if (client != null) {
						try {
							String u = client.getShortenUrl(mCurrentItem
									.getUrl());

							final String info = textShare + u;
							mHandler.post(new Runnable() {
								public void run() {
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

				private void shareString(String info) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, info);
					sendIntent.setType("text/plain");
					mContext.startActivity(Intent.createChooser(sendIntent,
							"Share using:"));
				}
			};
			t.start();
		}
	};

	/**
	 * Makes show() capture the menu layout's size only on its first call. After that, only
	 * setPopupWidth and setPopupHeight change the stored size.
	 */
	boolean firstTime = true;

	private Context mContext;
	private Dialog popupDialog;
	private IPopupCallback popupCallback;

	private ImageView mCloseBtn;
	private ImageView mLinkBtn;
	private ImageView mInfoBtn;
	private ImageView mCartBtn;
	private ImageView mShareBtn;
	private ImageView imageViewProduct;
	private TextView textViewPrice;
	private TextView textViewTitle;
	private DecimalFormat decim = new DecimalFormat("0.00");

	private ImageLoader mImageLoader;
	private WindowManager mWindowManager;
	private RelativeLayout mPopupContent;
	private RelativeLayout mPopupLayoutMenu;
	private LayoutInflater mInflater;
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
	private OverlayDetail mCurrentItem;
	private WebView overlayWebView;
	private int screenWidth;
	private int screenHeight;
	private int adjustedScreenWidth;

	/**
	 * Size used for placement; popupHeight becomes the container height and popupWidth the
	 * horizontal offset when the popup sits left of the item.
	 */
	private int popupWidth, popupHeight;

	private Client client;
	private float mScale;

	/**
	 * identifyId must run before assignListeners, because the listeners are attached to the views
	 * it finds inside popupContent.
	 */
	public PopupZoomerMenu(Context aContext, ImageLoader imageLoader,
			RelativeLayout popupContent, WebView overlay) {
		mContext = aContext;
		mImageLoader = imageLoader;
		mPopupContent = popupContent;

		mInflater = (LayoutInflater) aContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mWindowManager = (WindowManager) aContext
				.getSystemService(Context.WINDOW_SERVICE);

		mPopupLayoutMenu = (RelativeLayout) popupContent
				.findViewById(R.id.popupMainLayout);
		overlayWebView = overlay;

		// If the client cannot be built, client stays null and the share button later does
		// nothing. The other actions do not use it.
		try {
			client = new Client(aContext.getApplicationContext());
			client.addCookie(client.loadCookie());
		} catch (NoInternetConnectionException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		identifyId();
		assignListeners();
		getDisplaySize();
	}

	/**
	 * Stores the screen size in pixels and the scaled density. show() calls this again on each
	 * show, so rotations are picked up.
	 */
	@SuppressLint("NewApi")
	private void getDisplaySize() {
		Display display = mWindowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mScale = metrics.scaledDensity;
		// Display.getSize exists only from HONEYCOMB_MR2 on, so older devices use the older width
		// and height getters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenHeight = mWindowManager.getDefaultDisplay().getHeight();
			screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
	}

	private void identifyId() {
		mCloseBtn = (ImageView) mPopupLayoutMenu
				.findViewById(R.id.imageView_close);
		mLinkBtn = (ImageView) mPopupLayoutMenu.findViewById(R.id.button1);
		mInfoBtn = (ImageView) mPopupLayoutMenu.findViewById(R.id.button2);
		mCartBtn = (ImageView) mPopupLayoutMenu.findViewById(R.id.button3);
		mShareBtn = (ImageView) mPopupLayoutMenu.findViewById(R.id.button4);
		imageViewProduct = (ImageView) mPopupLayoutMenu
				.findViewById(R.id.imageViewProduct);
		textViewPrice = (TextView) mPopupLayoutMenu
				.findViewById(R.id.textViewPrice);
		textViewTitle = (TextView) mPopupLayoutMenu
				.findViewById(R.id.textViewTitle);
		mArrowLeft = (ImageView) mPopupLayoutMenu
				.findViewById(R.id.imageView_arrowLeft);
		mArrowRight = (ImageView) mPopupLayoutMenu
				.findViewById(R.id.imageView_arrowRight);
	}

	private void assignListeners() {
		mCloseBtn.setOnClickListener(closeListener);
		mLinkBtn.setOnClickListener(linkListener);
		mInfoBtn.setOnClickListener(infoStateListener);
		mCartBtn.setOnClickListener(cartListener);
		mShareBtn.setOnClickListener(shareListener);
	}

	/**
	 * v is the tapped area's rectangle in screen pixels. The popup is placed beside it and
	 * vertically centred on its top edge, clamped to the screen. If it cannot fit horizontally, it
	 * is centred across the screen and the arrow is hidden.
	 */
	public void show(OverlayDetail item, Rect v) {
		mCurrentItem = item;
		// get current orientation
		final int currentOrientation = mContext.getResources()
				.getConfiguration().orientation;
		// fill the views with mCurrentItem data
		fillContentView();
		getDisplaySize();
		if (firstTime) {
			popupWidth = mPopupLayoutMenu.getWidth();
			popupHeight = mPopupLayoutMenu.getHeight();
			firstTime = false;
		}

		mPopupLayoutMenu.invalidate();

		Log.e(T, "::show:--------------------------");
		Log.e(T, "::show:mPopupLayoutMenu width " + mPopupLayoutMenu.getWidth());
		Log.e(T, "::show:mPopupLayoutMenu height "
				+ mPopupLayoutMenu.getHeight());
		Log.e(T, "::show:width " + v.width());
		Log.e(T, "::show:height " + v.height());

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, popupHeight);

		int centerX, centerY;
		centerX = v.left + v.width() / 2;
		centerY = v.top + v.height() / 2;
		adjustedScreenWidth = screenWidth;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e(T, "::show:currentOrientation ORIENTATION_PORTRAIT w: " + screenWidth);
		} else {
			Log.e(T, "::show:currentOrientation ORIENTATION_LANDSCAPE w: " + screenWidth);
		}

		// onLeft is true when the area's centre lies past the middle of the screen, meaning the
		// popup is drawn to the area's left. Example: width 1080, centerX 750 > 540 gives true.
		boolean onLeft = false;
		if (centerX > adjustedScreenWidth / 2) {
			onLeft = true;
		}
		Log.e(T, "::show:onLeft " + onLeft);
		Log.e(T, "::show:centerX " + centerX);
		Log.e(T, "::show:adjustedScreenWidth " + adjustedScreenWidth);

		p.leftMargin = calculateLeftMargin(v.width(), v.left);
		p.topMargin = calculateTopMargin(v.top, popupHeight, onLeft);
		Log.e(T, "::show:popupParams.leftMargin " + p.leftMargin);
		Log.e(T, "::show:popupParams.topMargin " + p.topMargin);

		// Falls back to horizontal centring when the popup would start off-screen or reach past
		// the right edge. Example: width 1080 and menu width 500 give a margin of (1080 - 500) / 2
		// = 290.
		if (p.leftMargin <= 0
				|| (mPopupLayoutMenu.getWidth() + p.leftMargin >= adjustedScreenWidth)) {
			p.leftMargin = (adjustedScreenWidth - mPopupLayoutMenu.getWidth()) / 2;
			hideArrow();
		} else {
			// Converts the area's top into the popup's own coordinates, plus half the arrow
			// height. Example: top 500, topMargin 300 and arrow height 40 give 220.
			int arrowPostion = v.top - p.topMargin + mArrowLeft.getHeight() / 2;
			// A popup placed left of the item shows the right arrow, pointing at the item, and
			// otherwise the left one.
			showArrow((onLeft) ? false : true, arrowPostion);
		}

		// Widens the container by one arrow width so the arrow fits beside the menu.
		p.width = popupWidth + mArrowLeft.getWidth();

		mPopupContent.setLayoutParams(p);
		mPopupContent
				.setVisibility(View.VISIBLE);
		Log.e(T, "::show:--------------------------");
	}

	/**
	 * Puts the popup against whichever side of the area faces the screen centre. Example with
	 * width 1080 and popupWidth 400: left 700 and width 100 give a centre of 750, so the result is
	 * 700 - 400 = 300. Left 100 and width 100 give a centre of 150, so the result is 100 + 100 =
	 * 200.
	 */
	private int calculateLeftMargin(int pWidth, int pLeftMargin) {
		boolean onLeft = false;
		int centerX = pLeftMargin + pWidth / 2;
		if (centerX > adjustedScreenWidth / 2) {
			onLeft = true;
		}
		if (onLeft) {
			Log.e(T, "::calculateLeftMargin:left " + (pLeftMargin - popupWidth));
			return pLeftMargin - popupWidth;
		} else {
			Log.e(T, "::calculateLeftMargin:right " + (pLeftMargin + pWidth));
			return pLeftMargin + pWidth;
		}
	}

	/**
	 * Centres the popup on pTopMargin, clamped into the screen. Example with screenHeight 1000 and
	 * height 400: top 100 gives 100 - 200 <= 0, so 0. Top 900 gives 900 + 200 >= 1000, so 600. Top
	 * 500 gives 300.
	 */
	private int calculateTopMargin(int pTopMargin, int pHeight,
			boolean onLeft) {
		int y;

		if ((pTopMargin - pHeight / 2) <= 0) {
			y = 0;
			Log.e("show", "::yPos:no room TOP ");
		} else if ((pHeight / 2 + pTopMargin) >= screenHeight) {
			y = screenHeight - pHeight;
			Log.e("show", "::yPos:no room BOTTOM ");
		} else {
			y = pTopMargin - pHeight / 2;
			Log.e("show", "::yPos:CENTER ");
		}

		return y;
	}

	/**
	 * Does nothing when no item is set. The price is formatted with two decimals, followed by the
	 * currency.
	 */
	private void fillContentView() {
		if (mCurrentItem != null) {
			mImageLoader.displayImage(mCurrentItem.getImageURL(),
					imageViewProduct);
			textViewPrice.setText(decim.format(mCurrentItem.getPrice())+ " " + mCurrentItem.getCurrency());
			textViewTitle.setText(mCurrentItem.getTitle());
		}
	}

	/**
	 * Shows one arrow and hides the other, rather than using GONE, so the other arrow still keeps
	 * its space in the row. requestedY becomes the arrow's top margin inside the menu.
	 */
	private void showArrow(boolean left, int requestedY) {
		Log.e(T, "::showArrow:left "+left+"; requestedY "+requestedY);
		if (left) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					mArrowLeft.getWidth(), mArrowLeft.getHeight());
			p.topMargin = requestedY;
			mArrowLeft.setLayoutParams(p);

			mArrowLeft.setVisibility(View.VISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		} else {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					mArrowRight.getWidth(), mArrowRight.getHeight());
			p.topMargin = requestedY;
			mArrowRight.setLayoutParams(p);

			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.VISIBLE);
		}
		mPopupLayoutMenu.invalidate();
		mPopupContent.invalidate();
	}

	private void hideArrow() {
		mArrowLeft.setVisibility(View.INVISIBLE);
		mArrowRight.setVisibility(View.INVISIBLE);
	}

	/**
	 * change popup dialog currently on to dialog or on to popup
	 */
	private void tooglePopupMode() {
		// isShown() is true only while the inline menu and all its ancestors are visible. Here
		// that means the inline popup is on screen.
		if (mPopupLayoutMenu.isShown()) {
			// change to dialog
			showDialogPopup();
			dismissPopup();
		} else {
			// change to popup
			dismissDialog();
			mPopupContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * use dialog to display popup detail or info
	 */
	private void showDialogPopup() {
		// A new Dialog is built on each switch and stored in popupDialog, so dismissDialog closes
		// the latest one.
		Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.popup_dialog_menu);
		popupDialog = dialog;

		ImageView mCloseBtn = (ImageView) dialog
				.findViewById(R.id.imageView_close);
		ImageView mLinkBtn = (ImageView) dialog.findViewById(R.id.button1);
		ImageView mInfoBtn = (ImageView) dialog.findViewById(R.id.button2);
		ImageView mCartBtn = (ImageView) dialog.findViewById(R.id.button3);
		ImageView mShareBtn = (ImageView) dialog.findViewById(R.id.button4);
		ImageView imageViewProduct = (ImageView) dialog
				.findViewById(R.id.imageViewProduct);
		TextView textViewPrice = (TextView) dialog
				.findViewById(R.id.textViewPrice);
		TextView textViewTitle = (TextView) dialog
				.findViewById(R.id.textViewTitle);
		final TextView textViewDescription = (TextView) dialog
				.findViewById(R.id.textViewDescription);

		if (mCurrentItem != null) {
			mImageLoader.displayImage(mCurrentItem.getImageURL(),
					imageViewProduct);
			textViewPrice
					.setText(decim.format(mCurrentItem.getPrice()) + " " + mCurrentItem.getCurrency());
			textViewTitle.setText(mCurrentItem.getTitle());
			textViewDescription.setText(mCurrentItem.getDescription());
			
			// cut the description to ten lines once it has been laid out
			final ViewTreeObserver vto = textViewDescription.getViewTreeObserver();
				// The line count is known only after layout, so the trim waits for the first
				// global layout pass. The listener removes itself so that the setText below does
				// not trigger it again.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override
				    public void onGlobalLayout() {
				        ViewTreeObserver obs = textViewDescription.getViewTreeObserver();
				        obs.removeGlobalOnLayoutListener(this);
				        int mLineCount  = textViewDescription.getLineCount();
				        if (mLineCount > 10) {
				        	int lineEndIndex = textViewDescription.getLayout().getLineEnd(9);
				        	CharSequence text = textViewDescription.getText().subSequence(0, lineEndIndex - 3) + "...";
				        	textViewDescription.setText(text);
				        }
				    }
				});

		}

		mCloseBtn.setOnClickListener(closeListener);
		mLinkBtn.setOnClickListener(linkListener);
		mInfoBtn.setOnClickListener(infoStateListener);
		mCartBtn.setOnClickListener(cartListener);
		mShareBtn.setOnClickListener(shareListener);

		dialog.show();
	}

	public OverlayDetail getmCurrentItem() {
		return mCurrentItem;
	}

	public void setmCurrentItem(OverlayDetail mCurrentItem) {
		this.mCurrentItem = mCurrentItem;
	}

	/**
	 * Hides both presentations; each helper only acts on what is actually showing.
	 */
	public void dismiss() {
		dismissPopup();
		dismissDialog();
	}

	private void dismissPopup() {
		// Hides the container instead of removing it, so show() can reuse the same views.
		if (mPopupLayoutMenu != null && mPopupLayoutMenu.isShown()) {
			mPopupContent
					.setVisibility(View.INVISIBLE);
		}
	}

	private void dismissDialog() {
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}
	}

	public void setPopupCallback(IPopupCallback popupCallback) {
		this.popupCallback = popupCallback;
	}

	public int getPopupWidth() {
		return popupWidth;
	}

	public void setPopupWidth(int popupWidth) {
		Log.w(T, "::setPopupWidth:" + popupWidth);
		this.popupWidth = popupWidth;
	}

	public int getPopupHeight() {
		return popupHeight;
	}

	public void setPopupHeight(int popupHeight) {
		Log.w(T, "::setPopupHeight:" + popupHeight);
		this.popupHeight = popupHeight;
	}

	/**
	 * Sends one analytics event per button action. The item id goes under the "brochureId" key,
	 * and type names the action, such as "share".
	 */
	public void flurry_overlay_action(String merchantName, String id, String type) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("merchantName", merchantName);
		articleParams.put("brochureId", id);
		articleParams.put("type", type);
		FlurryAgent.logEvent(FlurryConstants.OVERLAY_ACTION, articleParams);
	}

}
