/*
 * Shows the pages of a brochure in two modes: a listing mode, where two neighbouring pages sit
 * side by side and are swiped horizontally, and a zooming mode, where one page is enlarged for
 * pinch, pan and double-tap zoom. start builds a Client and an ImagesManager, and each finished
 * download comes back through onImageDownloaded, which drives setPage and reloadImages to swap
 * loading placeholders for decoded bitmaps. onTouchEvent turns raw fingers into Pointer objects,
 * and the onPointer handlers pick scrolling, zooming, a mode change or one of the Animation loops
 * that move rectLeft, rectRight or rectZoomed and post invalidate through handler. onDraw fits
 * each drawable into its rect, paints the page's overlay markers and reports page views, while the
 * host screen hears everything through the ZoomerController given to setZoomerLister, which must
 * be set before start, touches or downloads.
 */
package com.galtenia.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galtenia.NoInternetConnectionException;
import com.galtenia.activities.AppGlobalHolder;
import com.galtenia.client.Client;
import com.galtenia.client.ImagesManager;
import com.galtenia.client.Prospekt;
import com.galtenia.client.ProspektImage;
import com.galtenia.client.ProspektImageQuality;
import com.galtenia.overlay.OverlayDetails;
import com.galtenia.prospect.Animation;
import com.galtenia.prospect.ContentDetail;
import com.galtenia.prospect.LoadingDrawable;
import com.galtenia.prospect.Pointer;
import com.galtenia.util.FlurryConstants;
import com.galtenia.util.Log;
import com.galtenia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.myprospekt.androidWeb.lib.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * As an ImagesManagerListener the view is told of every finished download in onImageDownloaded,
 * and that callback is what moves it from the loading screen to the first drawn pages.
 */
public class ProspectView extends View implements ImagesManager.ImagesManagerListener {

	static final String T = "ProspectView";


	/**
	 * Listing draws drawableLeft and drawableRight in rectLeft and rectRight, and Zooming draws
	 * only drawableZoomed in rectZoomed; the mode switches in onDraw and the touch handlers throw
	 * RuntimeException for any other value.
	 */
	public enum Mode {
		Listing, Zooming
	}

	private static final String STATE_SUPER = "STATE_SUPER";

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; each only has to
	 * differ from the others inside the same bundle.
	 */
	private static final String STATE_INITIALIZED = "STATE_INITIALIZED";
	private static final String STATE_SINGLE_MODE = "STATE_SINGLE_MODE";
	private static final String STATE_ZOOMED_QUALITY = "STATE_ZOOMED_QUALITY";
	private static final String STATE_SELECTED = "STATE_SELECTED";
	private static final String STATE_SELECTED_LEFT = "STATE_SELECTED_LEFT";
	private static final String STATE_SELECTED_RIGHT = "STATE_SELECTE_DRIGHT";
	private static final String STATE_MODE = "STATE_MODE";
	private static final String STATE_ZOOMING_RECT = "STATE_ZOOMING_RECT";
	private static final String STATE_IMAGES_MANAGER = "STATE_IMAGES_MANAGER";

	private Activity activity;
	/**
	 * prospectId is sent with every statistics call, and page is the zero-based page index that
	 * start derives from its one-based argument.
	 */
	private Long prospectId;
	private Integer page;
	private Prospekt prospekt;
	/**
	 * True while an overlay link is loading, which makes onDraw paint drawableTopLoading over the
	 * page; showThrobber, hideThrobber and back() change it.
	 */
	boolean web_open = false;

	/**
	 * Host callback; most paths call it without a null check, so it must be set before start,
	 * before the first touch and before the first download.
	 */
	private ZoomerController zoomerLister;
	private ArrayList<ProspektImage> images;
	private WebView overlayWebView;
	private Client client;
	private ImagesManager imagesManager;
	private GestureDetector gestureDetector;

	/**
	 * Placeholders that reloadImages puts into drawableLeft or drawableRight while that page's
	 * first quality is not on disk; onImageDownloaded compares by identity with these to find
	 * which side still waits.
	 */
	private LoadingDrawable drawableLeftLoading;
	private LoadingDrawable drawableRightLoading;

	private Drawable drawableLeft;
	private Drawable drawableRight;
	/**
	 * Bitmap of the selected page at quality indexQualityZoomed, used only in Zooming; it is
	 * recycled when another quality replaces it or when listing is rebuilt.
	 */
	private Drawable drawableZoomed;

	private Bitmap plusBitmap;
	private Bitmap glowBitmap;

	/**
	 * rectLeft and rectRight are the view-sized frames of the two listing pages, placed next to
	 * each other on the x axis; the drawables are fitted inside them, not stretched to them.
	 */
	private RectF rectLeft;
	private RectF rectRight;
	/**
	 * rectZoomed is the frame of the enlarged page; its width divided by rectViewPort's width is
	 * the absolute zoom, kept between 1 and 25 by zoom(). rectViewPort is always (0, 0, view
	 * width, view height).
	 */
	private RectF rectZoomed;
	private RectF rectViewPort;

	/**
	 * setIndexes always makes indexRight equal to indexLeft + 1, scrollRight and scrollLeft move
	 * both together, and indexSelected must equal one of the two or initListingRects throws.
	 */
	private int indexLeft, indexRight, indexSelected;
	/**
	 * Pinch start state written by beginZooming: the midpoint of the two fingers, the frame at
	 * that moment and the finger distance; the current distance divided by zoomingStartDiagonal
	 * gives the pinch factor.
	 */
	private PointF zoomingCenter;
	private RectF zoomingStartRect;
	private float zoomingStartDiagonal;
	private boolean started = false;
	private boolean initialized = false;
	private boolean singleMode = false;
	/**
	 * Set only by onRestoreInstanceState, so the next onSizeChanged keeps the restored rectZoomed
	 * and rebuilds the current mode's drawables.
	 */
	private boolean reframe = false;
	/**
	 * Becomes true once firstPageAnimationStart has grown the first page to full size; until then
	 * onDraw keeps running that opening animation.
	 */
	private boolean animationLoaded = false;
	private boolean topLoadingFinshed = false;

	private Mode mode = Mode.Listing;

	/**
	 * Fingers currently down, found by pointer id. The last two lifted fingers are kept so
	 * handleLastPointerUp can compare their positions for a double tap, and so the swipe, inertia
	 * and tap decisions can read the last finger's movement.
	 */
	private Set<Pointer> pointers = new HashSet<Pointer>();
	private Pointer lastRemovedPointer = null;
	private Pointer lastLastRemovedPointer = null;
	/**
	 * zoomingLoading means a different zoom quality was asked for, and onDraw shows the progress
	 * loader meanwhile; reloadZoomedImage means that quality is on disk and should replace
	 * drawableZoomed at the next reloadZoomedImage() call.
	 */
	private boolean zoomingLoading = false;
	private boolean reloadZoomedImage = false;
	/**
	 * While true, every download callback reruns setPage instead of patching single sides; any
	 * page change clears it again.
	 */
	private boolean preload = false;
	private Paint paint_area = new Paint();
	private Paint paint_circle = new Paint();
	private Paint drawPaint = new Paint();
	private Paint boxesPaint = new Paint();
	/**
	 * Index into the selected image's list of qualities; 0 is the quality used in listing and the
	 * one each zoom starts from.
	 */
	private int indexQualityZoomed;

	/**
	 * Bounds of the left page as last drawn in listing, kept as the fallback answer of
	 * getImageRect.
	 */
	private Rect imageRect;

	public static final boolean DEVMODE = false;
	/**
	 * Gap in pixels between the two listing pages; with 0 they touch.
	 */
	public static final int SPACE = 0;
	private String validTo = "";

	/**
	 * Used both as the sleep in milliseconds between listing animation frames and as the extra
	 * pixels added to a point marker's touch area.
	 */
	public static final int DELTA = 20;
	/**
	 * Value taken from the brochure in start and handed back to the host with every download
	 * callback.
	 */
	private int showOnLoad = 0;
	/**
	 * Time of the previous last-finger lift; a new lift less than 600 ms later may count as a
	 * double tap.
	 */
	private long lastTapTime = 0;
	/**
	 * Half-height and half-width of the opening animation frame around the view centre; both start
	 * at 0 and grow in firstPageAnimationStart.
	 */
	int y = 0;
	int x;

	/**
	 * Field initializers such as paint_circle and handler have already run when the constructors
	 * call this, so they are ready here. imagesManager is still null on first construction, so the
	 * three loaders start without it; drawableTopLoading gets the manager later in onDraw.
	 */
	private void init() {
		gestureDetector = new GestureDetector(getContext(), new GestureListener());

		drawableLeftLoading = new LoadingDrawable(this, getContext(), imagesManager);
		drawableRightLoading = new LoadingDrawable(this, getContext(), imagesManager);
		drawableTopLoading = new LoadingDrawable(this, getContext(), imagesManager);


		// The overlay paint and the shared image loader are set up once per view, before any page
		// is shown.
		initOverlay();
		initLoader();
	}

	/**
	 * Sets the colour of the pulsing circle under point markers; the alpha set here only holds
	 * until drawOverlay applies the timer's alpha each frame.
	 */
	private void initOverlay() {
		paint_circle.setColor(0xFFC6C6C7);
		paint_circle.setAlpha(242);
	}

	/**
	 * Float to int conversions truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0; a rect
	 * built this way can be up to one pixel smaller on each side.
	 */
	public static Rect cast(RectF rectf) {
		return new Rect((int) rectf.left, (int) rectf.top, (int) rectf.right, (int) rectf.bottom);
	}

	public static RectF cast(Rect rect) {
		return new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}

	public static Point cast(PointF pointf) {
		return new Point((int) pointf.x, (int) pointf.y);
	}

	public static PointF cast(Point point) {
		return new PointF(point.x, point.y);
	}

	/**
	 * All three constructors end in init(), so every inflated or coded instance has its gesture
	 * detector, loaders and image loader.
	 */
	public ProspectView(Context context) {
		super(context);
		init();
	}

	public ProspectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProspectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Created while the view is constructed, so posted Runnables run on that thread; the animation
	 * loops and download callbacks use it for invalidate, toasts and host callbacks.
	 */
	private Handler handler = new Handler();
	private boolean cookiesSync = true;
	private ImageLoaderConfiguration config;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Makes onDraw show the overlay hint toast only once, on the first frame after the opening
	 * animation.
	 */
	boolean firstTime = true;

	/**
	 * Runs only while not started. The Client and its saved cookie come first, and with no
	 * connection a toast is shown and the method returns, leaving the view unstarted. pageArray is
	 * one-based, so 3 becomes page index 2. If the brochure has images, the bitmaps, overlay data
	 * and manager are set up and the manager starts downloading at that page; the first finished
	 * download then reaches setPage through onImageDownloaded. A brochure with no images, or any
	 * exception, shows an error toast that also finishes the host.
	 */
	public void start(Long prospectId, Integer pageArray, int screenWidth,
			int screenHeight, ContentDetail oldPosition, WebView overlay,
			Prospekt mProspect) {
		if (!started) {
			try {
				Log.e(T, "::start:Client constr:");
				// Cookie handling is in the Client's hands; a missing cookie file only prints a
				// trace and loading goes on.
				AppGlobalHolder appGlobalHolder = ((AppGlobalHolder) getContext().getApplicationContext());
				client = new Client(getContext().getApplicationContext());

				client.addCookie(client.loadCookie());
			} catch (NoInternetConnectionException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			imagesManager = new ImagesManager(activity);
			overlayWebView = overlay;
			this.prospectId = prospectId;
			// Turns the caller's one-based page number into the zero-based index that setPage and
			// the manager use.
			this.page = pageArray - 1;
			this.prospekt = mProspect;

			drawableTopLoading.start();

			{

				try {
					Log.e(T, "client.getProspekt");
					// Any exception in this block, including a null prospekt, ends in the catch
					// below and shows the no_internet error, which finishes the host.
					if (prospekt.getImages().size() == 0) {
						showToastError(getResources().getString(R.string.no_prospekts));
					} else {
						overlays_pages = prospekt.getOverlays_pages();
						plusBitmap = BitmapFactory.decodeResource(getContext().getResources(),
								R.drawable.plus_icon);
						glowBitmap = BitmapFactory.decodeResource(getContext().getResources(),
								R.drawable.glow);
						showOnLoad = prospekt.getShowOnLoad();
						setValidTo(prospekt.getValidTo());
						images = prospekt.getImages();
						imagesManager = new ImagesManager(activity);
						imagesManager.setImages(prospekt.getImages());
						// The listener is registered before start so that the downloads begun by
						// start report back to this view.
						imagesManager.setImagesManagerListener(this);
						imagesManager.start(page, false);
						started = true;
						// Stopping before starting restarts both side loaders from a clean state.
						drawableLeftLoading.stop();
						drawableRightLoading.stop();
						drawableLeftLoading.start();
						drawableRightLoading.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToastError(getResources().getString(R.string.no_internet));
				}
			}

			// The timer drives the point marker pulse and restarts itself on finish, so it runs
			// until onPause cancels it.
			timer.start();
		}
	}

	/**
	 * Hints at overlays only when the brochure has at least one page with overlay data.
	 */
	private void showOverlaysMessage() {
		if (overlays_pages != null && overlays_pages.size() > 0) {
			showToastMessage(getResources().getString(R.string.overlay_toast));
		}
	}

	/**
	 * Posting through handler lets callers on other threads show a toast.
	 */
	private void showToastMessage(final String string) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ProspectView.this.getContext(), string, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same as showToastMessage, but after the toast the host is told to finish, so every path that
	 * reports an error here also closes the screen.
	 */
	private void showToastError(final String string) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ProspectView.this.getContext(), string, Toast.LENGTH_SHORT).show();
				zoomerLister.finishActivity();
			}
		});
	}

	/**
	 * Only the top loader gets new bounds from the view frame here; the real relayout happens in
	 * onSizeChanged, which the size change also triggers.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(T, "onConfigurationChanged " + getHeight());

		if (drawableTopLoading != null) {
			drawableTopLoading.setBounds(

			new Rect(getLeft(), getTop(), getRight(), getBottom()));
			drawableTopLoading.invalidateSelf();
		}
		if (drawableLeft != null) {
			drawableLeft.invalidateSelf();
		}
		if (drawableRight != null) {
			drawableRight.invalidateSelf();
		}

	}

	/**
	 * Resends the current selection to the host and rebuilds the overlay list for it; nothing
	 * happens before setZoomerLister.
	 */
	public void refreshSelected() {
		if (zoomerLister != null) {
			zoomerLister.onChangeSelected(indexSelected);
			localChangeSelected(indexSelected);
		}
	}

	/**
	 * Returns the on-screen rect where the page image sits, the area overlays refer to. The left
	 * page fitted into rectLeft wins; otherwise the right page's bounds are used, recomputed from
	 * rectRight when it has not been drawn yet and its bounds are empty. With neither drawable the
	 * result is an empty rect.
	 */
	public Rect getOverlayDisplay() {

		Rect dimensions = new Rect();
		if (drawableLeft != null) {
			drawableLeft.invalidateSelf();
			RectF calcBound = calcBound(new RectF(0.0f, 0.0f, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight()),
					rectLeft);
			dimensions = cast(calcBound);
		} else if (drawableRight != null) {

			dimensions = drawableRight.getBounds();
			if (dimensions.width() <= 0 || dimensions.height() <= 0) {
				RectF calcBound = calcBound(new RectF(0.0f, 0.0f, drawableRight.getIntrinsicWidth(), drawableRight.getIntrinsicHeight()),
						rectRight);
				dimensions = cast(calcBound);
			}

		}

		return dimensions;

	}


	/**
	 * Counts 20 s in 20 ms ticks and restarts itself on finish, so ticks never stop on their own.
	 * Each tick turns the plus icon 1.5 degrees, wrapping to 0 at 359, and grows the circle radius
	 * by one pixel up to max_radius.
	 */
	CountDownTimer timer = new CountDownTimer(20000L, 20L) {
		@Override
		public void onTick(long millisUntilFinished) {


			angle += 1.5f;
			if (angle >= 359) {

				angle = 0;
			}
			ov_radius = ov_radius + 1;
			// Integer math fades the circle as it grows: with ov_radius 25 and max_radius 50,
			// 25*100/50 = 50, 50*242 = 12100, /100 = 121, so alpha = 121; at radius 50 alpha
			// reaches 0 and the radius restarts at 1.
			alpha = 242 - (ov_radius * 100 / max_radius * 242) / 100;
			if (ov_radius >= max_radius) {
				ov_radius = 1;
			}

		}

		@Override
		public void onFinish() {
			timer.start();
		}
	};

	int ov_radius = 1;
	int max_radius = 50;
	int alpha;
	float angle = 0;

	/**
	 * Opening animation that grows rectLeft around the view centre one frame at a time, so the
	 * first page appears to expand from the middle. drawOverlay calls invalidate on every frame,
	 * which keeps these frames coming until both half sizes reach the centre; then the host gets
	 * onImageShowed and animationLoaded ends the animation.
	 */
	private void firstPageAnimationStart(Canvas canvas) {

		Point point = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
		// Step sizes: under 30 it jumps by 10 plus its square (0, 10, 120), then 75 until 100
		// short of the centre, 20 until 20 short, then 10. With a centre of 540: 120, 195, 270,
		// 345, 420, 495, 515, 535, 545, so it stops a little past the centre.
		if (x < point.x) {
			if (x < 30) {
				x = x + 5 * 2 + x * x;
			} else {
				if (x < point.x - 100) {
					x += 150 / 2;
				} else {
					if (x < point.x - 20) {
						x += 40 / 2;
					} else {
						x += 20 / 2;
					}
				}
			}

		}
		if (y < point.y) {
			if (y < 30) {
				y = y + 5 * 2 + y * y;
			} else {
				if (y < point.y - 100) {
					y += 150 / 2;
				} else {
					if (y < point.y - 20) {
						y += 40 / 2;
					} else {
						y += 20 / 2;
					}
				}
			}

		}
		// Each frame first clears to black; while the frame is still more than 20 pixels short on
		// both axes the canvas is cleared to transparent as well.
		canvas.drawColor(Color.BLACK);
		if (x >= point.x && y >= point.y) {
			zoomerLister.onImageShowed();
			animationLoaded = true;
		} else {
			if (y < point.y - 20 && x < point.x - 20) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
		}

		// Writing rectLeft here is what onDraw then fits drawableLeft into, so the page is drawn
		// at the grown size on the same frame.
		rectLeft.top = point.y - y;
		rectLeft.bottom = point.y + y;
		rectLeft.left = point.x - x;
		rectLeft.right = point.x + x;
	}


	public Prospekt getProspekt() {
		return prospekt;
	}

	public void setProspekt(Prospekt prospekt) {
		this.prospekt = prospekt;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Changes only the selection and the overlay list; indexLeft, indexRight and the rects stay as
	 * they are.
	 */
	public void setIndex(int index) {
		indexSelected = index;
		zoomerLister.onChangeSelected(index);
		localChangeSelected(index);
	}

	/**
	 * Turning preload off also clears initialized, so the next download callback rebuilds the view
	 * through setPage.
	 */
	public void setPreload(boolean preload) {
		if (!preload) {
			this.preload = false;
			this.initialized = false;
		} else
			this.preload = true;
	}

	/**
	 * Returns the zero-based selected page, not the page field.
	 */
	public int getPage() {
		return indexSelected;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	/**
	 * Asks the manager to download from index with the flag set to true; this does nothing before
	 * start has created the manager.
	 */
	public void downloadPage(int index) {
		Log.e(T, "pre downloadPage " + index);
		if (imagesManager != null) {
			imagesManager.start(index, true);
		}
	}

	/**
	 * Turns a page index into shown pages. setIndexes picks the pair; if both first-quality files
	 * are on disk they are decoded, initialized is set, the listing rects are built, and
	 * selection, invalidate and onStart are posted to the UI thread. Otherwise the top loader is
	 * shown and the manager downloads from index, and the next onImageDownloaded comes back here.
	 * A non-empty previewUrl is shown in the loader meanwhile.
	 */
	public void setPage(int index, String previewUrl) {
		Log.e(T, "setDownloadedPage " + index);

		page = index;
		if (previewUrl != null && previewUrl.length() > 0)
			getGalleryCache(previewUrl);
		setIndexes(index);
		// The two-page path needs at least two images because indexRight is always indexLeft + 1.
		if (imagesManager.getImagesCount() >= 2) {
			String imageId0 = imagesManager.getImageId(indexLeft);
			String imageId0QualityId0 = imagesManager.getImageQualityId(imageId0, 0);

			String imageId1 = imagesManager.getImageId(indexRight);
			String imageId1QualityId0 = imagesManager.getImageQualityId(imageId1, 0);

			if (imagesManager.isLoaded(imageId0, imageId0QualityId0) && imagesManager.isLoaded(imageId1, imageId1QualityId0)) {
				Log.e(T, "set page image is Loaded " + index);
				Log.e(T, "-------------------");
				handler.post(new Runnable() {

					@Override
					public void run() {
						zoomerLister.onChangeSelected(indexSelected);
						localChangeSelected(indexSelected);
					}
				});
				// Before the first onSizeChanged there is no viewport yet, so one is built from
				// the current size, which is 0 by 0 before the first layout.
				if (rectViewPort == null) {
					rectViewPort = new RectF(0, 0, getWidth(), getHeight());
				}
				setDrawableLeft(imageId0, imageId0QualityId0);
				setDrawableRight(imageId1, imageId1QualityId0);

				// initListingRects writes into the rectLeft and rectRight created by onSizeChanged
				// and needs indexSelected to match indexLeft or indexRight, which setIndexes
				// guarantees.
				initialized = true;
				initListingRects();
				handler.post(new Runnable() {
					@Override
					public void run() {
						invalidate();
						zoomerLister.onStart();
					}
				});
			} else {
				Log.e(T, "setpage image is not loaded " + index);
				Log.e(T, "-------------------");
				// Shows the full-screen loader and restarts downloading around the wanted page;
				// nothing is marked initialized yet.
				drawableTopLoading.start();
				imagesManager.start(index, false);
			}
		} else {
			// A one-image brochure always shows image 0 whatever index was asked for, and
			// singleMode keeps the right side from ever being used; if the file is not on disk
			// yet, the next callback tries again.
			String imageId0 = imagesManager.getImageId(0);
			String imageId0QualityId0 = imagesManager.getImageQualityId(imageId0, 0);

			if (imagesManager.isLoaded(imageId0, imageId0QualityId0)) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						zoomerLister.onChangeSelected(indexSelected);
						localChangeSelected(indexSelected);
					}
				});
				setDrawableLeft(imageId0, imageId0QualityId0);
				initialized = true;
				singleMode = true;
				handler.post(new Runnable() {

					@Override
					public void run() {
						invalidate();
						zoomerLister.onStart();
					}
				});
			}
		}

	}

	/**
	 * Called for each finished file. Before the first page is shown, or while preloading, it
	 * reruns setPage. In listing it swaps in any side still showing its placeholder; in zooming it
	 * acts only when a quality change is pending. The host hears about every download either way.
	 */
	@Override
	public void onImageDownloaded(String id, String quality_id) {

		Log.e(T, "onImageDownloaded id:" + id);
		Log.e(T, "onImageDownloaded quality_id:" + quality_id);
		// Uses the page field, the index given to start, setPage or downloadPage, not the current
		// selection.
		if (!initialized || preload) {
			setPage(page, null);
		} else {
			// The decode happens in this call, while reloadImages and the redraw are posted so
			// they run on the UI thread.
			if (mode == Mode.Listing) {
				boolean need_update = false;
				// Identity with the placeholder means this side was not on disk when last loaded.
				if (drawableLeft == drawableLeftLoading) {
					String leftImageId = imagesManager.getImageId(indexLeft);
					String leftImageQuialityId = imagesManager.getImageQualityId(
							leftImageId, 0);
					setDrawableLeft(leftImageId, leftImageQuialityId);
					need_update = true;

				}
				if (drawableRight == drawableRightLoading) {
					String rightImageId = imagesManager.getImageId(indexRight);
					String rightImageQualityId = imagesManager
							.getImageQualityId(rightImageId, 0);
					setDrawableRight(rightImageId, rightImageQualityId);
					need_update = true;
				}
				if (need_update) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							reloadImages();
							invalidate();
						}
					});

				}
			} else if (mode == Mode.Zooming) {
				// The pending quality is judged again and, if now on disk, swapped in, both on the
				// UI thread.
				Log.e(T, "Initiate image quality changing");
				if (zoomingLoading) {
					Log.e(T, "Initiate image quality changing zoomingLoading");
					handler.post(new Runnable() {

						@Override
						public void run() {
							Log.e(T, "onImageD zoomingLoading");
							initiateChangeQuality();
							reloadZoomedImage();
						}
					});
				}

			} else {
				throw new RuntimeException();
			}
		}
		// Passes the page index, the downloaded image id and showOnLoad to the host.
		zoomerLister.onImageDownloaded(page, id, showOnLoad);
	}

	/**
	 * Decodes the first-quality file of a page sized to the viewport; rectViewPort must already
	 * exist. setDrawableRight does the same for the right side.
	 */
	private void setDrawableLeft(String imageId0, String imageId0QualityId0) {
		String imageLocalPath0 = imagesManager
				.getLocalPath(imageId0, imageId0QualityId0);
		Bitmap bitmapLeft = Utils.loadBitmap(imageLocalPath0, rectViewPort.width(),
				rectViewPort.height());
		drawableLeft = new BitmapDrawable(getResources(), bitmapLeft);
	}

	private void setDrawableRight(String imageId1, String imageId1QualityId1) {
		String imageLocalPath1 = imagesManager
				.getLocalPath(imageId1, imageId1QualityId1);
		Bitmap bitmapRight = Utils.loadBitmap(imageLocalPath1, rectViewPort.width(),
				rectViewPort.height());
		drawableRight = new BitmapDrawable(getResources(), bitmapRight);
	}

	/**
	 * The last page is placed on the right so no index past the end is used: with 5 images and
	 * index 4, left is 3, right 4 and selected 4. Any other index becomes the left page: index 2
	 * gives left 2, right 3, selected 2. With one image, index 0 gives left 0 and right 1, and
	 * singleMode keeps right unused.
	 */
	private void setIndexes(int index) {
		if (imagesManager.getImagesCount() > 1
				&& index == imagesManager.getImagesCount() - 1) {
			indexSelected = index;
			indexLeft = index - 1;
			indexRight = index;
		} else {
			indexSelected = index;
			indexLeft = index;
			indexRight = index + 1;

		}
	}

	/**
	 * Loads the preview through the shared ImageLoader into an ImageView that exists only as a
	 * display target; when done, the bitmap is shown in the top loader across the whole view.
	 * activity must be set first, since the ImageView is built from it.
	 */
	private void getGalleryCache(String url) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageView view = new ImageView(activity);
		view.setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), getHeight()));
		imageLoader.displayImage(url, view, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				drawableTopLoading.setPreview(loadedImage);
				drawableTopLoading.setPreviewRect(new Rect(0, 0, getWidth(),
						getHeight()));
			}
		});
	}

	/**
	 * Sets up the process-wide ImageLoader: five threads below normal priority, memory and disk
	 * caching, only one size of each image kept in memory, and the layer drawable as stub while
	 * loading.
	 */
	private void initLoader() {
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.showStubImage(R.drawable.layer).cacheInMemory()
				.cacheOnDisc().build();

		config = new ImageLoaderConfiguration.Builder(getContext())
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().defaultDisplayImageOptions(options)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

	}

	/**
	 * Only acts when started. Loaders and the manager stop, the last page is reported one-based on
	 * its own thread so the Client call stays off the caller's thread, and all three page bitmaps
	 * are recycled and dropped. started becomes false, so a later start runs its setup again.
	 */
	public void stop() {
		Log.w(T, "::stop:");


		if (started) {
			drawableLeftLoading.stop();
			drawableRightLoading.stop();
			drawableTopLoading.stop();
			imagesManager.stop();
			started = false;

			Thread thread = new Thread("Statistic thread - End view prospekt") {
				public void run() {
					try {
						Log.e(T,
								"page " + String.valueOf(page) + "index "
										+ indexSelected);
						client.statEndViewProspekt(prospectId,
								indexSelected + 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
			recicle(drawableLeft);
			recicle(drawableRight);
			recicle(drawableZoomed);
			drawableLeft = null;
			drawableRight = null;
			drawableZoomed = null;
			System.gc();

		}
	}

	/**
	 * Overlay data is keyed by one-based page number, so selection index 0 looks up page 1.
	 */
	private void localChangeSelected(int selected) {
		calcOverlayCoord(selected + 1);
	}

	/**
	 * Rebuilds the viewport and new listing rects for the new size. On a normal resize rectZoomed
	 * is reset to the viewport. After a restore (reframe) the saved rectZoomed stays, and once
	 * initialized the current mode is rebuilt: listing reloads both pages, zooming reloads the
	 * saved quality.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		rectViewPort = new RectF(0, 0, w, h);
		if (!reframe) {
			rectZoomed = new RectF(rectViewPort);
		}
		rectLeft = new RectF();
		rectRight = new RectF();

		// On the first layout all indexes are still 0, so indexSelected equals indexLeft and
		// initListingRects passes its check.
		initListingRects();

		if (initialized && reframe) {
			if (mode == Mode.Listing) {
				initListingMode();
			} else if (mode == Mode.Zooming) {
				String imageId = imagesManager.getImageId(indexSelected);
				String imageQualityIdZoomed = imagesManager.getImageQualityId(imageId,
						indexQualityZoomed);
				loadZoomedImage(imageId, imageQualityIdZoomed);
			}
			invalidate();
		}
	}

	/**
	 * Before initialization only the full-screen loader is drawn. Afterwards the first frames run
	 * the opening animation; later frames call onFinishLoaded and show the overlay hint once. Then
	 * the current mode is drawn, the quality loader if a zoom quality is pending, a statistics
	 * call when the selection changed, and the link loader while web_open is true.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized) {
			drawTopLoader(canvas);
			topLoadingFinshed = false;
		} else {
			topLoadingFinshed = true;
			if (!animationLoaded && topLoadingFinshed) {
				firstPageAnimationStart(canvas);
			} else {
				if (firstTime) {
					showOverlaysMessage();
					firstTime = false;
				}
				zoomerLister.onFinishLoaded();
			}
			drawPaint.setARGB(0xff, 0xff, 0xff, 0xff);
			// Each page keeps its aspect ratio and is centred in its frame by calcBound. Overlays
			// are drawn on the left page always, and on the right page only when its bounds lie
			// fully inside the view.
			if (mode == Mode.Listing) {
				RectF boundLeft = calcBound(
						new RectF(0.0f, 0.0f, drawableLeft.getIntrinsicWidth(), drawableLeft
								.getIntrinsicHeight()), rectLeft);
				drawableLeft.setBounds(cast(boundLeft));
				drawableLeft.draw(canvas);
				drawOverlay(canvas, drawableLeft.copyBounds());
				imageRect = drawableLeft.copyBounds();
				if (!singleMode) {
					RectF boundRight = calcBound(new RectF(0.0f, 0.0f, drawableRight
							.getIntrinsicWidth(), drawableRight.getIntrinsicHeight()), rectRight);
					drawableRight.setBounds(cast(boundRight));
					drawableRight.draw(canvas);
					if (rectViewPort.contains(cast(drawableRight.copyBounds())))
						drawOverlay(canvas, drawableRight.copyBounds());

				}
			} else if (mode == Mode.Zooming) {
				// After drawing the page, grey bars show the visible part of an enlarged page
				// along the bottom and right edges.
				try {
					RectF boundZoomed = calcBound(
							new RectF(0.0f, 0.0f, drawableZoomed.getIntrinsicWidth(),
									drawableZoomed.getIntrinsicHeight()), rectZoomed);
					drawableZoomed.setBounds(cast(boundZoomed));
					drawableZoomed.draw(canvas);

					boxesPaint.setColor(0xFF888888);
					boxesPaint.setAlpha(0xAA);
					// hk is the visible share of the page width, and the bar is drawn only when
					// under 90% is visible. With a 1000-pixel view, a page drawn 2500 wide and its
					// left edge at -750: hk is 0.4, the bar starts at 750*0.4 = 300 and is 400
					// wide, matching the 30% to 70% of the page on screen.
					float hk = rectViewPort.width() / boundZoomed.width();
					if (hk <= 0.9) {
						RectF hBox = new RectF();
						hBox.left = rectViewPort.left + (rectViewPort.left - boundZoomed.left)
								* hk;
						hBox.top = rectViewPort.bottom - 10;
						hBox.right = hBox.left + rectViewPort.width() * hk;
						hBox.bottom = rectViewPort.bottom;
						canvas.drawRect(hBox, boxesPaint);
					}
					// The same on the vertical axis, with the bar along the right edge.
					float vk = rectViewPort.height() / boundZoomed.height();
					if (vk <= 0.9) {
						RectF vBox = new RectF();
						vBox.left = rectViewPort.right - 10;
						vBox.top = rectViewPort.top + (rectViewPort.top - boundZoomed.top)
								* vk;
						vBox.right = rectViewPort.right;
						vBox.bottom = vBox.top + rectViewPort.height() * vk;
						canvas.drawRect(vBox, boxesPaint);
					}

				} catch (NullPointerException nullz) {
					// When drawableZoomed is still null this frame is dropped and init() runs
					// again, which also replaces the gesture detector and the three loaders.
					nullz.printStackTrace();
					init();
				}
			} else {
				throw new RuntimeException();
			}

			// While a different zoom quality is pending, the loader gets the manager, a progress
			// line and is drawn over the page.
			if (zoomingLoading) {
				drawableTopLoading.setimageManager(imagesManager);
				drawableTopLoading.setprogressLine(true);
				drawTopLoader(canvas);
			}

			// lastShowed starts at -1, so the first page shown is reported as the first view and
			// each later change as a further view, one-based and on separate threads so the Client
			// calls do not run in onDraw.
			if (lastShowed != indexSelected) {
				if (lastShowed == -1) {
					Thread thread = new Thread(
							"Statistic thread - First prospekt viewed") {

						@Override
						public void run() {
							try {
								client.statFirstProspektViewed(prospectId, indexSelected + 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				} else {
					Thread thread = new Thread(
							"Statistic thread - Prospekt viewed") {

						@Override
						public void run() {
							try {
								client.statProspektViewed(prospectId, indexSelected + 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}
				lastShowed = indexSelected;
			}

			// The link loader is drawn on top of everything while an overlay page is loading.
			if (web_open) {
				drawableTopLoading.draw(canvas);
			}

		}
	}

	private LoadingDrawable drawableTopLoading;

	/**
	 * Stretches the shared loader over the whole viewport before drawing it.
	 */
	private void drawTopLoader(Canvas canvas) {
		drawableTopLoading.setBounds(cast(new RectF(rectViewPort)));
		drawableTopLoading.draw(canvas);
	}

	public Long getProspectID() {
		return prospectId;
	}

	/**
	 * Result of the gesture detector for the current event; GestureListener returns true from
	 * onDoubleTap and onDoubleTapEvent, so it is true on the events of a double tap.
	 */
	boolean detectedDoubleTap;

	/**
	 * Touches are ignored until the first page is shown, and returning false then means the rest
	 * of that gesture is not delivered here. Later each finger is tracked by id: down adds a
	 * Pointer, up removes it and remembers it, move updates every tracked finger. Each branch ends
	 * in the matching onPointer handler and a redraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!initialized) {
			return false;
		} else {
			zoomerLister.onTouch();
		}

		// The gesture detector must see every event so single-tap confirmation and double-tap
		// detection work.
		detectedDoubleTap = gestureDetector.onTouchEvent(ev);

		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// For a second finger the upper action bits hold the index of the finger that went
			// down; for the first finger they are 0.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

			Pointer pointer = new Pointer();
			pointer.setId(ev.getPointerId(pointerIndex));
			pointer.setX(ev.getX(pointerIndex));
			pointer.setY(ev.getY(pointerIndex));
			// The start position is stored separately from the current one; the removed pointer's
			// fullDx is later read to measure the whole drag.
			pointer.setFirstX(pointer.getX());
			pointer.setFirstY(pointer.getY());
			pointers.add(pointer);
			onPointerAdded();
			invalidate();
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			// Same index extraction for the lifted finger; its id is then looked up in the set.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			// The lifted finger moves into lastRemovedPointer and the one before into
			// lastLastRemovedPointer, giving the double-tap check the last two lift positions.
			for (Iterator<Pointer> iter = pointers.iterator(); iter.hasNext();) {
				Pointer pointer = iter.next();
				if (pointer.getId() == pointerId) {
					lastLastRemovedPointer = lastRemovedPointer;
					lastRemovedPointer = pointer;
					iter.remove();
					break;
				}
			}
			onPointerRemoved(detectedDoubleTap);
			invalidate();

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Every finger in the event is updated, and move positions are truncated to whole
			// pixels.
			for (int i = 0; i < ev.getPointerCount(); ++i) {
				int pointerId = ev.getPointerId(i);
				for (Iterator<Pointer> iter = pointers.iterator(); iter.hasNext();) {
					Pointer pointer = iter.next();
					if (pointer.getId() == pointerId) {
						pointer.setX((int) ev.getX(i));
						pointer.setY((int) ev.getY(i));
						break;
					}
				}
			}
			onPointerChanged();
			invalidate();
			break;
		}
		}

		return true;

	}

	/**
	 * Fits an image of imageRect's size into windowRect, keeping the aspect ratio and centring it.
	 * An 800x1200 image in a 1080x1920 window: dw = 1.35 and dh = 1.6, so the width is filled and
	 * the height is 1.35*1200 = 1620; dy = (1920-1620)/2 = 150, giving (0, 150, 1080, 1770).
	 */
	private RectF calcBound(RectF imageRect, RectF windowRect) {

		RectF boundRect = new RectF();

		float iw = imageRect.width();
		float ih = imageRect.height();
		float ww = windowRect.width();
		float wh = windowRect.height();

		float dw = ww / iw;
		float dh = wh / ih;

		boundRect.left = windowRect.left;
		boundRect.top = windowRect.top;
		// The smaller of the two scale factors is used, so the image always fits entirely inside
		// the window.
		if (dw < dh) {
			boundRect.right = windowRect.right;
			boundRect.bottom = windowRect.top + dw * ih;
		} else {
			boundRect.right = windowRect.left + dh * iw;
			boundRect.bottom = windowRect.bottom;
		}

		// Centring keeps the fitted size and splits the leftover space evenly on both sides.
		float dx = (windowRect.width() - boundRect.width()) / 2;
		float dy = (windowRect.height() - boundRect.height()) / 2;
		boundRect = new RectF(windowRect.left + dx, windowRect.top + dy, windowRect.right - dx, windowRect.bottom - dy);
		boundRect.left = windowRect.left + dx;
		boundRect.top = windowRect.top + dy;
		boundRect.right = windowRect.right - dx;
		boundRect.bottom = windowRect.bottom - dy;

		return boundRect;
	}

	/**
	 * Switches to zooming on the selected page: both listing bitmaps are recycled and dropped, the
	 * zoom starts at quality 0 with rectZoomed equal to the viewport, so at absolute zoom 1, and
	 * the page is decoded before the host is told. Until listing is rebuilt, drawableLeft and
	 * drawableRight stay null.
	 */
	private void initZoomingMode() {
		mode = Mode.Zooming;
		drawableTopLoading.setprogressLine(true);
		recicle(drawableLeft);
		drawableLeft = null;
		System.gc();
		recicle(drawableRight);
		drawableRight = null;
		System.gc();

		indexQualityZoomed = 0;
		rectZoomed = new RectF(rectViewPort);
		String imageId = imagesManager.getImageId(indexSelected);
		String imageQualityIdZoomed = imagesManager.getImageQualityId(imageId, indexQualityZoomed);
		loadZoomedImage(imageId, imageQualityIdZoomed);

		zoomerLister.onZoomModeActivate();
	}

	/**
	 * Returns to listing: the progress line and pending quality flag are cleared, the rects are
	 * rebuilt around the selected page, then reloadImages frees the zoomed bitmap and reloads both
	 * pages. The rects must exist before the next onDraw uses them.
	 */
	private void initListingMode() {
		mode = Mode.Listing;
		drawableTopLoading.setprogressLine(false);

		zoomingLoading = false;

		initListingRects();

		reloadImages();

		zoomerLister.onListModeActivate();
	}

	/**
	 * The selected page fills the viewport and its neighbour sits one view width beside it, off
	 * screen. With a 1080-wide view and the left page selected: rectLeft 0..1080 and rectRight
	 * 1080..2160; with the right page selected: rectRight 0..1080 and rectLeft -1080..0.
	 */
	private void initListingRects() {
		// Only the selected side gets a new object; the other rect is changed in place, so it must
		// already exist.
		if (indexSelected == indexLeft) {
			rectLeft = new RectF(rectViewPort);
			rectLeft.bottom -= SPACE;
			rectRight.left = rectLeft.right + SPACE;
			rectRight.top = rectLeft.top;
			rectRight.right = rectRight.left + rectViewPort.width();
			rectRight.bottom = rectLeft.bottom;
		} else if (indexSelected == indexRight) {
			// Mirror of the branch above, with the left neighbour placed left of the view.
			rectRight = new RectF(rectViewPort);
			rectRight.bottom -= SPACE;
			rectLeft.right = rectRight.left - SPACE;
			rectLeft.top = rectRight.top;
			rectLeft.left = rectLeft.right - rectViewPort.width();
			rectLeft.bottom = rectRight.bottom;
		} else {
			Log.e(T, "indexSelected not equal indexLeft||indexRight");
			Log.e(T, "indexSelected " + indexSelected);
			Log.e(T, "indexLeft " + indexLeft);
			Log.e(T, "indexRight " + indexRight);
			throw new RuntimeException();
		}
	}

	/**
	 * Scales each edge's distance from center by scale, so the point under center stays fixed on
	 * screen. Rect (0,0,1000,1000), center (200,500), scale 2: k1 = 200 and k2 = 800, giving left
	 * -200, right 1800, top -500, bottom 1500.
	 */
	private RectF calcZoomedRect(PointF center, RectF rect, float scale) {

		float k1 = center.x - rect.left;
		float k2 = rect.right - center.x;
		float k3 = center.y - rect.top;
		float k4 = rect.bottom - center.y;

		RectF result = new RectF();
		result.left = center.x - k1 * scale;
		result.top = center.y - k3 * scale;
		result.right = center.x + k2 * scale;
		result.bottom = center.y + k4 * scale;

		return result;
	}

	/**
	 * Distance between the first two pointers the set yields; with three or more fingers, which
	 * two are used depends on HashSet order, and with fewer than two next() throws.
	 */
	private float calcDiagonal(Set<Pointer> pointers) {
		Iterator<Pointer> iter = pointers.iterator();
		Pointer p1 = iter.next();
		Pointer p2 = iter.next();
		return (float) Math.sqrt(Math.pow(p2.getX() - p1.getX(), 2) + Math.pow(p2.getY() - p1.getY(), 2));
	}

	/**
	 * Decodes the file of the given quality into a new drawableZoomed. The old bitmap is recycled
	 * only once a new drawable actually replaced it, so after a failed read the old one stays in
	 * use. The new bounds cover the whole view until onDraw fits them to rectZoomed.
	 */
	private void loadZoomedImage(String imageId, String imageQualityId) {
		Drawable drawableZoomedOld = drawableZoomed;
		String localPath = imagesManager.getLocalPath(imageId, imageQualityId);
		try {

			Bitmap bitmap = loadBitmap(localPath);

			long timeinput = System.currentTimeMillis();
			drawableZoomed = new BitmapDrawable(getResources(), bitmap);
			long timeoutput = System.currentTimeMillis();
			Log.i(T, "bmp to drawable " + (timeinput - timeoutput));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Recycling happens after the new drawable exists, so a drawable is never left pointing at
		// a freed bitmap.
		if (drawableZoomedOld != null && drawableZoomed != drawableZoomedOld) {
			Rect bounds = new Rect(0, 0, getWidth(), getHeight());
			drawableZoomed.setBounds(bounds);
			recicle(drawableZoomedOld);
			System.gc();
		}
	}

	/**
	 * Reads the whole file into memory and decodes it with inSampleSize. When decoding runs out of
	 * memory the sample size goes up by one and the file is read again, so sizes go 1, 2, 3 and so
	 * on. Only a successful decode or an IOException ends the loop.
	 */
	public Bitmap loadBitmap(String localPath) throws IOException {
		File file = new File(localPath);
		int sampleSize = 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The stream is closed in finally, so a failed read leaves no open file before the
		// exception propagates.
		while (true) {
			options.inSampleSize = sampleSize;
			try {
				FileInputStream zoomedImage = new FileInputStream(file);
				byte[] in_b;
				try {
					in_b = ProspectView.convertInputStreamToByteArray(zoomedImage);
				} finally {
					zoomedImage.close();
				}
				Bitmap bitmp = BitmapFactory.decodeByteArray(in_b, 0, in_b.length, options);
				return bitmp;

			} catch (OutOfMemoryError error) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
				// reach this retry.
				Log.e(T, "increase sampleSize by 1=" + ++sampleSize);
			}
		}
	}

	/**
	 * Copies the stream one byte at a time through a buffer until read() returns -1; an empty
	 * stream gives an empty array, and the caller stays in charge of closing the stream.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {

		BufferedInputStream bis = new BufferedInputStream(inputStream);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while (result != -1) {
			byte b = (byte) result;
			buf.write(b);
			result = bis.read();
		}

		return buf.toByteArray();

	}

	/**
	 * Picks the neighbouring quality level by comparing the page's last drawn size with that
	 * level's pixel size. A higher level is taken when it exists and the page is drawn wider or
	 * taller than half of it. A lower level is checked only when no higher one exists. If the file
	 * is on disk the index changes and a reload is flagged; otherwise the file is requested and
	 * zoomingLoading makes the next download callback try again.
	 */
	private void initiateChangeQuality() {
		if (drawableZoomed != null)
		{
			String imageId = imagesManager.getImageId(indexSelected);
			// Upgrade test: if the next level is 2000 pixels wide and the page was last drawn 1100
			// wide, 1100 > 2000*0.5, so that level is chosen.
			if (indexQualityZoomed + 1 <= imagesManager.getImagesQuialityCount(imageId) - 1) {
				String imageQualityId = imagesManager.getImageQualityId(imageId, indexQualityZoomed + 1);
				int width = imagesManager.getImageQualityWidth(imageId, imageQualityId);
				int height = imagesManager.getImageQualityHeight(imageId, imageQualityId);
				// The bounds come from the last onDraw, so the test uses the size on screen, not
				// the newest rectZoomed.
				if (drawableZoomed.getBounds().width() > width * 0.5 || drawableZoomed.getBounds().height() > height * 0.5) {
					if (imagesManager.isLoaded(imageId, imageQualityId)) {
						reloadZoomedImage = true;
						indexQualityZoomed++;
						zoomingLoading = true;
						imagesManager.loadNearest(imageId, imageQualityId);
					} else {
						imagesManager.load(imageId, imageQualityId);
						zoomingLoading = true;
					}
				}
			} else if (indexQualityZoomed - 1 >= 0) {
				// Downgrade test at the top level: with the previous level 1200 wide and the page
				// drawn 1000 wide, 1000 < 1200, so it steps down.
				String imageQualityId = imagesManager.getImageQualityId(imageId, indexQualityZoomed - 1);
				int width = imagesManager.getImageQualityWidth(imageId, imageQualityId);
				int height = imagesManager.getImageQualityHeight(imageId, imageQualityId);
				// indexQualityZoomed changes here, but drawableZoomed is only replaced later, when
				// reloadZoomedImage() sees the flag.
				if (drawableZoomed.getBounds().width() < width || drawableZoomed.getBounds().height() < height) {
					if (imagesManager.isLoaded(imageId, imageQualityId)) {
						reloadZoomedImage = true;
						indexQualityZoomed--;
						zoomingLoading = true;
					} else {
						imagesManager.load(imageId, imageQualityId);
						zoomingLoading = true;
					}
				}
			}
		}
	}

	/**
	 * Frees the pixel memory of a BitmapDrawable's bitmap; anything else, including null, is
	 * ignored. Callers drop their field right after, because a recycled bitmap must not be drawn
	 * again.
	 */
	private void recicle(Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}


	/**
	 * A new finger stops every running animation so the finger takes over, and a second finger
	 * starts a pinch.
	 */
	private void onPointerAdded() {
		stopAllAnimations();
		if (pointers.size() >= 2) {
			beginZooming();
		}
	}

	/**
	 * Records the pinch start. In listing the start frame is the viewport, so a pinch measures
	 * from absolute zoom 1; in zooming it is the current rectZoomed, so the new pinch continues
	 * from the present zoom.
	 */
	private void beginZooming() {
		Iterator<Pointer> iter = pointers.iterator();
		Pointer p1 = iter.next();
		Pointer p2 = iter.next();

		zoomingCenter = new PointF();
		zoomingCenter.x = (p1.getX() + p2.getX()) / 2f;
		zoomingCenter.y = (p1.getY() + p2.getY()) / 2f;

		// A third finger runs this again, restarting the pinch from the two pointers the set
		// yields first.
		switch (mode) {
		case Listing:
			zoomingStartRect = new RectF(rectViewPort);
			break;
		case Zooming:
			zoomingStartRect = new RectF(rectZoomed);
			break;
		}

		zoomingStartDiagonal = calcDiagonal(pointers);
	}

	/**
	 * With two or more fingers the mode change thresholds are checked first. Then a single finger
	 * in listing scrolls the pages, while in zooming every move either pinches or pans.
	 */
	private void onPointerChanged() {
		if (pointers.size() >= 2) {
			handleMultiTouch();
		}
		switch (mode) {
		case Listing:
			if (pointers.size() == 1) {
				handleScrolling();
			}
			break;
		case Zooming:
			handleMultiTouchZooming();
			break;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Mode change by pinch. In listing, spreading past 5% enters zooming if the selected page's
	 * first quality is on disk, and pinching below half finishes the activity with a scale-out
	 * transition. In zooming, a page within 5% of fitting the width marks that lifting the fingers
	 * should return to listing.
	 */
	private void handleMultiTouch() {
		switch (mode) {
		case Listing:
			// With a start distance of 200 pixels, zooming begins above 210 and the screen closes
			// below 100.
			float zoom = calcDiagonal(pointers) / zoomingStartDiagonal;
			if (zoom > 1.05) {

				String selectedImageId = imagesManager.getImageId(indexSelected);
				String selectedFirstQualityId = imagesManager.getImageQualityId(selectedImageId, 0);
				if (imagesManager.isLoaded(selectedImageId, selectedFirstQualityId)) {
					initZoomingMode();
				}
			} else if (zoom < 0.5f) {
				// finish is called before overridePendingTransition so the closing animation is
				// the one used for this finish.
				activity.finish();
				activity.overridePendingTransition(0, R.anim.scale_out);
			}
			break;
		case Zooming:
			// Only flags the change here; handleZooming acts on it once every finger is up.
			float currentAbsoluteZoom = rectZoomed.width() / rectViewPort.width();
			if (currentAbsoluteZoom <= 1.05) {
				changingModeToListing = true;
			}
			break;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Drags the listing pair. The delta comes from the single finger. When a left drag would pull
	 * the right page's right edge inside the view, the pair moves one page on if a later page
	 * exists; on the last page a drag over 15 pixels tells the host. The mirror rule applies to
	 * the left page and earlier pages. Then both pages move by dx, and drags over 10 pixels hide
	 * paging.
	 */
	private void handleScrolling() {
		if (!singleMode) {
			Pointer pointer = pointers.iterator().next();
			float dx = pointer.dx();
			zoomerLister.onTouchMove(dx);
			// The test adds dx before comparing, so the pair moves on before any gap appears at
			// the right.
			if (dx < 0 && rectRight.right + dx < rectViewPort.right) {
				if (imagesManager.getImagesCount() > indexRight + 1) {
					scrollRight();
				} else {
					if (Math.abs(dx) > 15)
						zoomerLister.onLastPage();
				}
			} else if (dx > 0 && rectLeft.left + dx > rectViewPort.left) {
				// No shift is made past the first page.
				if (indexLeft > 0) {
					scrollLeft();
				}
			}
			// The shift happens before the move, so the rects moved here are the new pair's.
			calculateRects(dx);
			if (Math.abs(dx) > 10)
				zoomerLister.hidePagin();
		} else {
			// In single-page mode there is nothing to scroll, and any left drag over one pixel
			// counts as trying to go past the last page.
			Pointer pointer = pointers.iterator().next();
			float dx = pointer.dx();
			if (dx < -1)
				zoomerLister.onLastPage();
		}
	}

	/**
	 * Moves the pair one page forward: the old right frame becomes the left one, the right frame
	 * moves one view width further, and both indexes go up by one. indexSelected is left alone;
	 * handleListing decides the selection when the finger lifts. Downloads are then ordered around
	 * the selection and both pages reloaded.
	 */
	private void scrollRight() {
		rectLeft = new RectF(rectRight);
		rectRight.left += rectViewPort.width() + SPACE;
		rectRight.right += rectViewPort.width() + SPACE;
		indexLeft++;
		indexRight++;
		preload = false;

		// loadNearest is given the selected page's first quality so downloads near it come first.
		String imageId = imagesManager.getImageId(indexSelected);
		String imageQualityId = imagesManager.getImageQualityId(imageId, 0);
		imagesManager.loadNearest(imageId, imageQualityId);

		reloadImages();
	}

	/**
	 * Mirror of scrollRight: the old left frame becomes the right one and both indexes go down by
	 * one.
	 */
	private void scrollLeft() {
		rectRight = new RectF(rectLeft);
		rectLeft.left -= rectViewPort.width() + SPACE;
		rectLeft.right -= rectViewPort.width() + SPACE;
		indexLeft--;
		indexRight--;
		preload = false;

		String imageId = imagesManager.getImageId(indexSelected);
		String imageQualityId = imagesManager.getImageQualityId(imageId, 0);
		imagesManager.loadNearest(imageId, imageQualityId);

		reloadImages();
	}

	/**
	 * Moves both drawables' bounds and both frames by dx so the drag shows on the next frame;
	 * onDraw recalculates the bounds from the frames anyway. Both drawables must be non-null,
	 * which holds in listing after reloadImages.
	 */
	private void calculateRects(float dx) {
		RectF leftRect = cast(drawableLeft.getBounds());
		RectF rightRect = cast(drawableRight.getBounds());
		drawableLeft.setBounds(cast(new RectF(leftRect.left + dx, leftRect.top,
				leftRect.right + dx, leftRect.bottom)));
		drawableRight.setBounds(cast(new RectF(rightRect.left + dx,
				rightRect.top, rightRect.right + dx, rightRect.bottom)));
		rectLeft.left += dx;
		rectLeft.right += dx;
		rectRight.left += dx;
		rectRight.right += dx;
	}

	/**
	 * Two fingers scale from the pinch start frame; one finger pans rectZoomed by its delta on
	 * both axes.
	 */
	private void handleMultiTouchZooming() {
		if (pointers.size() >= 2) {
			float zoom = calcDiagonal(pointers) / zoomingStartDiagonal;
			zoom(zoom);
			zoomerLister.hidePagin();
		} else {
			// Pan moves the frame freely; keeping the page inside the view is left to the return
			// animation on lift.
			Pointer pointer = pointers.iterator().next();
			float dx = pointer.dx();
			float dy = pointer.dy();
			rectZoomed.left += dx;
			rectZoomed.top += dy;
			rectZoomed.right += dx;
			rectZoomed.bottom += dy;
			zoomerLister.hidePagin();
		}
	}

	/**
	 * Scales the pinch start frame by the pinch factor, then clamps the absolute zoom between 1
	 * and 25 times the view width. Returns true only when the requested frame was used unclamped.
	 * Quality is judged again after every step.
	 */
	private boolean zoom(float zoom) {
		float maximumAbsoluteZoom = 25;
		float minimumAbsoluteZoom = 1;

		float currentAbsoluteZoom = rectZoomed.width() / rectViewPort.width();
		RectF newRect = calcZoomedRect(zoomingCenter, zoomingStartRect, zoom);
		// Clamp frames are built from the current rectZoomed: with a 1000-pixel view and
		// rectZoomed 2000 wide (zoom 2), the max scale is 12.5, or 25000 wide, and the min scale
		// is 0.5, or 1000 wide.
		RectF maxRect = calcZoomedRect(zoomingCenter, rectZoomed, maximumAbsoluteZoom / currentAbsoluteZoom);
		RectF minRect = calcZoomedRect(zoomingCenter, rectZoomed, minimumAbsoluteZoom / currentAbsoluteZoom);

		// The minimum of 1 means a zoom-out can never make the page narrower than the view, which
		// the zoom-out animation relies on to stop.
		boolean isZoomedMax = false;
		if (newRect.width() > maxRect.width()) {
			rectZoomed = maxRect;
		} else if (newRect.width() < minRect.width()) {
			rectZoomed = minRect;
		} else {
			isZoomedMax = true;
			rectZoomed = newRect;
		}
		Log.e(T, "zoom by " + zoom);
		// Each zoom step may flag a different quality, which is swapped in when the fingers lift.
		initiateChangeQuality();
		return isZoomedMax;
	}

	/**
	 * Frees the zoomed bitmap, then rebuilds each listing side from its first quality, or its
	 * placeholder when the file is not on disk yet. The right side is skipped in single-page mode.
	 */
	private void reloadImages() {
		recicle(drawableZoomed);
		drawableZoomed = null;

		System.gc();
		Log.e(T, "<BUG> indexLeft " + indexLeft);
		Log.e(T, "");
		String imageId0 = imagesManager.getImageId(indexLeft);
		String imageId0QualityId0 = imagesManager.getImageQualityId(imageId0, 0);
		if (imagesManager.isLoaded(imageId0, imageId0QualityId0)) {
			setDrawableLeft(imageId0, imageId0QualityId0);
		} else {
			drawableLeft = drawableLeftLoading;
		}
		// singleMode keeps indexRight, which may point past the only image, from being looked up.
		if (!singleMode) {
			String imageId1 = imagesManager.getImageId(indexRight);
			String imageId1QualityId0 = imagesManager.getImageQualityId(imageId1, 0);
			if (imagesManager.isLoaded(imageId1, imageId1QualityId0)) {
				setDrawableRight(imageId1, imageId1QualityId0);
			} else {
				drawableRight = drawableRightLoading;
			}
		}
	}

	/**
	 * Tap logic runs only when the last finger lifts, but the mode handler runs on every lift, so
	 * lifting one of two fingers in listing also settles the pages.
	 */
	private void onPointerRemoved(boolean detectedDoubleTap) {
		boolean double_tap = false;
		// double_tap stays false while other fingers remain down.
		if (pointers.size() == 0) {
			double_tap = handleLastPointerUp(detectedDoubleTap);
		}
		switch (mode) {
		case Listing:
			handleListing();
			break;
		case Zooming:
			handleZooming(double_tap);
			break;
		}
	}

	private boolean changingModeToListing = false;
	private boolean listingAnimationRight = true;
	private int lastShowed = -1;

	/**
	 * When the last finger lifts, a pinch that reached fit-width animates the page back and
	 * switches to listing; otherwise a pending quality is swapped in, except after a double tap,
	 * which starts its own animation. With one finger left the pinch start data is cleared, so the
	 * next second finger begins a new pinch.
	 */
	private void handleZooming(boolean double_tap) {
		if (pointers.size() == 0) {
			if (changingModeToListing) {
				changingModeToListing = false;
				returningAnimation.startForChangeMode();
			} else {
				if (!double_tap) {
					reloadZoomedImage();
				}
			}
		}

		// The remaining finger pans from here on, and beginZooming fills these again if another
		// finger comes down.
		if (pointers.size() == 1) {
			zoomingCenter = null;
			zoomingStartDiagonal = 0;
			zoomingStartRect = null;
		}
	}

	/**
	 * Settles the listing pair when a finger lifts. A page dragged past its home edge springs
	 * back. Otherwise the drag direction and distance decide between changing pages and snapping
	 * back.
	 */
	public void handleListing() {

		// The left page's right edge past the view's right side means it was dragged right too
		// far; aligning the left page (animation direction false) brings it back.
		if (rectLeft.right > rectViewPort.right) {
			listingAnimationRight = false;
			listingAnimation.start();
		} else if (rectRight.left < rectViewPort.left) {
			listingAnimationRight = true;
			listingAnimation.start();

		} else {

			// A left drag counts once the right page is uncovered by more than an eighth of the
			// width: in a 1080-pixel view the threshold is 135, so rectLeft.right at 900 leaves
			// 180 and the next page is chosen.
			if (lastRemovedPointer.fullDx() < 0) {
				if ((rectViewPort.right - rectLeft.right) > rectViewPort.width() / 8) {
					moveToNextImage();
				} else {
					listingAnimationRight = false;
					listingAnimation.start();
				}
			} else {
				if ((rectRight.left - rectViewPort.left) > rectViewPort.width() / 8) {
					moveToPreviousImage();
				} else {
					listingAnimationRight = true;
					listingAnimation.start();
				}
			}
		}

	}

	/**
	 * Selects the right page and animates it into place; moveToPreviousImage does the same with
	 * the left page.
	 */
	private void moveToNextImage() {
		Log.e(T, "::moveToNextImage:");
		indexSelected = indexRight;
		listingAnimationRight = true;
		changeImageToNearest();
	}

	private void moveToPreviousImage() {
		Log.e(T, "::moveToPreviousImage:");
		indexSelected = indexLeft;
		listingAnimationRight = false;
		changeImageToNearest();
	}

	/**
	 * Starts the settling animation, clears preload, tells the host and the overlays about the new
	 * page, and asks the manager to order downloads around it.
	 */
	private void changeImageToNearest() {
		listingAnimation.start();
		preload = false;
		zoomerLister.onChangeSelected(indexSelected);
		localChangeSelected(indexSelected);
		String imageId = imagesManager.getImageId(indexSelected);
		String imageQualityId = imagesManager.getImageQualityId(imageId, 0);
		Log.e(T, "::changeImageToNearest:imageId: " + imageId);
		imagesManager.loadNearest(imageId, imageQualityId);
	}

	/**
	 * Judges the final lift. A double tap needs the last two lifts under 600 ms apart and under
	 * 100 pixels apart, and the gesture detector must agree, so a two-finger pinch ending fast
	 * does not count. Otherwise zooming starts inertia or a return, and listing toggles paging for
	 * a lift that moved less than 3 pixels in total. The returned flag is this method's own timing
	 * test.
	 */
	private boolean handleLastPointerUp(boolean detectedDoubleTap) {

		boolean double_tap = false;
		long tapTimeStamp = System.currentTimeMillis();
		boolean youDoubleTapped = false;
		// The very first lift has no earlier lift to compare with, so it never counts as a double
		// tap.
		if (lastLastRemovedPointer != null) {

			double pointersSquereDiagonal = Math.sqrt(Math.pow(lastRemovedPointer.getX() - lastLastRemovedPointer.getX(), 2)
					+ Math.pow(lastRemovedPointer.getY() - lastLastRemovedPointer.getY(), 2));

			// 400 * 1.5 gives a window of 600 ms; the distance is between the last two lift
			// points.
			if (tapTimeStamp - lastTapTime < 400 * 1.5 && pointersSquereDiagonal < 100) {
				youDoubleTapped = true;
			} else {
				youDoubleTapped = false;
			}

		}
		lastTapTime = tapTimeStamp;
		double_tap = youDoubleTapped;

		if (youDoubleTapped && detectedDoubleTap) {
			animateOnDoubleTap();
		}

		else if (mode == Mode.Zooming) {
			// A lift in zooming without a double tap lets the page glide on or spring back.
			processInertAnimation();
		} else if (mode == Mode.Listing) {
			// Paging is toggled only by a tap, meaning a drag of under 3 pixels overall.
			if (Math.abs(lastRemovedPointer.fullDx()) < 3) {
				zoomerLister.togglPaging();
			}
		}

		return double_tap;
	}

	/**
	 * A double tap zooms in around the tap point in listing and zooms out around it in zooming;
	 * paging is hidden either way.
	 */
	private void animateOnDoubleTap() {
		PointF point = new PointF(lastRemovedPointer.getX(), lastRemovedPointer.getY());
		if (mode == Mode.Zooming) {
			zoomingAnimation.startZoomingAnimationOut(point);
		} else if (mode == Mode.Listing) {
			Log.e(T, "onPorinterRemoved In " + point.x + "; " + point.y);
			zoomingAnimation.startZoomingAnimationIn(point);
		}
		zoomerLister.hidePagin();
	}

	/**
	 * Nothing moves while a return to listing is pending. The catch covers a null drawableZoomed,
	 * which isInZoomedBounds dereferences.
	 */
	private void processInertAnimation() {
		if (!changingModeToListing) {
			try {

				if (isInZoomedBounds()) {
					inertMovingAnimation.start();
				} else {
					returningAnimation.start();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Glide only when the last movement was strong enough and the drawn page covers the view on
	 * all four sides. The movement is measured in view fractions: dx of 80 in a 1080-wide view is
	 * about 0.074, over the 0.05 threshold.
	 */
	private boolean isInZoomedBounds() {
		final float DELTA_VALUE = 0.05f;
		float dxInPercents = lastRemovedPointer.dx() / rectViewPort.width();
		float dyInPercents = lastRemovedPointer.dy() / rectViewPort.height();

		double pointerInertMomentInPercents = Math.sqrt(Math.pow(dxInPercents, 2) + Math.pow(dyInPercents, 2));
		boolean result = true;

		RectF rectZoomedBounds = calcBound(new RectF(0.0f, 0.0f, drawableZoomed.getIntrinsicWidth(),
				drawableZoomed.getIntrinsicHeight()), rectZoomed);
		// A page that does not cover the view on some side springs back with the returning
		// animation instead of gliding.
		result = pointerInertMomentInPercents > DELTA_VALUE && rectZoomedBounds.left < rectViewPort.left
				&& rectZoomedBounds.top < rectViewPort.top && rectZoomedBounds.right > rectViewPort.right
				&& rectZoomedBounds.bottom > rectViewPort.bottom;

		return result;
	}

	/**
	 * Acts only when a quality change was flagged: loads that quality and clears both flags, which
	 * also removes the progress loader from onDraw.
	 */
	private void reloadZoomedImage() {
		if (reloadZoomedImage) {
			String imageId = imagesManager.getImageId(indexSelected);
			String imageQualityId = imagesManager.getImageQualityId(imageId, indexQualityZoomed);
			loadZoomedImage(imageId, imageQualityId);
			reloadZoomedImage = false;
			zoomingLoading = false;
		}
	}

	/**
	 * Saves indexes, mode, zoom frame and manager state, but no bitmaps; those are rebuilt after a
	 * restore by onSizeChanged because reframe is set.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
		bundle.putBoolean(STATE_INITIALIZED, initialized);
		bundle.putBoolean(STATE_SINGLE_MODE, singleMode);
		bundle.putInt(STATE_ZOOMED_QUALITY, indexQualityZoomed);
		bundle.putInt(STATE_SELECTED, indexSelected);
		bundle.putInt(STATE_SELECTED_LEFT, indexLeft);
		bundle.putInt(STATE_SELECTED_RIGHT, indexRight);
		bundle.putString(STATE_MODE, mode.toString());
		// RectF is Parcelable, so the zoom frame can go into the bundle directly.
		bundle.putParcelable(STATE_ZOOMING_RECT, rectZoomed);
		if (imagesManager != null) {
			bundle.putBundle(STATE_IMAGES_MANAGER, imagesManager.onSaveInstanceState());
		}
		return bundle;
	}

	/**
	 * Restores the saved state and sets reframe so the next onSizeChanged rebuilds the drawables.
	 * zoomerLister must already be set, since an initialized state calls processStart. Without an
	 * ImagesManager the host activity is finished, which needs the context to be an Activity.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			initialized = bundle.getBoolean(STATE_INITIALIZED);
			if (initialized) {
				zoomerLister.processStart();
			}
			singleMode = bundle.getBoolean(STATE_SINGLE_MODE);
			indexQualityZoomed = bundle.getInt(STATE_ZOOMED_QUALITY, 0);
			indexSelected = bundle.getInt(STATE_SELECTED, 0);
			indexLeft = bundle.getInt(STATE_SELECTED_LEFT, 0);
			indexRight = bundle.getInt(STATE_SELECTED_RIGHT, 0);
			// Uses the name written by mode.toString(), which for an enum without overrides is the
			// constant name valueOf expects.
			mode = Mode.valueOf(bundle.getString(STATE_MODE));
			rectZoomed = (RectF) bundle.getParcelable(STATE_ZOOMING_RECT);
			// The size change after a restore now keeps rectZoomed and reloads the current mode.
			reframe = true;

			// The manager only exists after start, so a restore before start closes the screen.
			if (imagesManager != null) {
				imagesManager.onRestoreInstanceState(bundle.getBundle(STATE_IMAGES_MANAGER));
			} else {
				((Activity) getContext()).finish();
			}

			super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public void setZoomerLister(ZoomerController zoomerLister) {
		this.zoomerLister = zoomerLister;
	}

	public int totalImagesCount() {
		return imagesManager.getImagesCount();
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Returns true when it handled back. A visible overlay page goes back in its history or hides;
	 * otherwise a loading link is cancelled; otherwise the animations stop, a zoom-out starts, and
	 * zooming switches straight to listing. In listing false is returned so the host handles back.
	 */
	public boolean back() {

		// The overlay web view is handled first, so back closes an open link before it touches the
		// pages.
		if (overlayWebView != null && overlayWebView.isShown()) {
			if (overlayWebView.canGoBack()) {
				overlayWebView.goBack();
			} else {
				overlayWebView.setVisibility(View.GONE);
				web_open = false;
			}
			return true;
		} else {

			if (web_open) {

				web_open = false;
				drawableTopLoading.stop();
				return true;
			} else {
				// The zoom-out is started even in listing, around (0, 0).
				listingAnimation.stop();
				inertMovingAnimation.stop();
				zoomingAnimation.startZoomingAnimationOut(new PointF(0, 0));
				zoomerLister.hidePagin();
				returningAnimation.stop();
				if (mode == Mode.Zooming) {
					initListingMode();
					invalidate();
					return true;
				}
			}
			return false;
		}
	}

	public void setParentActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Stops everything that animates or loads: the animation loops, all three loaders, the marker
	 * timer and any overlay page load.
	 */
	public void onPause() {
		stopAllAnimations();
		drawableLeftLoading.stop();
		drawableRightLoading.stop();
		drawableTopLoading.stop();
		timer.cancel();
		if (overlayWebView != null)
			overlayWebView.stopLoading();
	}

	/**
	 * Restarts only the loaders; the marker timer is restarted separately by resumeTimers.
	 */
	public void onResume() {
		drawableLeftLoading.start();
		drawableRightLoading.start();
		drawableTopLoading.start();
	}

	/**
	 * Cancelling first means the timer runs once and is not started twice.
	 */
	public void resumeTimers() {
		if (timer != null) {
			timer.cancel();
			timer.start();
		}

	}


	/**
	 * Called whenever a finger comes down, so no loop keeps moving the frames under the finger.
	 */
	private void stopAllAnimations() {
		listingAnimation.stop();
		inertMovingAnimation.stop();
		zoomingAnimation.stop();
		returningAnimation.stop();
	}

	/**
	 * Settles the listing pair: each 20 ms frame moves both pages a quarter of the way that lines
	 * the target page up with the view. When a quarter truncates to 0, so less than 4 pixels
	 * remain, the full rest is applied and the loop ends. From 400 pixels away the steps are 100,
	 * 75, 56.25 and so on.
	 */
	private Animation listingAnimation = new Animation() {
		public void run() {
			while (isStarted()) {
				float dx = 0.0f;
				if (listingAnimationRight) {
					// Direction true aligns the right page's left edge with the view; false aligns
					// the left page's right edge.
					dx = rectViewPort.left - rectRight.left;
				} else {
					dx = rectViewPort.right - rectLeft.right;
				}
				// The int cast is what ends the easing: abs((int)(dx * 0.25)) is 0 for any dx
				// under 4.
				boolean can_flip = Math.abs((int) (dx * 0.25)) > 0;
				if (can_flip) {
					dx = (float) (dx * 0.25);
				}
				rectLeft.left += dx;
				rectLeft.right += dx;
				rectRight.left += dx;
				rectRight.right += dx;
				// The host hears the left edge of whichever page is on screen, on the UI thread,
				// so it can move its own indicators.
				handler.post(new Runnable() {
					public void run() {

						if (listingAnimationRight) {
							if ((rectLeft.left) <= rectViewPort.right && (rectLeft.right) > 0) {

								zoomerLister.onAnimationMove(rectLeft.left);
							}
							if ((rectRight.left) < rectViewPort.right
									&& (rectRight.left) >= rectViewPort.left) {

								zoomerLister.onAnimationMove(rectRight.left);
							}
						} else {
							if ((rectLeft.left) <= rectViewPort.right
									&& (rectLeft.right) >= 0) {

								zoomerLister.onAnimationMove(rectLeft.left);
							} else if ((rectRight.left) < rectViewPort.right
									&& (rectRight.left) > rectViewPort.left) {

								zoomerLister.onAnimationMove(rectRight.left);
							}
						}
					}
				});
				try {
					Thread.sleep(DELTA);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						invalidate();
					}
				});
				// The last step already moved the exact remainder, so the loop stops after drawing
				// it.
				if (!can_flip)
					break;
			}
		}
	};

	/**
	 * Lets the page glide after a zoomed pan, starting from the last finger's movement and
	 * shrinking it by 10% every 50 ms. Each step is clamped so the drawn image does not uncover
	 * the view; the loop ends when both components truncate to 0, below about 1.1 pixels.
	 */
	private Animation inertMovingAnimation = new Animation() {

		@Override
		public void run() {
			float dx = lastRemovedPointer.dx();
			float dy = lastRemovedPointer.dy();
			while (isStarted()) {
				boolean can_flip_x = false;
				boolean can_flip_y = false;

				// Starting from 30 pixels the steps are 27, 24.3 and so on; the clamped value is
				// what the next frame shrinks.
				can_flip_x = Math.abs((int) (dx * 0.9)) > 0;
				if (can_flip_x) {
					dx = (float) (dx * 0.9);
				}
				can_flip_y = Math.abs((int) (dy * 0.9)) > 0;
				if (can_flip_y) {
					dy = (float) (dy * 0.9);
				}

				RectF boundZoomed = calcBound(
						new RectF(0.0f, 0.0f, drawableZoomed.getIntrinsicWidth(),
								drawableZoomed.getIntrinsicHeight()), rectZoomed);

				// The padding is the empty margin calcBound leaves between rectZoomed and the
				// fitted image, so the clamps use the real image edges.
				float padding_y = (rectZoomed.height() - boundZoomed.height()) / 2.0f;
				float padding_x = (rectZoomed.width() - boundZoomed.width()) / 2.0f;

				// When the image is wider than the view, its edges must stay outside the view;
				// when narrower, it must stay inside it.
				if (rectViewPort.width() < boundZoomed.width()) {
					if ((rectZoomed.left + dx) >= rectViewPort.left - padding_x) {
						dx = rectViewPort.left - rectZoomed.left - padding_x;
					} else {
						if ((rectZoomed.right + dx) <= rectViewPort.right + padding_x) {
							dx = rectViewPort.right - rectZoomed.right + padding_x;
						}
					}
				} else {
					// Same limits for an image narrower than the view, kept between the view's
					// left and right edges.
					if ((rectZoomed.left + dx) <= rectViewPort.left - padding_x) {
						dx = rectViewPort.left - rectZoomed.left - padding_x;
					} else {
						if (rectZoomed.right + dx >= rectViewPort.right + padding_x) {
							dx = rectViewPort.right - rectZoomed.right + padding_x;
						}
					}
				}
				if (rectViewPort.height() < boundZoomed.height()) {
					if (rectZoomed.top + dy >= rectViewPort.top - padding_y) {
						dy = rectViewPort.top - rectZoomed.top - padding_y;
					} else {
						if (rectZoomed.bottom + dy <= rectViewPort.bottom + padding_y) {
							dy = rectViewPort.bottom - rectZoomed.bottom + padding_y;
						}
					}
				} else {
					if (rectZoomed.top + dy <= rectViewPort.top - padding_y) {
						dy = rectViewPort.top - rectZoomed.top - padding_y;
					} else {
						if (rectZoomed.bottom + dy >= rectViewPort.bottom + padding_y) {
							dy = rectViewPort.bottom - rectZoomed.bottom + padding_y;
						}
					}
				}

				rectZoomed.left += dx;
				rectZoomed.top += dy;
				rectZoomed.right += dx;
				rectZoomed.bottom += dy;

				handler.post(new Runnable() {
					public void run() {
						invalidate();
					}
				});

				// The clamped step is still drawn before the loop ends.
				if (!can_flip_x && !can_flip_y)
					break;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};

	private ZoomingAnimation zoomingAnimation = new ZoomingAnimation();

	/**
	 * Double-tap zoom. Zoom-in first switches to zooming from a view-sized frame, then grows 1.1
	 * times per 25 ms frame around the tap up to 2.9 times the view width. Zoom-out shrinks 0.9
	 * times per frame, pulling the frame back over any uncovered edge, and ends in listing once
	 * the page is no wider than the view.
	 */
	public class ZoomingAnimation extends Animation {

		private PointF zoomingAnimationCenter;
		private boolean zoomingAnimationIn = true;

		/**
		 * zoomingLoading is set at once, so onDraw shows the progress loader while the larger
		 * quality is pending.
		 */
		public void startZoomingAnimationIn(PointF center) {
			zoomingAnimationCenter = center;
			zoomingAnimationIn = true;
			ProspectView.this.zoomingLoading = true;
			super.start();
		}

		public void startZoomingAnimationOut(PointF center) {
			zoomingAnimationCenter = center;
			zoomingAnimationIn = false;
			super.start();
		}

		public void run() {
			// The mode switch is posted, so it runs on the UI thread before the posted zoom frames
			// that follow it.
			handler.post(new Runnable() {
						@Override
						public void run() {
							if (zoomingAnimationIn) {
								rectZoomed = new RectF(rectViewPort);
								initZoomingMode();
							}
						}
					});
			while (isStarted()) {
				handler.post(new Runnable() {
					public void run() {
						if (zoomingAnimationIn) {
							zoomingCenter = new PointF(zoomingAnimationCenter.x, zoomingAnimationCenter.y);
							zoomingStartRect = new RectF(rectZoomed);
							float currentAbsoluteZoom = rectZoomed.width()
									/ rectViewPort.width();
							// The last step is capped so the zoom lands on 2.9: at 2.8, 1.1 would
							// give 3.08, so zoom = 2.9/2.8 instead.
							float zoom = 1.1f;
							if (currentAbsoluteZoom * 1.1f >= 2.9f) {
								zoom = 2.9f / currentAbsoluteZoom;
							}
							zoom(zoom);
						} else {
							zoomingCenter = new PointF(zoomingAnimationCenter.x, zoomingAnimationCenter.y);
							zoomingStartRect = new RectF(rectZoomed);

							// Zoom-out steps cannot go under zoom 1, because zoom() clamps there,
							// so the loop below always reaches its end.
							zoom(0.9f);

							// After shrinking, any edge of the frame that moved inside the view is
							// pulled back out to the view edge.
							float dx = 0.00f;
							float dy = 0.00f;
							if (rectZoomed.left > rectViewPort.left) {
								dx = rectViewPort.left - rectZoomed.left;
							} else {
								if (rectZoomed.right < rectViewPort.right)
									dx = rectViewPort.right - rectZoomed.right;
							}
							if (rectZoomed.top > rectViewPort.top) {
								dy = rectViewPort.top - rectZoomed.top;
							} else {
								if (rectZoomed.bottom < rectViewPort.bottom) {
									dy = rectViewPort.bottom - rectZoomed.bottom;
								}
							}
							rectZoomed.left += dx;
							rectZoomed.top += dy;
							rectZoomed.right += dx;
							rectZoomed.bottom += dy;
						}

						invalidate();
					}
				});

				// The stop test reads rectZoomed as left by the posted frames that have already
				// run.
				if (rectZoomed != null && rectViewPort != null) {
					if (zoomingAnimationIn) {
						float currentAbsoluteZoom = rectZoomed.width()
								/ rectViewPort.width();
						if (currentAbsoluteZoom >= 2.9)
							break;
					} else if ((rectZoomed.width() / rectViewPort.width()) <= 1)
						break;
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// After zoom-in the quality is judged for the new size and swapped in if available.
			// After zoom-out, listing is restored only if the animation was not stopped, for
			// example by a new touch.
			if (zoomingAnimationIn) {
				handler.post(new Runnable() {

							@Override
							public void run() {
								Log.e(T, "zoomingAnimationIn initiateChangeQuality");
								initiateChangeQuality();
								reloadZoomedImage();
								invalidate();
							}
						});
			} else if (isStarted()) {
				// Listing is rebuilt on the UI thread; a missing frame or drawable at that moment
				// only prints a trace.
				handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									initListingMode();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
								invalidate();
							}
						});
			}
		}
	}

	private ReturningAnimation returningAnimation = new ReturningAnimation();

	/**
	 * Springs rectZoomed back so the page covers the view as far as its size allows. On an axis
	 * where the image is larger than the view the fitted image edges are used, so no gap shows;
	 * where it is smaller the frame itself is kept inside the view. The rest of the offset is
	 * halved every 40 ms, and once half is no more than a pixel the rest is applied and the loop
	 * ends: from 100, the steps are 50, 25, 12.5, 6.25, 3.125, 1.5625, then the final 1.5625.
	 */
	public class ReturningAnimation extends Animation {

		boolean changeMode;

		/**
		 * Same movement, then listing is restored once the page has settled.
		 */
		public void startForChangeMode() {
			changeMode = true;
			super.start();
		}

		/**
		 * A plain start always clears the flag, so an earlier startForChangeMode cannot leak into
		 * it.
		 */
		@Override
		public void start() {
			changeMode = false;
			super.start();
		}

		/**
		 * The loop also ends if drawableZoomed becomes null, for example after listing reloads the
		 * pages.
		 */
		public void run() {
			while (isStarted() && drawableZoomed != null) {
				float dx = 0.00f;
				float dy = 0.00f;

				RectF boundZoomed = calcBound(new RectF(0.0f, 0.0f, drawableZoomed.getIntrinsicWidth(), drawableZoomed.getIntrinsicHeight()), rectZoomed);
				// Larger on this axis: the image edges are pulled out to the view edges.
				if (boundZoomed.width() > rectViewPort.width()) {
					if (boundZoomed.left > rectViewPort.left) {
						dx = rectViewPort.left - boundZoomed.left;
					} else if (boundZoomed.right < rectViewPort.right) {
						dx = rectViewPort.right - boundZoomed.right;
					}
				} else {
					if (rectZoomed.left > rectViewPort.left) {
						dx = rectViewPort.left - rectZoomed.left;
					} else if (rectZoomed.right < rectViewPort.right) {
						dx = rectViewPort.right - rectZoomed.right;
					}
				}
				if (boundZoomed.height() > rectViewPort.height()) {
					if (boundZoomed.top > rectViewPort.top) {
						dy = rectViewPort.top - boundZoomed.top;
					} else if (boundZoomed.bottom < rectViewPort.bottom) {
						dy = rectViewPort.bottom - boundZoomed.bottom;
					}
				} else {
					if (rectZoomed.top > rectViewPort.top) {
						dy = rectViewPort.top - rectZoomed.top;
					} else if (rectZoomed.bottom < rectViewPort.bottom) {
						dy = rectViewPort.bottom - rectZoomed.bottom;
					}
				}

				// Halving continues while half the offset is over a pixel; otherwise the whole
				// rest is applied in this step.
				boolean can_flip_x = Math.abs(0.5f * dx) > 1;
				if (can_flip_x) {
					dx = 0.5f * dx;
				}
				boolean can_flip_y = Math.abs(0.5f * dy) > 1;
				if (can_flip_y) {
					dy = 0.5f * dy;
				}
				rectZoomed.left += dx;
				rectZoomed.top += dy;
				rectZoomed.right += dx;
				rectZoomed.bottom += dy;

				handler.post(new Runnable() {
					public void run() {
						invalidate();
					}
				});
				if (!can_flip_x && !can_flip_y) {
					break;
				}
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// Posted so initListingMode runs on the UI thread after the last frame.
			if (changeMode) {
				handler.post(new Runnable() {
					public void run() {
						initListingMode();
					}
				});
			}
		}
	}

	/**
	 * Appends the page number padded to three digits and ".jpeg": 7 gives "007.jpeg", 42 gives
	 * "042.jpeg", and 123 stays "123.jpeg".
	 */
	public static String getImageUrl(int pageNum, String url) {
		String imgurl = url;

		if (pageNum < 10) {
			imgurl +=	"00" + pageNum;		
		}
		if (pageNum >= 10 && pageNum < 100) {

			imgurl +=	"0" +pageNum;		
		}
		if (pageNum >= 100) {
			imgurl += pageNum;
		}
		imgurl += ".jpeg";

		return imgurl;
	}

	/**
	 * Overlay items of the selected page, chosen by calcOverlayCoord; drawOverlay stores each
	 * item's touch area in them, and overlayTouch tests taps against those areas.
	 */
	private ArrayList<OverlayDetails.OverlayDetail> overlays_page_detail;
	/**
	 * Overlay data of every page, taken from the brochure in start; the page hint toast appears
	 * only when it is non-empty.
	 */
	private ArrayList<OverlayDetails> overlays_pages;
	private OverlayDetails.OverlayDetail.StyleHolder style;

	/**
	 * Finds the URL of one quality of one image; unknown ids give index -1, and the list lookup
	 * then throws IndexOutOfBoundsException.
	 */
	private String getRemoteUrl(String imageId, String quialityId, ArrayList<ProspektImage> images) {
		int imageIndex = findImageIndex(imageId, images);
		int imageQualityIndex = findImageQualityIndex(imageId, quialityId, images);
		return images.get(imageIndex).getQualities().get(imageQualityIndex).getUrl();
	}

	/**
	 * Position of the image with this id in list order, or -1 when none matches.
	 */
	private int findImageIndex(String imageId, ArrayList<ProspektImage> images) {
		int index = 0;
		for (ProspektImage i : images) {
			if (i.getId().equals(imageId)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * The image must exist, since its index is used directly to get its quality list.
	 */
	private int findImageQualityIndex(String imageId, String quialityId, ArrayList<ProspektImage> images) {
		int index = 0;
		for (ProspektImageQuality q : images.get(findImageIndex(imageId, images)).getQualities()) {
			if (q.getQuality().equals(quialityId)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Chooses the overlay list for a one-based page number; with several entries for the same page
	 * the last one wins, and with none the list is null, so nothing is drawn or touchable.
	 */
	private void calcOverlayCoord(int pageNumber) {

		overlays_page_detail = null;

		if (overlays_pages != null && !overlays_pages.isEmpty()) {
			for (int ii = 0; ii < overlays_pages.size(); ii++) {
				OverlayDetails item = overlays_pages.get(ii);
				// The loop does not stop at a match, which is why a later entry for the same page
				// replaces an earlier one.
				if (item.getPage() == pageNumber) {
					overlays_page_detail = item.getDetails();
				}
			}
		}

	}

	/**
	 * Draws the current page's overlays inside the page rect and records where each can be
	 * touched.
	 */
	private void drawOverlay(Canvas canvas, Rect rect) {
		// Asking for a redraw on every frame keeps onDraw running, which animates the markers with
		// the timer values and drives the opening animation.
		invalidate();

		if (overlays_page_detail != null) {
			for (int ii = 0; ii < overlays_page_detail.size(); ii++) {
				OverlayDetails.OverlayDetail item = overlays_page_detail.get(ii);

				if (item.getRegionType() == OverlayDetails.RegionType.POINT) {

					// Point positions are fractions of the page rect, moved up and left by 4% and
					// 3% of the page width: with a page 1000 wide at left 0 and a fraction of 0.5,
					// x = 500 - 40 = 460.
					double x = rect.left + item.getLeft() * rect.width()
							- rect.width() * 4 / 100;
					double y = rect.top + item.getTop() * rect.height()
							- rect.width() * 3 / 100;


					// The circle's alpha and radius come from the timer, so it pulses as it grows.
					paint_circle.setAlpha(alpha);

					Point midle = new Point((int) x + plusBitmap.getWidth() / 2,
							(int) y + plusBitmap.getHeight() / 2);
					canvas.drawCircle(midle.x, midle.y, ov_radius, paint_circle);

					// The plus icon is placed at the marker position and turned by angle around
					// its own centre, with the glow drawn unturned on top.
					Matrix rotator = new Matrix();
					rotator.reset();
					rotator.setTranslate((float) x, (float) y);
					rotator.postRotate(angle, midle.x, midle.y);
					Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					mPaint.setDither(true);
					mPaint.setFilterBitmap(true);
					canvas.drawBitmap(plusBitmap, rotator, mPaint);
					Paint mPaintGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
					canvas.drawBitmap(glowBitmap, (float) x, (float) y, mPaintGlow);



					// The touch area is the icon size plus DELTA pixels to the right and bottom,
					// so the marker is a little easier to hit.
					overlays_page_detail.get(ii).setTouchArea(
							new Rect((int) x, (int) y, (int) (plusBitmap.getWidth() + x
									+ DELTA), (int) (plusBitmap.getHeight() + y + DELTA)));

				} else if (item.getRegionType() == OverlayDetails.RegionType.AREA) {

					// Area positions are fractions of the page rect as well; the right and bottom
					// edges come from getWidth and getHeight, measured from the page's left and
					// top.
					int x = (int) (item.getLeft() * rect.width());
					int y = (int) (item.getTop() * rect.height());
					int width = (int) (item.getWidth() * rect.width());
					int height = (int) (item.getHeight() * rect.height());
					// Right and bottom are rect.left + width and rect.top + height, not offsets
					// from the area's own left and top.
					Rect area = new Rect(rect.left + x, rect.top + y, rect.left + width,
							rect.top + height);

					style = item.getStyle();
					// A style fills the area with its background colour at its opacity as alpha (0
					// to 255) and outlines it with its border. A failed colour parse skips only
					// the fill.
					if (style != null) {
						try {
							paint_area.setStyle(Paint.Style.FILL);
							paint_area.setColor(Color.parseColor(style.getBackgroundColor()));
							paint_area.setAlpha((int) style.getOpacity());
							canvas.drawRect(area, paint_area);

						} catch (Exception e) {
							e.printStackTrace();
						}
						// The same paint is switched to stroke for the border drawn after the
						// branch.
						paint_area.setStyle(Paint.Style.STROKE);
						paint_area.setStrokeWidth(style.getBorderWidth());
						paint_area.setColor(Color.parseColor(style.getBorderColor()));
					} else {
						// With no style the area gets a 3-pixel light grey outline only.
						paint_area.setColor(Color.LTGRAY);
						paint_area.setStyle(Paint.Style.STROKE);
						paint_area.setStrokeWidth(3);
					}
					canvas.drawRect(area, paint_area);
					overlays_page_detail.get(ii).setTouchArea(area);
				}

			}
		}
	}

	public boolean isWeb_open() {
		return web_open;
	}

	public void setWeb_open(boolean web_open) {
		this.web_open = web_open;
	}

	/**
	 * Tests a confirmed tap against each overlay's last drawn touch area; edges do not count. A
	 * hit hides paging and logs an analytics event, then acts by type: a popup goes to the host, a
	 * link opens in the overlay web view, and an external link opens outside the app. A link with
	 * an empty URL returns false, so the tap falls through to onTouchConfirm.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private boolean overlayTouch(MotionEvent ev) throws Exception {
		if (overlays_page_detail != null) {
			Log.i(T, "overlay's size " + overlays_page_detail.size());
			for (int ii = 0; ii < overlays_page_detail.size(); ii++) {
				OverlayDetails.OverlayDetail item = overlays_page_detail.get(ii);

				Rect rect = item.getTouchArea();
				// Touch areas only exist after drawOverlay has run for the current list.
				if (ev.getX() > rect.left && ev.getX() < Math.abs(rect.left + rect.width())
						&& ev.getY() > rect.top && ev.getY() < Math.abs(rect.top + rect.height())) {
					zoomerLister.hidePagin();
					flurry_open_overlay(prospekt.getMerchantName(), prospekt.getContentId() + "");
					String url = item.getUrl();
					Log.e(T, "Touched overlay " + url);

					
					// Popups are left entirely to the host, which gets the item and its touch
					// area.
					if (item.getMainType() == OverlayDetails.MainType.POPUP) {
						Log.e(T, "::overlayTouch:MainType.POPUP");
						if (zoomerLister != null) {
							zoomerLister.onTouchOverlay(item, rect);
						}
					} else if (item.getMainType() == OverlayDetails.MainType.LINK) {
						// An empty link returns false before the loader or web view is touched.
						if (url.length() == 0) {
							return false;
						}
						showThrobber();
						Log.e(T, "::overlayTouch:MainType.LINK");
						// Set before loading so the first page finished for this link clears the
						// history left from earlier links, and back() then cannot go to them.
						mClearWebViewOnPageLoaded = true;
						overlayWebView.clearView();
						// geo, market and tel links go to other apps and mailto becomes a send
						// intent with its fields copied; any other URL gets the default decision,
						// which lets the web view load it itself.
						overlayWebView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								boolean result = true;
								Log.e(T, "shouldOverrideUrlLoading " + url);
								if (url.startsWith("geo") || url.startsWith("market")
										|| url.startsWith("tel")) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									Log.e(T, "processUrlClick " + url);
									intent.setData(Uri.parse(url));
									activity.startActivity(intent);
								} else {
									// The mailto URL is taken apart so to, subject, cc and body
									// fill the matching send extras.
									if (url.startsWith("mailto")) {
										MailTo mt = MailTo.parse(url);
										Intent i = new Intent(Intent.ACTION_SEND);
										i.setType("text/plain");
										i.putExtra(Intent.EXTRA_EMAIL,
												new String[] { mt.getTo() });
										i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
										i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
										i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
										activity.startActivity(i);
									} else {
										result = super.shouldOverrideUrlLoading(view, url);
									}
								}
								return result;
							}

							// A finished page hides the loader and shows the web view; history is
							// cleared only once per link.
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								hideThrobber();
								overlayWebView.setVisibility(View.VISIBLE);
								if(mClearWebViewOnPageLoaded)
								{
									overlayWebView.clearHistory();
									mClearWebViewOnPageLoaded= false;
								}
							}

						});
								
						Log.i(T, "set new web client");
						// JavaScript and DOM storage are on for overlay pages while plugins and
						// the database API are off; these settings stay on the shared web view for
						// later loads.
						overlayWebView.getSettings().setJavaScriptEnabled(true);
						overlayWebView.getSettings().setPluginsEnabled(false);
						overlayWebView.getSettings().setDomStorageEnabled(true);
						overlayWebView.getSettings().setDatabaseEnabled(false);
						// the bridge is for the service's own pages only
						if (Uri.parse(Client.MAIN_BASE_URL).getHost().equals(Uri.parse(url).getHost()))
							overlayWebView.addJavascriptInterface(new JavaScriptInterface(),"android");
						else
							overlayWebView.removeJavascriptInterface("android");
						// The web view appears only when onPageFinished runs, so the loader shows
						// until then.
						overlayWebView.loadUrl(url);
					
					} else if (item.getMainType() == OverlayDetails.MainType.EXTERNAL_LINK) {
						// External links open through the platform for VIEW intents, and any link
						// loader left running is stopped first.
						Log.e(T, "::overlayTouch:MainType.EXTERNAL_LINK");
						web_open = false;
						drawableTopLoading.stop();
						if (url.length() == 0) {
							return false;
						}
						Log.e(T, "Touched overlay " + url);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(browserIntent);
					}
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Single taps are confirmed only after the double-tap timeout has passed, so overlay hits
	 * never fire on the first tap of a double tap.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A tap that hits no overlay goes to the host as a plain tap.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			Log.e(T, "onSingleTapConfirmed");

			try {
				if (overlayTouch(e))
					return true;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (zoomerLister != null) {
				zoomerLister.onTouchConfirm();
			}
			return false;
		}

		/**
		 * Returning true in both double-tap callbacks is what makes the detector's result true for
		 * a double tap, which handleLastPointerUp also needs.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Methods page script can call through the android bridge; anything that touches the UI is
	 * posted to handler.
	 */
	public class JavaScriptInterface{
		public void setCartCount(int count){
			
			if (zoomerLister != null) {
				zoomerLister.setCartCount(count);
			}
		}
		/**
		 * Toasts from the page are posted so they show on the UI thread.
		 */
		public void showToast(final String text){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();					
				}
			});
		}
		public void shareText(final String info){
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, info);
					sendIntent.setType("text/plain");
					getContext().startActivity(Intent.createChooser(sendIntent , "Share using:"));	
				}
			});
		}
	}
	/**
	 * True means the next finished page clears the overlay web view history.
	 */
	boolean mClearWebViewOnPageLoaded = true;
	
	/**
	 * Logs an analytics event with the merchant name and brochure id when an overlay is opened.
	 */
	public void flurry_open_overlay(String merchantName, String id) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("merchantName", merchantName);
		articleParams.put("brochureId", id);
		FlurryAgent.logEvent(FlurryConstants.BROCHURE_OPEN_OVERLAY, articleParams);
	}

	/**
	 * Marks a link as loading and starts the loader that onDraw paints over the page; hideThrobber
	 * ends both.
	 */
	public void showThrobber() {
		web_open = true;
		drawableTopLoading.start();
	}

	public void hideThrobber() {
		web_open = false;
		drawableTopLoading.stop();
	}

	/**
	 * Finds the drawn page whose centre lies in the selected page's frame and returns its bounds.
	 * When neither matches it falls back to the last drawn left bounds, then to the frame itself.
	 */
	public Rect getImageRect() {
		Rect imgRect = cast(rectViewPort);
		if (indexSelected == indexLeft) {
			imgRect = cast(rectLeft);
		} else if (indexSelected == indexRight) {
			imgRect = cast(rectRight);
		}

		Rect bounds;
		// Checking centres, not full bounds, still works when the fitted image is smaller than its
		// frame.
		if (drawableLeft != null) {
			bounds = drawableLeft.getBounds();
			if (imgRect.contains(bounds.centerX(), bounds.centerY()))
				return bounds;
		}

		if (drawableRight != null) {
			bounds = drawableRight.getBounds();
			if (imgRect.contains(bounds.centerX(), bounds.centerY()))
				return bounds;

		}
		// imageRect is set only by onDraw in listing or by setImageRect, so before that the frame
		// is returned.
		return imageRect != null ? imageRect : imgRect;
	}

	public void setImageRect(Rect imageRect) {
		this.imageRect = imageRect;
	}

	/**
	 * Callbacks through which the view tells its host about mode changes, paging, downloads,
	 * touches and overlays; the view calls them both from touch handling and from Runnables posted
	 * to handler.
	 */
	public interface ZoomerController {

		public void onZoomModeActivate();

		public void onListModeActivate();

		public void onTouchMove(float dx);

		public void onLastPage();

		public void onImageDownloaded(int index, String previewUrl, long showOnLoad);

		public void onImageShowed();

		public void overlayOpen();

		public void overlayClose();

		public void onChangeSelected(int indexSelected);

		public void onAnimationMove(float dx);

		public void onStart();

		public void onTouch();

		public void hidePagin();

		public void onFinishLoaded();

		public void onTouchConfirm();

		public void finishActivity();

		public void processStart();

		public void onTouchOverlay(OverlayDetails.OverlayDetail overlayDetail, Rect rect);

		public void setCartCount(int itemCount);

		public void togglPaging();

	}
}
