/*
 * A TextView styled white on red and hidden until show. show works out the gravity from the chosen
 * corner and the margins. On the first call it joins the target's parent with those params; once
 * attached, later calls only replace its layout params. Position and margin changes take effect on
 * the next show.
 */
package com.galtenia.xl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count badge drawn over a corner of its target view. The target must sit in a FrameLayout,
 * which the badge joins on the first show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private final View target;
	private int position = POSITION_TOP_RIGHT;
	private int horizontalMargin;
	private int verticalMargin;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setGravity(Gravity.CENTER);
		// Padding is in raw pixels, not dp.
		setPadding(4, 0, 4, 0);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		this.position = position;
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
	}

	public void show() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		boolean left = position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT;
		boolean top = position == POSITION_TOP_LEFT || position == POSITION_TOP_RIGHT;
		// Example: POSITION_BOTTOM_LEFT gives LEFT|BOTTOM; any value other than the four constants
		// falls through to RIGHT|BOTTOM.
		params.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | (top ? Gravity.TOP : Gravity.BOTTOM);
		// All four margins are set, and the gravity decides which pair actually moves the badge
		// away from its corner.
		params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		if (getParent() == null) {
			((ViewGroup) target.getParent()).addView(this, params);
		} else {
			setLayoutParams(params);
		}
		setVisibility(View.VISIBLE);
	}
}
