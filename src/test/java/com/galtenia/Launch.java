/*
 * launch waits for MainActivity to give the master WebView its first page, then fires
 * onPageFinished and the page's onLoad bridge call itself. It waits until the preview view turns
 * INVISIBLE before reading the menu list and drawing the window. NATIVE graphics mode makes the
 * decor view render real pixels for the PNG.
 */
package com.galtenia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.galtenia.client.MenuItem;
import com.galtenia.xl.MainActivity;

import de.melteNia.androidWeb.R;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the stub server, then MainActivity as Android would. It plays the WebView
 * engine's part for the start page, prints the menu and the loaded page's URL, and writes a
 * screenshot to target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void launch() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebView master = (WebView) activity.findViewById(R.id.webViewLeft);
		// Polls, with real sleeps, until loadDataWithBaseURL has been called at least once; the
		// base URL recorded there is the start page printed later.
		Backend.waitFor(() -> shadowOf(master).getLastLoadDataWithBaseURL() != null);
		String url = shadowOf(master).getLastLoadDataWithBaseURL().baseUrl;
		shadowOf(master).getWebViewClient().onPageFinished(master, url);
		Backend.script(master, "android", "onLoad");
		Backend.waitFor(() -> activity.findViewById(R.id.preview).getVisibility() == View.INVISIBLE);

		ListView menu = (ListView) activity.findViewById(R.id.listView_menu);
		System.out.println("Menu:");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object entry = menu.getAdapter().getItem(i);
			// Entries that are not MenuItem objects print in brackets through their toString.
			System.out.println(entry instanceof MenuItem ? "  " + ((MenuItem) entry).getName() + "  " + ((MenuItem) entry).getUrl() : "[" + entry + "]");
		}
		System.out.println("Start page: " + url);

		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a width or height of zero would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/launch.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/launch.png");
	}
}
