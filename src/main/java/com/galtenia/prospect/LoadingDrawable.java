/*
 * Draws a loading indicator in one of two modes chosen by progressLine: a spinner of eight rounded
 * bars, optionally over a background bitmap and a preview, or a horizontal bar that follows
 * imagesManager.getProgress(). start launches a thread that advances the spinner step every 100 ms
 * and asks parentView to redraw through a Handler. stop recycles the preview and clearCache
 * recycles it and the background, so bitmaps handed in belong to this object afterwards.
 */
package com.galtenia.prospect;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.galtenia.client.ImagesManager;
import com.galtenia.util.Log;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;

/**
 * Simple animated loading drawable;
 */
public class LoadingDrawable extends Drawable implements Runnable {

	/**
	 * Spinner bar geometry: each bar is W long and H thick, starting INNER_RADIUS from the center.
	 * Eight bars sit 45 degrees apart.
	 */
	private static final float W = 28;
	private static final float H = 8;
	private static final float INNER_RADIUS = 15;

	private boolean started = false;
	private View parentView = null;
	private Handler handler = null;

	/**
	 * Spinner step from 0 to 7, advanced by run(); each step is 45 degrees of rotation.
	 */
	private int position = 0;
	private int pos = 0;
	private Bitmap cache_bitmap;
	private Bitmap preview;
	private Rect previewRect;
	private boolean progressLine = false;

	private ImagesManager imagesManager;
	private Context context;

	private Thread thread;

	static final String T = "LoadingDrawable";

	/**
	 * Stroke width of the progress bar and the inset of its ends from the background image edges,
	 * in pixels.
	 */
	private static final int line_W = 23;
	private static final int line_offset_W = 10;

	private static final int bitmap_progress_W = 287;
	private static final int bitmap_progress_H = 25;

	@SuppressWarnings("deprecation")
	public LoadingDrawable(View parentView, Context context) {
		this(parentView, context, null);
	}

	@SuppressWarnings("deprecation")
	public LoadingDrawable(View parentView, Context context,
			ImagesManager imageManager) {
		// A Handler made without a Looper binds to the constructing thread, so posted invalidate
		// calls run there; construct this on the UI thread.
		handler = new Handler();
		this.parentView = parentView;
		this.context = context;
		this.imagesManager = imageManager;
		position = 0;
		// Software layer is requested only on API 11 and above, where View.setLayerType exists.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(parentView);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayerType(View parentView) {
		try {
			parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImagesManager getimageManager() {
		return imagesManager;
	}

	public void setimageManager(ImagesManager imageManager) {
		this.imagesManager = imageManager;
	}

	public void setprogressLine(boolean progress) {
		this.progressLine = progress;
	}

	public void start() {
		// pos is reset on every call, even when the thread is already running and no new one is
		// made.
		pos = 0;
		if (!started) {
			started = true;
			thread = new Thread(this);
			thread.setName("Loading drawable thread");
			thread.start();
		}
	}

	public void stop() {
		if (started) {
			if (preview != null) {
				preview.recycle();
				preview = null;
			}
			pos = 0;
			started = false;
			// Only the reference to the background is dropped here; clearCache is the method that
			// recycles it.
			cache_bitmap = null;
			// Interrupting wakes the thread from its 100 ms sleep so it sees started is false and
			// exits.
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		while (started) {
			position++;
			if (position >= 8) {
				position = 0;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					parentView.invalidate();
				}
			});
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.d(T, "LoadingDrawable animation stopped");
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn once pos has reached 100 and the manager reports at least 100, e.g. pos
		// 100 with progress 100 skips the frame.
		if (pos < 100 || imagesManager.getProgress() < 100) {

			Rect newBounds = this.getBounds();

			PointF center = new PointF();
			center.x = newBounds.left + newBounds.width() / 2;
			center.y = newBounds.top + newBounds.height() / 2;

			final Paint paint_line = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint_line.setColor(0xccffffff);
			paint_line.setStrokeWidth(line_W);
			paint_line.setDither(true);
			paint_line.setStyle(Paint.Style.STROKE);
			paint_line.setStrokeJoin(Paint.Join.ROUND);
			paint_line.setStrokeCap(Paint.Cap.ROUND);

			Paint paint = new Paint();

			// Color.TRANSPARENT is 0, so after setAlpha(0xAA) the spinner color starts at
			// 0xAA000000.
			paint.setColor(Color.TRANSPARENT);
			paint.setAlpha(0xAA);
			paint.setAntiAlias(true);

			Paint bpaint = new Paint();

			bpaint.setColor(Color.TRANSPARENT);
			bpaint.setAlpha(200);

			// The background resource is decoded and scaled to 287x25 on every frame, centered
			// horizontally with its bottom at two thirds of the canvas height.
			if (progressLine && imagesManager != null
					&& imagesManager.getProgress() > 0 && pos >= 0) {
				int newWidth = bitmap_progress_W;
				int newHeight = bitmap_progress_H;
				Bitmap pd_background = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.loading_new);
				pd_background = Bitmap.createScaledBitmap(pd_background,
						newWidth, newHeight, false);
				canvas.drawBitmap(pd_background, center.x
						- pd_background.getWidth() / 2, canvas.getHeight() / 3
						* 2 - pd_background.getHeight(), bpaint);
			}

			if (progressLine) {
				// Negative progress with pos at most 0 gives 100, progress above 100 gives 100,
				// progress below the previous pos resets it to 0, otherwise pos follows it; pos 40
				// and progress 30 give 0.
				if (pos <= 0 && imagesManager.getProgress() < 0) {
					Log.v(T, "holding position");
					pos = 100;
				} else if (imagesManager.getProgress() > 100) {
					pos = 100;
					Log.v(T, "super positive position");
				} else if (imagesManager.getProgress() < pos) {
					pos = 0;
					Log.v(T, "negative position");
				} else {
					pos = imagesManager.getProgress();
				}
				Log.w(T, "progressLine " + pos);
				drawProgressLine(canvas, paint_line, bpaint, pos, center);
			} else {
				// The preview is fitted to the whole canvas with its aspect ratio kept and
				// centered, then the bars are drawn on top.
				if (preview != null) {
					RectF rect_dest = new RectF(0, 0, canvas.getWidth(),
							canvas.getHeight());
					RectF rect_init = new RectF(0, 0, preview.getWidth(),
							preview.getHeight());
					canvas.drawBitmap(preview, cast(rect_init),
							cast(calcBound(rect_init, rect_dest)),
							new Paint());
				}
				for (int i = 0; i < 8; i++) {
					// Bar i ends up with 0x111111 times (i + 1) added, from 0xAA111111 at the
					// current step to 0xAA888888 seven steps behind.
					paint.setColor(paint.getColor() + 0x111111);

					drawRect(canvas, paint, position - i, center);
				}
			}
		}
	}

	private void drawProgressLine(Canvas canvas, final Paint paint_line,
			Paint bpaint, int position, PointF center) {
		canvas.save();

		// 287 / 2 is 143 in integer math, so with center x 360 the margins are 217 and 503.
		float left_margin = center.x - bitmap_progress_W / 2;

		float right_margin = center.x + bitmap_progress_W / 2;

		Shader shader = new LinearGradient(left_margin + line_offset_W,
				canvas.getHeight() / 3 * 2 - bitmap_progress_H / 2 - line_W,
				left_margin + line_offset_W, canvas.getHeight() / 3 * 2
						- bitmap_progress_H / 2 + line_W, 0xccffffff, 0xccded9db,
				Shader.TileMode.MIRROR);
		paint_line.setShader(shader);
		paint_line.setStrokeJoin(Paint.Join.ROUND);
		paint_line.setStrokeCap(Paint.Cap.ROUND);
		// Progress 50 removes 143.5 of the 287 px, so with margins 217 and 503 the line runs from
		// 227 to 349.5.
		double reverse_progress = (100 - position) / 100.0
				* bitmap_progress_W;

		float start_progress = left_margin + line_offset_W;

		float end_progress = (float) (right_margin - line_offset_W - reverse_progress);

		// Progress 0 gives an end of 206 against a start of 227, so the end is clamped to a
		// zero-length line.
		if (end_progress < start_progress) {
			end_progress = start_progress;
		}

		canvas.drawLine(start_progress,
				canvas.getHeight() / 3 * 2 - bitmap_progress_H / 2, end_progress,
				canvas.getHeight() / 3 * 2 - bitmap_progress_H / 2, paint_line);
		canvas.restore();
	}

	private void drawRect(Canvas canvas, Paint paint, int position, PointF center) {
		canvas.save();
		// With a background set, each call darkens the canvas with a black layer at alpha 30 and
		// redraws the background centered; draw calls this eight times a frame.
		if (cache_bitmap != null && !cache_bitmap.isRecycled()) {
			Paint p = new Paint();
			p.setAlpha(30);
			Bitmap buffer = Bitmap.createBitmap(canvas.getWidth(),
					canvas.getHeight(), Bitmap.Config.ARGB_4444);
			buffer.eraseColor(Color.BLACK);
			canvas.drawBitmap(buffer, 0, 0, p);
			float centreX = (canvas.getWidth() - cache_bitmap.getWidth()) / 2;
			float centreY = (canvas.getHeight() - cache_bitmap.getHeight()) / 2;
			canvas.drawBitmap(cache_bitmap, centreX, centreY, paint);
		}
		double angle = position * Math.PI / 4;
		canvas.rotate((float) Math.toDegrees(angle), center.x, center.y);
		// The bar runs from INNER_RADIUS to INNER_RADIUS + W right of center, H thick, with corner
		// radius 4, after rotating position times 45 degrees, e.g. 90 for position 2.
		canvas.drawRoundRect(
				new RectF(center.x + INNER_RADIUS, center.y - H / 2, center.x + INNER_RADIUS + W,
						center.y + H / 2), 4f, 4f, paint);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int arg0) {
	}

	@Override
	public void setColorFilter(ColorFilter arg0) {
	}

	public void clearCache() {
		if (cache_bitmap != null && !cache_bitmap.isRecycled()) {
			cache_bitmap.recycle();
			cache_bitmap = null;
		}
		if (preview != null) {
			preview.recycle();
			preview = null;
		}
	}

	/**
	 * REQUIRED_WIDTH is 40% of width: 720 gives 288, and a 1000x500 image becomes 288x144.
	 * Narrower images stay unscaled. A missing file leaves cache_bitmap untouched, and a file that is
	 * not an image leaves it null.
	 */
	public void setBackground(File file, int width) {
		final int REQUIRED_WIDTH = 40 * width / 100;
		if (file.exists()) {
			cache_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (cache_bitmap == null)
				return;
			int w = cache_bitmap.getWidth();
			int h = cache_bitmap.getHeight();
			float aspect = (float) w / (float) h;
			if (w > REQUIRED_WIDTH) {
				h = (int) (REQUIRED_WIDTH / aspect);
				cache_bitmap = Bitmap.createScaledBitmap(cache_bitmap,
						REQUIRED_WIDTH, h, true);
			}
		}
	}

	public Bitmap getPreview() {
		return preview;
	}

	/**
	 * The bitmap is recycled by stop and clearCache, so the caller should not use it after handing
	 * it over.
	 */
	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}

	public Rect getPreviewRect() {
		return previewRect;
	}

	public void setPreviewRect(Rect previewRect) {
		this.previewRect = previewRect;
	}

	/**
	 * A 100x200 source in a 720x1280 target gives scales 7.2 and 6.4; the smaller height scale
	 * wins, giving 640x1280, centered as 40,0 to 680,1280.
	 */
	private RectF calcBound(RectF source, RectF target) {
		RectF result = new RectF();
		float iw = source.width();
		float ih = source.height();
		float dw = target.width() / iw;
		float dh = target.height() / ih;
		result.left = target.left;
		result.top = target.top;
		if (dw < dh) {
			result.right = target.right;
			result.bottom = target.top + dw * ih; // оставить пропорциональыне
													// исходнику
		} else {
			result.right = target.left + dh * iw;
			result.bottom = target.bottom;
		}

		float dx = (target.width() - result.width()) / 2;
		float dy = (target.height() - result.height()) / 2;

		result = new RectF(target.left + dx, target.top + dy, target.right - dx,
				target.bottom - dy);

		result.left = target.left + dx;
		result.top = target.top + dy;
		result.right = target.right - dx;
		result.bottom = target.bottom - dy;

		return result;
	}

	/**
	 * Преобразовать RectF в обычный Rect.
	 */
	public static Rect cast(RectF rectf) {
		return new Rect((int) rectf.left, (int) rectf.top, (int) rectf.right,
				(int) rectf.bottom);
	}
}
