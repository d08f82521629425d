package com.galtenia.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtenia.Backend;

import de.melteNia.androidWeb.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void startLoadsTheStartTabAndHidesThePreview() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("PREFERENCE_AUTO_LOCATE_ON_STARTUP_22", false).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final WebView master = (WebView) activity.findViewById(R.id.webViewLeft);
		Backend.waitFor(() -> shadowOf(master).getLastLoadDataWithBaseURL() != null);
		String url = shadowOf(master).getLastLoadDataWithBaseURL().baseUrl;
		assertTrue(url, url.startsWith("http://m.flyers.example/android_xl/prospects"));
		assertTrue(shadowOf(master).getLastLoadDataWithBaseURL().data.contains("prospekt.php?id=112241"));
		shadowOf(master).getWebViewClient().onPageFinished(master, url);
		((MainActivity.Face) shadowOf(master).getJavascriptInterface("android")).onLoad();
		Backend.waitFor(() -> activity.findViewById(R.id.preview).getVisibility() == View.INVISIBLE);
		assertTrue(activity.getSupportActionBar().isShowing());
	}
}
