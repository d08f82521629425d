package com.galtenia;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns fling gestures into four direction callbacks; subclasses implement them and attach this
 * with setOnTouchListener.
 */
public abstract class OnFlingGestureListener implements View.OnTouchListener
{
	private final GestureDetector gdt;

	private Context context;

	public OnFlingGestureListener(Context context)
	{
		gdt = new GestureDetector(context, new GestureListener());
		this.context = context;
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		return gdt.onTouchEvent(event);
	}

	public abstract void onLeftToRight();

	public abstract void onRightToLeft();

	public abstract void onBottomToTop();

	public abstract void onTopToBottom();

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;
		
		private MotionEvent mLastOnDownEvent = null;

		@Override
		public boolean onDown(MotionEvent e)
		{
			// A copy is kept so that onFling can fall back to it when the start event is missing;
			// the down is consumed, or a view that is not clickable gets no later events.
			mLastOnDownEvent = MotionEvent.obtain(e);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;

			// some devices deliver a null start event; fall back to the last down event
			if (e1 == null)
				e1 = mLastOnDownEvent;

			if (e1 == null || e2 == null)
				return false;

			// Positive diffX means the finger moved left, and positive diffY means it moved up,
			// because screen y grows downward.
			float diffX = e1.getX() - e2.getX();
			float diffY = e1.getY() - e2.getY();

			// Counts as horizontal when the motion is mostly sideways and drifts under 100 px
			// vertically. It also needs more than 120 px of travel and more than 100 px/s of
			// speed.
			if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffY) < SWIPE_MAX_OFF_PATH)
			{
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					onRightToLeft();
					result = true;
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					onLeftToRight();
					result = true;
				}
			}
			else if (Math.abs(diffX) < SWIPE_MAX_OFF_PATH)
			{
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE)
				{
					onBottomToTop();
					result = false;
				}
				else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE)
				{
					onTopToBottom();
					result = false;
				}
			}

			return result;
		}
	}
}
