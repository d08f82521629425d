package com.galtenia.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import de.melteNia.androidWeb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class WebPopupActivityTest {

	@Test
	public void popupLoadsItsUrlKeepsLinksInsideAndStepsBack() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPopupActivity.class)
				.putExtra("EXTRA_URL", "http://m.flyers.example/android_xl/more");
		WebPopupActivity activity = Robolectric.buildActivity(WebPopupActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals("http://m.flyers.example/android_xl/more", shadowOf(webView).getLastLoadedUrl());
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(0, menu.size());

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.flyers.example/product/501"));
		assertEquals("http://m.flyers.example/product/501", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.imageView_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
