/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: the
 * members MainActivity calls, written from its calls. It holds the content (above) and the menu
 * (behind); toggle() slides the content aside to show the menu, leaving the behind offset of the
 * content in view, and calls the opened and closed listeners.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private boolean behindShowing;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		above.removeAllViews();
		above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		if (behindShowing)
			above.setTranslationX(getWidth() - behindOffset);
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public boolean isBehindShowing() {
		return behindShowing;
	}

	public void toggle() {
		behindShowing = !behindShowing;
		behind.setVisibility(behindShowing ? View.VISIBLE : View.INVISIBLE);
		above.setTranslationX(behindShowing ? getWidth() - behindOffset : 0);
		if (behindShowing && openedListener != null)
			openedListener.onOpened();
		if (!behindShowing && closedListener != null)
			closedListener.onClosed();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}
}
