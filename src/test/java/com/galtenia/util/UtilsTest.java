/*
 * Robolectric tests of Utils' static helpers, using files in a TemporaryFolder and a shadowed
 * LocationManager. They cover downscaled bitmap loading, recursive folder size and deletion, text
 * and number helpers, decoding a byte stream read in pieces, and choosing the last best location.
 */
package com.galtenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadBitmapHalvesUntilHalfTheImageFits() throws Exception {
		File file = folder.newFile("page.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 2000 x 1000 PNG: a 600 x 600 limit halves it once to 1000 x 500, while a 1200 x 1200
		// limit keeps the full 2000 width.
		Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Bitmap bitmap = Utils.loadBitmap(file.getPath(), 600f, 600f);
		assertEquals(1000, bitmap.getWidth());
		assertEquals(500, bitmap.getHeight());
		assertEquals(2000, Utils.loadBitmap(file.getPath(), 1200f, 1200f).getWidth());
	}

	@Test
	public void folderSizeAndDeletionWalkTheWholeTree() throws Exception {
		File root = folder.newFolder("root");
		new File(root, "a/b").mkdirs();
		Files.write(new File(root, "x.bin").toPath(), new byte[10]);
		Files.write(new File(root, "a/y.bin").toPath(), new byte[20]);
		Files.write(new File(root, "a/b/z.bin").toPath(), new byte[30]);
		// 10 + 20 + 30 bytes across nested folders gives 60. A file passed as the root gives 0,
		// not the file's length.
		assertEquals(60, Utils.getDirSize(root));
		assertEquals(0, Utils.getDirSize(new File(root, "x.bin")));
		// deleteFolder reports true and removes the root together with everything inside it.
		assertTrue(Utils.deleteFolder(root));
		assertFalse(root.exists());
	}

	@Test
	public void capitalizeFirstCapitalizesEveryWordAndEndsWithASpace() {
		// Each word gets an upper-case first letter and the rest in lower case, with a trailing
		// space. max and min take three ints, including a negative one.
		assertEquals("Mein Warenkorb ", Utils.capitalizeFirst("mein WARENKORB"));
		assertEquals(7, Utils.max(3, 7, -1));
		assertEquals(-1, Utils.min(3, 7, -1));
	}

	@Test
	public void streamToStringKeepsACharacterThatTwoReadsSplit() throws Exception {
		// The stream hands out at most 2 bytes per read. Where the default charset encodes ü in
		// more than one byte, a read can split the character, and the result must still equal
		// decoding all the bytes at once.
		byte[] text = "Gültig bis Sonntag".getBytes(Charset.defaultCharset());
		InputStream twoBytesARead = new ByteArrayInputStream(text) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		};
		assertEquals(new String(text, Charset.defaultCharset()), Utils.streamToString(twoBytesARead));
	}

	@Test
	public void lastBestLocationPrefersTheMostAccurateRecentFix() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no last known fixes at all, the result is null.
		assertNull(Utils.getLastBestLocation(RuntimeEnvironment.getApplication()));

		long now = System.currentTimeMillis();
		// The GPS fix is a minute old with accuracy 5, and the network fix is a second old with
		// accuracy 50. Latitude 1 shows that the more accurate fix wins over the newer one.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 5f, now - 60000));
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 50f, now - 1000));
		assertEquals(1.0, Utils.getLastBestLocation(RuntimeEnvironment.getApplication()).lat, 0);

		// fixes older than MIN_TIME_AGO give none
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 5f, now - Utils.MIN_TIME_AGO - 5000));
		// Both fixes are older than MIN_TIME_AGO, by 5 s and 1 s, so neither qualifies.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 50f, now - Utils.MIN_TIME_AGO - 1000));
		assertNull(Utils.getLastBestLocation(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Builds a Location with only a provider, latitude, accuracy and time set, the fields the
	 * selection above compares.
	 */
	static Location fix(String provider, double lat, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}
}
