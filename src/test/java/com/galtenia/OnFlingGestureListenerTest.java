/*
 * Feeds an OnFlingGestureListener hand-built down, move and up events and records which of its
 * four direction callbacks fire, in order, in the shared seen list. The fling helper calls onTouch
 * directly, so the first half checks only how the listener sorts a gesture. The second half
 * attaches the same listener to a plain View inside a laid-out FrameLayout and dispatches through
 * the parent, so the events must reach the child through normal dispatch. seen is cleared between
 * the halves because each half asserts the complete list.
 */
package com.galtenia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnFlingGestureListenerTest {

	/**
	 * Callbacks append here in the order they fire, and the assertions compare the whole list, so
	 * a stray or missing callback changes the result.
	 */
	final List<String> seen = new ArrayList<String>();

	/**
	 * All three events share one downTime and are 20 ms apart, so the listener sees one gesture.
	 * The move sits at the midpoint: for 300,200 to 50,210 it lands at 175,205.
	 */
	void fling(OnFlingGestureListener listener, View view, float x1, float y1, float x2, float y2) {
		long start = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y1, 0));
		listener.onTouch(view, MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		listener.onTouch(view, MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void flingsAreSortedIntoTheirFourDirections() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity);
		OnFlingGestureListener listener = new OnFlingGestureListener(activity) {
			public void onLeftToRight() {
				seen.add("right");
			}

			public void onRightToLeft() {
				seen.add("left");
			}

			public void onBottomToTop() {
				seen.add("up");
			}

			public void onTopToBottom() {
				seen.add("down");
			}
		};
		// dx is -250 and dy is +10, so this is mostly horizontal and moving left, which is
		// recorded as "left". The next line mirrors it with dx +250 for "right".
		fling(listener, view, 300, 200, 50, 210);
		fling(listener, view, 50, 200, 300, 190);
		// Here dy is -300 (moving up) and dx only 10, giving "up". The next line, with dy +300,
		// gives "down".
		fling(listener, view, 150, 400, 160, 100);
		fling(listener, view, 150, 100, 140, 400);
		// too short, and too slanted to count as sideways
		fling(listener, view, 150, 200, 200, 200);
		// dx 200 and dy 150.
		fling(listener, view, 0, 0, 200, 150);
		assertEquals(List.of("left", "right", "up", "down"), seen);

		// attached to a view that is not clickable, which gets its events through its parent
		seen.clear();
		// The listener is set on the child, so only the framework's dispatch can deliver the
		// events to it.
		view.setOnTouchListener(listener);
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(view, new FrameLayout.LayoutParams(400, 400));
		// Measure and layout give the child bounds of 0,0 to 400,400. Without them the child has
		// zero size, the parent finds no child under (300,200), and nothing reaches the listener.
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 400);
		long start = SystemClock.uptimeMillis();
		// These are the same coordinates as the first direct fling, so the expected result is
		// again a single "left".
		parent.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 200, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 175, 205, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 50, 210, 0));
		assertEquals(List.of("left"), seen);
	}
}
