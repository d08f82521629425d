/*
 * Shows one brochure in a page viewer with a thumbnail strip, a page counter, a related-brochures
 * list, a branches dialog and web overlays. onCreate looks up the views, wires the listeners and
 * sets up the shared image loader. It then calls startProspekt, which fetches the brochure,
 * related content and branches on a background thread. Those results are posted back to the UI
 * thread, which fills the adapters and starts zoomerView. From then on, ProspectView callbacks
 * decide which controls are visible. Gallery selections trigger a delayed page preload and feed
 * batched page statistics. The cart count is handed back to the caller through setResult.
 */
package com.galtenia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.galtenia.OnFlingGestureListener;
import com.galtenia.SavePref;
import com.galtenia.SessionHelper;
import com.galtenia.adapters.BranchesAdapter;
import com.galtenia.adapters.GalleryImageAdapter;
import com.galtenia.adapters.RelatedItemAdapter;
import com.galtenia.client.BranchContent;
import com.galtenia.client.Client;
import com.galtenia.client.Prospekt;
import com.galtenia.client.RelatedContent;
import com.galtenia.overlay.OverlayDetails;
import com.galtenia.overlay.OverlayViewHelper;
import com.galtenia.overlay.PopupZoomerMenu;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.util.FlurryConstants;
import com.galtenia.util.GeneralConstants;
import com.galtenia.util.Log;
import com.galtenia.util.Utils;
import com.galtenia.util.ViewServer;
import com.galtenia.views.CustomGallery;
import com.galtenia.views.ProspectView;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;

/**
 * Must be started with an intent carrying EXTRA_PROSPECT_ID, usually through showProspect. Without
 * that extra, onCreate only logs an error and leaves every listener and the loader unset.
 */
public class ProspectActivity extends SherlockActivity {

	/**
	 * Brochure id, read with getLong. A missing or non-long value therefore reads as 0.
	 */
	public static final String EXTRA_PROSPECT_ID = "EXTRA_PROSPECT_ID";
	/**
	 * Start page, read with getInt and a default of 1 when absent.
	 */
	public static final String EXTRA_PROSPECT_PAGE = "EXTRA_PROSPECT_PAGE";
	/**
	 * Serializable ContentDetail. When it is null, onCreate builds one with all four resolution
	 * settings set to "04".
	 */
	public static final String EXTRA_PROSPECT_DETAILS = "EXTRA_PROSPECT_DETAILS";

	static final String T = "ProspectActivityMain";
	
	private OverlayViewHelper overlayHelper;
	

	private RelativeLayout mainLayout;

	private ImageLoader imageLoader; // Imageloader library
	private DisplayImageOptions options;
	private ImageLoaderConfiguration config;
	/**
	 * Created during field initialisation on the thread that constructs the activity, the main
	 * thread. Runnables posted from worker threads therefore run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	private Context mContext;
	
	/**
	 * Written by the worker thread in startProspekt and read afterwards by the runnable that
	 * thread posts. It stays null if fetching branches fails.
	 */
	private ArrayList<BranchContent> branchArray;
	private ArrayList<OverlayDetails> overlays_pages;
	
	private RelativeLayout overlay_View;
	private WebView overlay_web;

	private ImageView galleryButton;
	
	private ImageView branchesButton;

	private GalleryImageAdapter gallery_Adapter;
	CustomGallery gallery_View;

	/**
	 * Inflated in findResources. It must exist before setListeners builds the branches dialog
	 * around it and before setBrancheList looks up its list.
	 */
	private View dialogLayout;
	
	private WebChromeClient chromeClient;

	private LinearLayout related_View;

	private ListView related_listView;

	private LinearLayout bottomLayout;

	RelativeLayout mContentOverlays;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;

	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private View mCustomView;

	private RelativeLayout mContentPopups;
	
	TextView pagingView;
	TextView pagingDate;
	
	ImageButton minimizeButton;
	ImageButton closeButton;
	private Bitmap plusIcon;

	ProspectView zoomerView;
	/**
	 * Holds at most one pending preload. Each gallery selection cancels and replaces it, and page
	 * changes or thumbnail clicks cancel it.
	 */
	CountDownTimer preload_timer;

	/**
	 * One-second window with 100 ms ticks. It gathers the gallery pages selected in that window
	 * into one statistics call.
	 */
	private CustomTimer timer = new CustomTimer(1000, 100);
	/**
	 * One-based page numbers collected by stat_count. CustomTimer.onFinish sends them and empties
	 * the list.
	 */
	private ArrayList<Integer> pages = new ArrayList<Integer>();
	/**
	 * Delay in milliseconds between a confirmed touch and the paging toggle in onTouchConfirm.
	 */
	private final long DOUBLE_PRESS_INTERVAL = 250;
	/**
	 * Wall-clock time of the last onStart. The value 0 means no earlier start, so the session
	 * timeout check is skipped.
	 */
	private long LAST_TIME = 0;

	PopupZoomerMenu popupZoomer;

	/**
	 * Opens the viewer for a result. On return the caller finds the latest cart size in the
	 * "result" extra set by returnCartCount.
	 */
	public static void showProspect(Activity caller, Long id, Integer page, int requestCode, ContentDetail mContentDetail) {
		Intent mIntent = new Intent(caller, ProspectActivity.class);
		mIntent.putExtra(EXTRA_PROSPECT_ID, id);
		mIntent.putExtra(EXTRA_PROSPECT_PAGE, page);
		mIntent.putExtra(EXTRA_PROSPECT_DETAILS, mContentDetail);
		caller.startActivityForResult(mIntent, requestCode);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		
		mContext = this;
		// Deletes the old project folder on its own thread so the file work does not block setup.
		// Nothing else waits for it.
		new Thread("Update project dir thread") {
			@Override
			public void run() {
				File oldBaseDirFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.project_folder_name_old));
				if (oldBaseDirFile.exists()) Utils.deleteFolder(oldBaseDirFile);
			};
		}.start();
		
		boolean fullScreen = Boolean.parseBoolean(getString(R.string.full_screen));
		// Before Honeycomb, the title and full-screen flags must be set before setContentView,
		// because Android rejects requestWindowFeature after content is set. Newer versions hide
		// the status bar later, in processStart.
		if (fullScreen && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.zoomer);
		
		ViewServer.get(this).addWindow(this);

		if (!getIntent().hasExtra(EXTRA_PROSPECT_ID)) {
			Log.e(T, "No extra information provided");
		} else {
			
			final long id = getIntent().getExtras().getLong(EXTRA_PROSPECT_ID);
			// Falls back to page 1 when no page extra was passed.
			final int page = getIntent().getExtras().getInt(EXTRA_PROSPECT_PAGE, 1);
			ContentDetail mContentDetail = (ContentDetail) getIntent().getExtras().getSerializable(EXTRA_PROSPECT_DETAILS);
			plusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.plus_icon);
			if (mContentDetail == null) {
				mContentDetail = new ContentDetail();
				mContentDetail.setMobilePageRes("04");
				mContentDetail.setMobileZoomRes("04");
				mContentDetail.setWlanPageRes("04");
				mContentDetail.setWlanZoomRes("04");
			}

			// The order matters. findResources fills the fields that setListeners uses, and
			// initImageLoader must run before PopupZoomerMenu receives imageLoader.
			findResources();

			setListeners();

			initImageLoader();
			
			popupZoomer = new PopupZoomerMenu(this, imageLoader, mContentPopups, overlay_web);
			popupZoomer.setPopupCallback(popupStateListener);

			// Both buttons stay hidden until the zoomer reports list mode, zoom mode or a shown
			// image.
			closeButton.setVisibility(View.INVISIBLE);
			minimizeButton.setVisibility(View.INVISIBLE);

			// Only a left-to-right swipe does anything here: it leaves the related list and
			// returns to the pages.
			related_listView.setOnTouchListener(new OnFlingGestureListener(mContext) {
				@Override
				public void onTopToBottom() {
				}
				
				@Override
				public void onRightToLeft() {
				}
				
				@Override
				public void onLeftToRight() {
					hideRelatedContent();
				}
				
				@Override
				public void onBottomToTop() {
				}
			});

			/* Определение ширины и высоты экрана */
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int height = metrics.heightPixels;
			final int width = metrics.widthPixels;

			zoomerView.setParentActivity(this);
			zoomerView.clearAnimation();
			
			// The listener's own loaded and page fields belong to this single instance. Its page
			// field shadows the start page read from the intent.
			zoomerView.setZoomerLister(new ProspectView.ZoomerController() {
				boolean loaded = false;
				int page = -1;
				@Override
				public void onChangeSelected(final int selected) {
					Log.e(T, "onChangeSelected "+selected);
				
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							popupZoomer.dismiss();
							
							showCurrentPageOverlays(selected);
							
							// The selected page is recorded only after the first image download
							// has set isLoaded.
							if(isLoaded){
								if(selected != page){
									page = selected;
								}
							}
							if (preload_timer != null)
								preload_timer.cancel();
							
									String expires = getString(R.string.expires);
									String validTo = zoomerView.getValidTo();
									// Shows a one-based position. For example, selected 2 in a
									// gallery of 12 thumbnails displays "3/12".
									pagingView.setText((selected + 1) + "/" + gallery_View.getCount());
									pagingDate.setText(expires + " " + validTo);
									gallery_View.setSelection(selected, false);
								}
					});
				}

				@Override
				public void hidePagin() {
					gallery_View.setVisibility(View.INVISIBLE);
					hidePagingView();
				}

				@Override
				public void togglPaging() {
				}

				@Override
				public void onStart() {
					processStart();
				}

				@Override
				public void processStart() {
					boolean fullScreen = Boolean.parseBoolean(getString(R.string.full_screen));
					if (fullScreen && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						hideStatusbar();
					}
					zoomerView.setBackgroundColor(Color.BLACK);
				}

				@Override
				public void finishActivity() {
					finish();
				}

				// List mode shows the overlays and the close button and hides the minimize button.
				// onZoomModeActivate does the reverse.
				@Override
				public void onListModeActivate() {
					mContentOverlays.setVisibility(View.VISIBLE);
					closeButton.setVisibility(View.VISIBLE);
					minimizeButton.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onZoomModeActivate() {
					// Any product popup is closed first, since the overlays it belongs to are
					// about to be hidden.
					popupZoomer.dismiss();
					mContentOverlays.setVisibility(View.INVISIBLE);
					closeButton.setVisibility(View.INVISIBLE);
					minimizeButton.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLastPage() {
					// The related list opens only while the zoomer is on screen, so reaching the
					// last page behind another view does nothing.
					if(zoomerView.isShown()){
						showRelatedContent();
					}
				}
				
				@Override
				public void onImageDownloaded(int page, String address, long showOnLoad) {
					isLoaded = true;

					if (firstTime && showOnLoad != 0 && page == 0 && zoomerView.getPage() == 0) {
						mHandler.postDelayed(mUpdateTimeTask, showOnLoad);
					}

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (firstTime)
								hidePagingView();
							firstTime = false;
						}
					}, 4000);
					
				}

				@Override
				public void onTouch() {
					firstTime = false;
				}
				
				@Override
				public void onTouchConfirm() {
					ProspectActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(zoomerView.getMode() == ProspectView.Mode.Listing){
								popupZoomer.dismiss();
								final Handler myHandler = new Handler() {
									public void handleMessage(Message m) {
										if(zoomerView.getMode() == ProspectView.Mode.Listing){
											if(gallery_View.isShown())
												hidePagingView();
											else
												showPagingView();
										}
									}
								};
								Message m = new Message();
								myHandler.sendMessageDelayed(m, DOUBLE_PRESS_INTERVAL);
							}
						}
					});
				}
				
				@Override
				public void onTouchOverlay(final OverlayDetails.OverlayDetail currentItem, Rect touchArea) {
					if(popupZoomer!=null)
						popupZoomer.show(currentItem, touchArea);
				}
				
				@Override
				public void onImageShowed() {
					ProspectActivity.this.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							mContentOverlays.setVisibility(View.VISIBLE);
							closeButton.setVisibility(View.VISIBLE);
							showPagingView();						
						}
					});				
				}

				@Override
				public void onAnimationMove(float dx) {
				}

				@Override
				public void onFinishLoaded() {
					if (zoomerView.getPage() == 0 && !loaded) {
						loaded = true;
					}
				}

				@Override
				public void onTouchMove(float dx) {
				}

				@Override
				public void overlayOpen() {
					hidePagin();
				}

				@Override
				public void overlayClose() {
					onImageShowed();
				}

				@Override
				public void setCartCount(int cartSize) {
					returnCartCount(cartSize);
				}
			});

			// When the overlay web view is hidden, every visible WebView child of overlay_View is
			// removed and the counter restored; the activity finishes only if none was removed.
			// The i-- keeps the child that slides into the freed slot from being skipped. For
			// example, with children [A, Web], index 1 removes Web, i returns to 1, and the loop
			// ends. When overlay_web is showing, the button just closes it.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean finish = true;
					if (!overlay_web.isShown()) {
						for (int i = 0; i < overlay_View.getChildCount(); i++) {
							View view = overlay_View.getChildAt(i);
							if (view.isShown() && WebView.class.isInstance(view)) {
								overlay_View.removeViewAt(i--);
								overlay_View.invalidate();
								pagingView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
								pagingDate.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
								pagingView.setVisibility(View.VISIBLE);
								pagingDate.setVisibility(View.VISIBLE);
								pagingView.clearAnimation();
								pagingDate.clearAnimation();
								finish = false;
							}
						}
						if (finish) {
							finish();
							overridePendingTransition(0, R.anim.scale_out);
						}
					} else {
						zoomerView.setWeb_open(false);
						overlay_web.setVisibility(View.GONE);
					}
				}
			});
			
			minimizeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delegates to zoomerView.back(). This button is visible only in zoom mode.
					zoomerView.back();
				}
			});

			related_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
					// Reuses this activity's own intent with the new id and page 1, then finishes
					// and starts a fresh instance. The new brochure is therefore loaded by
					// onCreate from scratch. Any EXTRA_PROSPECT_DETAILS from the old intent is
					// carried over unchanged.
					Intent intent = getIntent();
					overridePendingTransition(0, R.anim.scale_in);
					intent.putExtra(EXTRA_PROSPECT_ID, parent.getItemIdAtPosition(position));
					intent.putExtra(EXTRA_PROSPECT_PAGE, 1);
					finish();
					overridePendingTransition(0, R.anim.scale_out);
					startActivity(intent);
				}
			});
			
			// Called after all listeners are in place, because zoomer callbacks can start once the
			// posted runnable calls zoomerView.start.
			startProspekt(id, page, width, height, mContentDetail, related_listView, overlay_View, overlay_web);
			
			gallery_View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long arg3) {
					ProspectActivity.this.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							// Refreshes the thumbnail adapter so any images downloaded so far are
							// drawn.
							if (gallery_View.getAdapter() != null)
								((GalleryImageAdapter) gallery_View.getAdapter()).notifyDataSetChanged();
							if ((gallery_Adapter != null) && gallery_Adapter.isLoaded(position))
								gallery_Adapter.notifyDataSetChanged();
						}
					});
					try {
						// The adapter is asked for position + 1. For example, clicking the third
						// thumbnail (position 2) requests image 3 and then jumps the zoomer to
						// index 2.
						String url = ((GalleryImageAdapter) parent.getAdapter()).getImageUrl(position + 1);
						zoomerView.setIndex(position);
						zoomerView.setPreload(false);
						zoomerView.setPage(position , url);
						gallery_View.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
						hidePagingView();
						gallery_View.setVisibility(View.INVISIBLE);
						preload_timer.cancel();
					} catch (Exception ex) {
						ex.printStackTrace();
						gallery_View.setVisibility(View.INVISIBLE);
						pagingView.setVisibility(View.INVISIBLE);
						pagingDate.setVisibility(View.INVISIBLE);
						pagingView.clearAnimation();
						pagingDate.clearAnimation();
					}
				}
			});

			gallery_View.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long arg3) {
					// Keeps the counter in step with scrolling through thumbnails, using the same
					// one-based form as onChangeSelected.
					pagingView.setText((position + 1) + "/" + gallery_View.getCount());

					SavePref pref = new SavePref(ProspectActivity.this);
					// Statistics are recorded only while the strip is visible and the "gal_stat"
					// preference equals 1.
					if (gallery_View.getVisibility() == View.VISIBLE && pref.getInt("gal_stat") == 1) {
						stat_count(position, id);
					}
					if (gallery_View.getVisibility() == View.VISIBLE) {

						// Restarting the timer on every selection means that only the page where
						// scrolling stops gets preloaded. For example, with gal_delay 500,
						// selecting positions 3, 4 and 5 within 500 ms preloads only 5.
						if (preload_timer != null) {
							preload_timer.cancel();
							preload_timer = null;
						}

						int gallery_dellay = pref.getInt("gal_delay");
						// The interval equals the total duration, so onTick does no useful work
						// and only onFinish matters.
						preload_timer = new CountDownTimer(gallery_dellay, gallery_dellay) {

							@Override
							public void onTick(long millisUntilFinished) {}

							@Override
							public void onFinish() {

								zoomerView.downloadPage(position);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (gallery_View.getAdapter() != null)
											((GalleryImageAdapter) gallery_View.getAdapter()).notifyDataSetChanged();
										if ((gallery_Adapter != null) && gallery_Adapter.isLoaded(position))
											gallery_Adapter.notifyDataSetChanged();
										gallery_View.invalidate();
									}
								});

								// After the delay the strip may already be closed. In that case
								// the page is not shown in the zoomer and the timer clears itself.
								if (gallery_View.getVisibility() == View.VISIBLE) {
									zoomerView.setIndex(position);
									zoomerView.setPreload(true);
									zoomerView.setPage(position , null);
								} else {
									preload_timer.cancel();
									preload_timer = null;
								}
							}
						}.start();

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

		}
	}

	/**
	 * ImageLoader is a process-wide singleton and is configured only the first time. Later
	 * instances reuse the existing setup, and their options and config fields stay null. The
	 * memory cache is capped at 1000000 bytes and evicts in first-in, first-out order. Five worker
	 * threads run just below normal priority.
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()){
			
			options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		
			config = new ImageLoaderConfiguration.Builder(this)
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new FIFOLimitedMemoryCache(1000000))
			.defaultDisplayImageOptions(options)
			.build();
			
			imageLoader.init(config);
		}
	}

	/**
	 * Does nothing if the zoomer has already started. Otherwise a worker thread loads cookies and
	 * fetches the brochure sized to the screen, the related content and the branches. It then
	 * posts the UI setup to mHandler. Any failure before that post shows the no-internet toast and
	 * finishes the activity.
	 */
	private void startProspekt(final Long id, final Integer page, final int width, final int height, final ContentDetail mContentDetail, ListView related_listView, RelativeLayout mainOverlay,
			WebView over) {

		if (!zoomerView.isStarted()) {

			new Thread("Receive prospekt thread") {
				public void run() {
					try {
						
						// This assignment is what the cart callback and commitData later rely on,
						// so those paths expect this fetch to have run first.
						client = new Client(getApplicationContext());
						client.loadCookies();
						client.addCookie(client.loadCookie());
						
						final Prospekt prospekt = client.getProspekt(id, width, height, mContentDetail);

						Log.i(T, "::flurry:showProspect");
						flurry_open_brochure(prospekt.getMerchantName(), String.valueOf(prospekt.getContentId()), prospekt.getMerchantCategoryId());
						
						final RelatedContent r_Content = client.getRelatedContent(id, prospekt.getMerchantId());
						// A branch failure is tolerated on its own; the brochure still opens and
						// the branches list stays empty.
						try {
							branchArray = client.getBranches(prospekt.getMerchantId());
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Branch list setup is skipped when the fetch failed and
									// branchArray is still null.
									if (branchArray != null)
										setBrancheList();

									setRelatedList(r_Content);

									setGallery(id, width, height, prospekt);


									// The zoomer starts only after the gallery adapter exists,
									// because its callbacks read gallery_View.getCount() and set
									// its selection.
									zoomerView.start(id, page, width, height, mContentDetail, overlay_web, prospekt);
									
									prepareOverlays(prospekt);

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						showToastInThread(R.string.no_internet);
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				}

			}.start();

		}
	}
	
	private void prepareOverlays(Prospekt prospekt) {
	}
	
	final void showCurrentPageOverlays(int pageNumber){
	}	  

	/* Sets valuse in "Branchen" listview */
	private void setBrancheList() {
		// Binds the branches to the list inside dialogLayout. Because setListeners built the
		// dialog around that same view, the dialog shows them without being rebuilt.
		BranchesAdapter b_adapter = new BranchesAdapter(this, R.layout.custom_alert_item, branchArray);
		ListView branch_list = (ListView) dialogLayout.findViewById(R.id.branches_listView);
		branch_list.setAdapter(b_adapter);

	}

	/* Sets valuse to the listview "Related" */
	private void setRelatedList(final RelatedContent r_Content) {
		// A failure here leaves the related list without an adapter instead of aborting the UI
		// setup that follows.
		try {
			final RelatedItemAdapter related_Adapter = new RelatedItemAdapter(this, r_Content);
			related_listView.setAdapter(related_Adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Sets Bitmap images in gallery */
	private void setGallery(Long id, int width, int height, Prospekt prospekt) throws Exception {

		gallery_Adapter = new GalleryImageAdapter(this , id, width, height, prospekt.getGalleryImageQuality());
		gallery_View.setAdapter(gallery_Adapter);

		gallery_Adapter.setDownloadListener(new GalleryImageAdapter.DownloaderInterface() {
			@Override
			public void onImageDownloaded(int pos, Object obj) {
				// Only downloads within one of current_position cause a redraw. For example, a
				// selected index of 4 gives current_position 5, so downloads for pos 4 to 6
				// refresh the strip and others are ignored.
				final int current_position = gallery_View.getSelectedItemPosition() + 1;

				if ((pos >= current_position - 1) && (pos <= current_position + 1)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (gallery_View.getAdapter() != null)
								((GalleryImageAdapter) gallery_View.getAdapter()).notifyDataSetChanged();
							if (gallery_Adapter != null)
								gallery_Adapter.notifyDataSetChanged();
							gallery_View.invalidate();
						}
					});
				}

			}
		});
	}

	/**
	 * Posts through mHandler so worker threads can show toasts on the UI thread.
	 */
	private void showToastInThread(final int stringId) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ProspectActivity.this, stringId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Assigned by worker threads in startProspekt and hideRelatedContent. The cart callback and
	 * commitData read whichever instance was assigned last.
	 */
	private Client client;
	/**
	 * True until the first touch or the first 4-second auto-hide. It gates the automatic gallery
	 * reveal and paging hide.
	 */
	boolean firstTime = true;
	/**
	 * Set by the first image download; until then onChangeSelected does not record the selected
	 * page.
	 */
	boolean isLoaded = false;

	private void findResources() {
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mContentOverlays = (RelativeLayout) findViewById(R.id.overlays_content);
		mContentPopups = (RelativeLayout) findViewById(R.id.popups_content);
		pagingView = (TextView) findViewById(R.id.paging);
		pagingDate = (TextView) findViewById(R.id.paging_date);
		closeButton = (ImageButton) findViewById(R.id.close_buttons);
		minimizeButton = (ImageButton) findViewById(R.id.minimize_buttons);
		gallery_View = (CustomGallery) findViewById(R.id.mainGallery);
		overlay_View = (RelativeLayout) findViewById(R.id.overlay_layout);
		overlay_web = (WebView) findViewById(R.id.overlay_webView);

		// The chrome client is installed right after overlay_web is found, so that web view
		// already has full-screen video handling when onCreate passes it on.
		initChromeClient();
		
		overlay_web.setWebChromeClient(chromeClient);

		related_View = (LinearLayout) findViewById(R.id.related_layout);
		related_listView = (ListView) findViewById(R.id.related_listView);
		zoomerView = (ProspectView) findViewById(R.id.zoomer);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_buttons);

		branchesButton = (ImageView) findViewById(R.id.imageView_branches);
		galleryButton = (ImageView) findViewById(R.id.imageView_gallery);

	LayoutInflater	mInflater = getLayoutInflater();
		// Inflated without a parent because it becomes the content of the branches dialog.
		dialogLayout = mInflater.inflate(R.layout.custom_alert, null);
	}

	/**
	 * Handles full-screen video from overlay_web. Showing a video moves it into the full-screen
	 * container and hides the main content and the zoomer. A second request while one is showing
	 * is refused by calling its callback at once. Hiding reverses each step. The back key routes
	 * here whenever mCustomView is set.
	 */
	private void initChromeClient() {
		chromeClient = new WebChromeClient() {
			private Bitmap mDefaultVideoPoster;
			private View mVideoProgressView;
			final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				mContentView = (FrameLayout) findViewById(R.id.main_content);
				mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);

				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}

				mCustomViewContainer.addView(view, COVER_SCREEN_PARAMS);
				mCustomView = view;
				mCustomViewCallback = callback;
				mContentView.setVisibility(View.GONE);
				zoomerView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.bringToFront();

			}

			@Override
			public void onHideCustomView() {
				
				if (mCustomView == null)
					return;

				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();
				zoomerView.setVisibility(View.VISIBLE);
				mContentView.setVisibility(View.VISIBLE);
			}

			@Override
			public Bitmap getDefaultVideoPoster() {
				// The poster is decoded once and then cached for the lifetime of this chrome
				// client.
				if (mDefaultVideoPoster == null) {
					mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
				}
				return mDefaultVideoPoster;
			}

			@Override
			public View getVideoLoadingProgressView() {
				// The progress view is inflated once and then reused.
				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
					mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
				}
				return mVideoProgressView;
			}
		};
		
	}

	/**
	 * Builds the branches dialog once and reuses it on every click. The title's close button
	 * dismisses it, the branches button logs an event and shows it, and the gallery button logs an
	 * event and toggles the thumbnail strip.
	 */
	private void setListeners() {
		
		LayoutInflater inflater = getLayoutInflater();
		View titleView = inflater.inflate(R.layout.custom_alert_title, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProspectActivity.this, 1);
		alertDialogBuilder.setCustomTitle(titleView);
		alertDialogBuilder.setView(dialogLayout).setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();

		TextView title = (TextView) titleView.findViewById(R.id.textView_title);
		title.setText(getString(R.string.popup_branch));

		// Dismiss branches dialogbox
		titleView.findViewById(R.id.close_buttons_branch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		// Show Branchen dialogbox
		branchesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flurry_brochure_open_branches(zoomerView.getProspekt().getMerchantName());
				alertDialog.show();
			}
		});

		// For showing Exposé gallery
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flurry_brochure_open_thumbnails(zoomerView.getProspekt().getMerchantName());
				if (gallery_View.isShown())
					hideGallery();
				else
					showGallery();
			}
		});
	}

	@Override
	protected void onStart() {
		Log.d(T, "ProspectActivity.onStart()");
		super.onStart();

		// Elapsed time is measured between starts, not since the last stop. When more than
		// SESSION_TIME ms have passed, the viewer is stopped, the activity finishes and
		// GeneralConstants.LOADED is reset. For example, a restart one millisecond past
		// SESSION_TIME after the previous start closes the brochure.
		long time = System.currentTimeMillis() - LAST_TIME;
		if (time > GeneralConstants.SESSION_TIME && LAST_TIME != 0) {
			Log.d(T, "onStart() time " + time);
			Log.d(T, "onStart() LAST_TIME " + LAST_TIME);
			zoomerView.stop();
			finish();
			GeneralConstants.LOADED = false;
			LAST_TIME = 0;
		}
		LAST_TIME = System.currentTimeMillis();
		// Opens an analytics session that onStop closes, so each start/stop pair forms one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// Leaves zoom mode before stopping the zoomer, so it is stopped from list mode.
		if (zoomerView.getMode() == ProspectView.Mode.Zooming) {
			zoomerView.back();
		}

		zoomerView.stop();
		CookieSyncManager.getInstance().stopSync();
		super.onDestroy();
		// The window is removed from ViewServer only after the superclass teardown.
		ViewServer.get(this).removeWindow(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled in this order: close a full-screen video, let the zoomer go back if it
		// can, remove the first visible WebView overlay, and otherwise finish with the scale-out
		// animation. Unlike the close button, only one overlay is removed per press.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {

			if (mCustomView != null) {
				chromeClient.onHideCustomView();
				return true;
			}

			// back() returning true means the zoomer consumed the key, so nothing else runs.
			if(zoomerView.back()) return true;
			
			for (int i = 0; i < overlay_View.getChildCount(); i++) {
				View view = overlay_View.getChildAt(i);
				if (view.isShown() && WebView.class.isInstance(view)) {
					overlay_View.removeView(view);
					pagingView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
					pagingDate.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
					pagingView.setVisibility(View.VISIBLE);
					pagingDate.setVisibility(View.VISIBLE);
					pagingView.clearAnimation();
					pagingDate.clearAnimation();
					return true;
				}
			}
			finish();
			overridePendingTransition(0, R.anim.scale_out);
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();

		Log.i(T, "::onResume:");
		// The null check matters because zoomerView is assigned only in findResources, which runs
		// only when the intent carried an id.
		if (zoomerView != null)
			zoomerView.resumeTimers();

		SessionHelper.getInstance().onResume();
		ViewServer.get(this).setFocusedWindow(this);		

	}

	@Override
	protected void onPause() {
		// Pausing also ends the timed analytics event started when the brochure loaded, so each
		// pause closes that event.
		zoomerView.onPause();
		SessionHelper.getInstance().onPause();
		Log.i(T, "::flurry:onPause");
		flurry_close_brochure();
		super.onPause();
	}

	/**
	 * Reverses hideStatusbar. The catch covers windows without a title view, where findViewById
	 * returns null and getParent throws.
	 */
	private void showStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			View v = (View) findViewById(android.R.id.title).getParent();
			v.setVisibility(View.VISIBLE);
			v.requestLayout();
		} catch (Exception ex) {
		}
	}

	/**
	 * Makes the window full screen and collapses the title bar's parent view. Exceptions from a
	 * missing title view are swallowed.
	 */
	final void hideStatusbar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		try {
			View v = (View) findViewById(android.R.id.title).getParent();
			v.setVisibility(View.GONE);
			v.requestLayout();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onRestart() {
		// Resumes the zoomer on restart, guarded for the case where it was never looked up.
		if (zoomerView != null)
			zoomerView.onResume();
		super.onRestart();
	}

	@Override
	public void finish() {
		// Restores the status bar on Honeycomb and later before closing, because the window flags
		// set by hideStatusbar stay in place until cleared.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { showStatusBar(); }
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when the activity handles configuration changes itself. Landscape hides the
		// overlay and popup layers and portrait shows them again. In both cases the zoomer redraws
		// its selection and any open popup is closed.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.w(T, "::onConfigurationChanged:LANDSCAPE");
			showCurrentPageOverlays(zoomerView.getPage());
			mContentOverlays.setVisibility(View.INVISIBLE);
			mContentPopups.setVisibility(View.INVISIBLE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.w(T, "::onConfigurationChanged:PORTRAIT");
			showCurrentPageOverlays(zoomerView.getPage());
			mContentOverlays.setVisibility(View.VISIBLE);
			mContentPopups.setVisibility(View.VISIBLE);			
		}
		zoomerView.invalidate();
		zoomerView.refreshSelected();
		if(popupZoomer != null) popupZoomer.dismiss();
		mContentPopups.invalidate();			
		showCurrentPageOverlays(zoomerView.getPage());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reveals the thumbnail strip with a fade only if the user has not touched anything yet. It
	 * always clears firstTime so the reveal happens at most once.
	 */
	Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (firstTime) {
				gallery_View.clearAnimation();
				gallery_View.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
				gallery_View.setVisibility(View.VISIBLE);
			}
			firstTime = false;
		}
	};

	/**
	 * Slides back from the related list to the pages. It then reports the current page on a worker
	 * thread as a one-based number; for example, zoomer page 0 is sent as 1. A failure in that
	 * report is only logged.
	 */
	public void hideRelatedContent() {
		mContentOverlays.setVisibility(View.VISIBLE);
		overlay_View.setVisibility(View.VISIBLE);
		zoomerView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
		related_View.setAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));

		zoomerView.setVisibility(View.VISIBLE);
		related_View.setVisibility(View.GONE);
		new Thread("Statistic thread - Prospekt viewed") {
			public void run() {
				try {
					client = new Client(getApplicationContext());
					client.statProspektViewed(zoomerView.getProspectID(), zoomerView.getPage() + 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	public void showRelatedContent() {
		// Posts to mHandler so the view changes run on the UI thread no matter which thread calls
		// this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		mContentPopups.setVisibility(View.INVISIBLE);
		mContentOverlays.setVisibility(View.INVISIBLE);
		overlay_View.setVisibility(View.INVISIBLE);
		zoomerView.setAnimation(AnimationUtils.loadAnimation(ProspectActivity.this, R.anim.go_next_out));
		related_View.setAnimation(AnimationUtils.loadAnimation(ProspectActivity.this, R.anim.go_next_in));

		zoomerView.setVisibility(View.GONE);
		related_View.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideGallery() {
		gallery_View.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
		gallery_View.setVisibility(View.INVISIBLE);
	}

	private boolean showGallery = true;
	public void showGallery() {
		if (showGallery) {
			gallery_View.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
			gallery_View.setVisibility(View.VISIBLE);
		}
	}

	final void hidePagingView() {
		pagingView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
		pagingDate.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
		pagingView.setVisibility(View.INVISIBLE);
		pagingDate.setVisibility(View.INVISIBLE);
		pagingView.clearAnimation();
		pagingDate.clearAnimation();
		// GONE, not INVISIBLE, so the bottom buttons also give up their layout space.
		bottomLayout.setVisibility(View.GONE);
	}

	final void showPagingView() {
		pagingView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
		pagingDate.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
		pagingView.setVisibility(View.VISIBLE);
		pagingDate.setVisibility(View.VISIBLE);
		pagingView.clearAnimation();
		pagingDate.clearAnimation();
		bottomLayout.setVisibility(View.VISIBLE);
	}
	
	private PopupZoomerMenu.IPopupCallback popupStateListener = new PopupZoomerMenu.IPopupCallback() {
		
		@Override
		public void onCartClick(final int productId) {
			new Thread(new Runnable() {				
				@Override
				public void run() {
					try {
						client.addShoppingCartItem(productId);
						final int cartSize = client.getDefaultShoppingCart();
						returnCartCount(cartSize);
						showToastInThread(R.string.produck_im_warenkorb);
					} catch (Exception e) {
						e.printStackTrace();
						showToastInThread(R.string.no_internet);
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				}
			}).start();
			
			
		}
		
		@Override
		public void onLinkClick() {			
			// The throbber stays visible from a link click until onLinkLoaded hides it.
			if(zoomerView != null) zoomerView.showThrobber();
		}

		@Override
		public void onLinkLoaded() {
			if(zoomerView != null) zoomerView.hideThrobber();
		}
		
	};	

	private void stat_count(int pos, long id) {

		// Starts the batch window only when the timer is idle, which it reports as time 0. Pages
		// selected while it runs are just appended. For example, selecting positions 0 and 2
		// within one window sends [1, 3] when the timer finishes.
		if (timer == null || timer.getTime() == 0) {
			timer.setId(id);
			timer.start();
		}
		pages.add(pos + 1);

	}

	/**
	 * Counts down the statistics window. time is non-zero while it runs and is reset in onFinish,
	 * which also sends the collected pages and clears the list for the next window.
	 */
	class CustomTimer extends CountDownTimer {

		long id = 0;
		long time = 0;
		long millisInFuture = 0;

		public CustomTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.millisInFuture = millisInFuture;
		}

		@Override
		public void onFinish() {
			time = 0;
			commitData(pages);
			pages.clear();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Stays non-zero for the whole countdown. For example, with 1000 ms total and 900 ms
			// left, it is 1000 - 900 / 1000 = 1000 - 0 = 1000.
			time = (this.millisInFuture - millisUntilFinished / 1000);
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getTime() {
			return time;
		}

	}
	
	/**
	 * Each call replaces the previous result, so the caller receives only the last cart size.
	 */
	final void returnCartCount(int cartSize) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", cartSize);
		setResult(RESULT_OK, returnIntent);
	}

	public void commitData(final ArrayList<Integer> pages) {
		// Copy, because the caller clears the list right after this returns
		final ArrayList<Integer> t_pages = new ArrayList<Integer>(pages);
		// The upload runs off the UI thread, and failures are only logged, so lost statistics
		// never interrupt viewing.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					client.statGallerytViewed(zoomerView.getProspectID(), t_pages);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * METHOD for Flurry analytics
	 * 
	 **/
	public void flurry_open_brochure(String merchantName, String id, long merchantCategoryId) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("merchantName", merchantName);
		articleParams.put("merchantCategoryId ", String.valueOf(merchantCategoryId));
		articleParams.put("brochureId", id);

		// Logged as a timed event, which flurry_close_brochure ends from onPause.
		FlurryAgent.logEvent(FlurryConstants.OPEN_BROCHURE, articleParams, true);
	}

	/**
	 * METHOD for Flurry analytics
	 **/
	public void flurry_close_brochure() {

		// Ends the timed OPEN_BROCHURE event started by flurry_open_brochure.
		FlurryAgent.endTimedEvent(FlurryConstants.OPEN_BROCHURE);
	}

	/**
	 * METHOD for Flurry analytics
	 * 
	 **/
	public void flurry_brochure_open_thumbnails(String merchantName) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("merchantName", merchantName);

		// Logged each time the thumbnail button is pressed, before the strip is toggled.
		FlurryAgent.logEvent(FlurryConstants.BROCHURE_OPEN_THUMBNAILS, articleParams);
	}

	/**
	 * METHOD for Flurry analytics
	 * 
	 **/
	public void flurry_brochure_open_branches(String merchantName) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("merchantName", merchantName);

		// Logged each time the branches button is pressed, just before the dialog is shown.
		FlurryAgent.logEvent(FlurryConstants.BROCHURE_OPEN_BRANCHES, articleParams);
	}

}
