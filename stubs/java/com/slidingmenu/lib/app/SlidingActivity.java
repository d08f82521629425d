/*
 * Stand-in for SlidingMenu's SlidingActivity (ActionBarSherlock variant), which no registry
 * serves: an ActionBarSherlock activity whose content view is a SlidingMenu holding the content
 * layout and the behind (menu) layout, so findViewById finds the views of both.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends SherlockActivity {

	private SlidingMenu slidingMenu;
	private boolean slidingActionBarEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		slidingActionBarEnabled = enabled;
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
