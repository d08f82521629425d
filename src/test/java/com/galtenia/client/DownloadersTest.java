/*
 * Tests three download classes against files the Backend rule serves and records. FileDownloader
 * runs a queue on its own after start(): it writes each key as a file in its folder, skips keys
 * whose file exists, keeps keys that point outside the folder out of it, deletes files older than
 * the clean time, and shows an error dialog when a download fails. ImagesManager downloads a
 * leaflet page and its neighbours into the LeafletApp/Prospekts cache and trims that cache by age
 * and total size. StreamDownloader copies a stream chunk by chunk and reports progress as a
 * percentage.
 */
package com.galtenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.galtenia.Backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** FileDownloader, ImagesManager and StreamDownloader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {

	/**
	 * The rule supplies the fake server, whose request log shows which files were actually
	 * fetched.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * Adding a digit and ".jpeg" gives page file 001 to 009 of this leaflet. Page 9 is the one the
	 * server lacks.
	 */
	static final String PAGE = "http://mobile.leaflets.example/Data/12/112241/06/00";

	/**
	 * The lists are synchronized so the test thread can safely read what the downloader's
	 * callbacks add.
	 */
	static class Recorder implements FileDownloader.DownloaderListener<String> {
		final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());

		public void onFileLoaded(String key) {
			loaded.add(key);
		}

		public void onFileLoading(int value) {
			progress.add(value);
		}
	}

	@Test
	public void downloaderServesTheQueueInOrderAndSkipsExistingFiles() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), "pages");
		dir.mkdirs();
		// p3 exists beforehand with one byte, so its download must be skipped and the file kept as
		// it is.
		Files.write(new File(dir, "p3").toPath(), new byte[] { 1 });
		final FileDownloader<String> downloader = new FileDownloader<String>(dir.getPath(), activity);
		final Recorder recorder = new Recorder();
		downloader.setDownloaderListener(recorder);
		// The downloader is started before anything is queued, and items are then served in the
		// order they were added.
		downloader.start();
		downloader.addInQueue("p1", PAGE + "1.jpeg");
		downloader.addInQueue("p3", PAGE + "3.jpeg");
		// This key would resolve to a file beside the folder. It is neither written there,
		// reported as loaded, nor fetched.
		downloader.addInQueue("../outside", PAGE + "4.jpeg");
		downloader.addInQueue("p2", PAGE + "2.jpeg");
		// Three reports are expected: p1, p3 and p2. p3 is reported even though it was not
		// fetched.
		Backend.waitFor(() -> recorder.loaded.size() == 3);
		assertEquals(List.of("p1", "p3", "p2"), recorder.loaded);
		// Across the whole queue the progress listener gets one report, 100.
		assertEquals(List.of(100), recorder.progress);
		assertTrue(downloader.isDownloaded("p1"));
		assertEquals(1, new File(dir, "p3").length());
		assertFalse(new File(dir.getParentFile(), "outside").exists());
		// Only pages 1 and 2 reached the server, which proves that p3 and the "../outside" entry
		// were never downloaded.
		assertEquals(List.of("mobile.leaflets.example/Data/12/112241/06/001.jpeg", "mobile.leaflets.example/Data/12/112241/06/002.jpeg"),
				Backend.server.requests("mobile.leaflets.example/Data"));
	}

	@Test
	public void downloaderCleansOldFilesAndReportsAFailedDownload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), "pages");
		// The subdirectory is there to show that cleaning removes only plain files.
		new File(dir, "sub").mkdirs();
		File old = new File(dir, "old");
		Files.write(old.toPath(), new byte[] { 1 });
		// old is 60 s old and the clean time is 30 s, so it is deleted while fresh survives.
		old.setLastModified(System.currentTimeMillis() - 60000);
		File fresh = new File(dir, "fresh");
		Files.write(fresh.toPath(), new byte[] { 1 });
		FileDownloader<String> downloader = new FileDownloader<String>(dir.getPath(), activity);
		final Recorder recorder = new Recorder();
		downloader.setDownloaderListener(recorder);
		downloader.setCleanTime(30000);
		downloader.start();
		// Page 9 is missing on the server, so this download fails, while p1 behind it still
		// completes.
		downloader.addInQueue("missing", PAGE + "9.jpeg");
		downloader.addInQueue("p1", PAGE + "1.jpeg");
		// These checks come without any wait, so cleaning must be finished by the time start() and
		// addInQueue() return.
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(new File(dir, "sub").exists());

		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(de.myprospekt.androidWeb.lib.R.string.io_alertdialog), shadowOf(dialog).getMessage().toString());
		assertFalse(downloader.isDownloaded("missing"));
		// the failed file is neither reported as loaded nor left behind as a temp file
		Backend.waitFor(() -> !recorder.loaded.isEmpty());
		assertEquals(List.of("p1"), recorder.loaded);
		assertEquals(List.of(), sortedNames(dir, "temp_"));
		// The error dialog's positive button finishes the activity, and idling the main looper
		// lets that run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Image i gets the id 112241_00i and one quality entry for each argument, in the order given.
	 * The two-zero padding only fits counts below 10.
	 */
	static ArrayList<ProspektImage> images(int count, String... qualities) {
		ArrayList<ProspektImage> images = new ArrayList<ProspektImage>();
		for (int i = 1; i <= count; i++) {
			ProspektImage image = new ProspektImage();
			image.setId("112241_00" + i);
			for (String quality : qualities) {
				ProspektImageQuality q = new ProspektImageQuality();
				q.setQuality(quality);
				q.setUrl("http://mobile.leaflets.example/Data/12/112241/" + quality + "/00" + i + ".jpeg");
				image.getQualities().add(q);
			}
			images.add(image);
		}
		return images;
	}

	@Test
	public void imagesManagerLoadsThePageWithItsNeighboursAndDropsOldCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File cache = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Prospekts");
		cache.mkdirs();
		// This file is one second older than ImagesManager.CLEAN_TIME, so the manager's cache
		// cleaning deletes it.
		File stale = new File(cache, "old_001_04");
		Files.write(stale.toPath(), new byte[] { 1 });
		stale.setLastModified(System.currentTimeMillis() - ImagesManager.CLEAN_TIME - 1000);
		final ImagesManager manager = new ImagesManager(activity);
		manager.setImages(images(4, "04", "02"));
		final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		manager.setImagesManagerListener(new ImagesManager.ImagesManagerListener() {
			public void onImageDownloaded(String imageId, String imageQualityId) {
				shown.add(imageId + "/" + imageQualityId);
			}
		});
		// Index 1 is the second image. It is reported first, then its neighbours 001 and 003 at
		// the first quality, 04, while 004 is not fetched.
		manager.start(1, false);
		Backend.waitFor(() -> shown.size() == 3);
		assertEquals("112241_002/04", shown.get(0));
		assertTrue(shown.containsAll(List.of("112241_001/04", "112241_003/04")));
		assertTrue(manager.isLoaded("112241_003", "04"));
		assertFalse(manager.isLoaded("112241_004", "04"));
		assertFalse(stale.exists());
		// a quality index past the image's qualities falls back to the first one
		assertEquals("04", manager.getImageQualityId("112241_001", 5));
		// an image number past the count falls back to the first image
		assertEquals("112241_001", manager.getImageId(4));
		// stop() ends the manager's work before the next test runs.
		manager.stop();
	}

	@Test
	public void imagesManagerDropsTheOldestFilesWhileTheCacheIsTooLarge() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File cache = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Prospekts");
		cache.mkdirs();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			// sparse files: 12 x 20 MB counts as 240 MB without filling the disk
			RandomAccessFile file = new RandomAccessFile(new File(cache, "page_" + i), "rw");
			// The files are created 60 s to 49 s old, so page_0 is the oldest and page_11 the
			// newest.
			file.setLength(20L * 1024 * 1024);
			file.close();
			new File(cache, "page_" + i).setLastModified(now - 60000 + i * 1000);
		}
		ImagesManager manager = new ImagesManager(activity);
		manager.setImages(images(1, "04"));
		// Starting and stopping at once shows that trimming has finished by the time start()
		// returns. Only the two newest files, 40 MB in total, are left.
		manager.start(0, true);
		manager.stop();
		assertEquals(List.of("page_10", "page_11"), sortedNames(cache, "page_"));
	}

	/**
	 * File.list gives no fixed order, so names are filtered and sorted before they are compared
	 * with an expected list.
	 */
	static List<String> sortedNames(File dir, String prefix) {
		List<String> names = new ArrayList<String>();
		for (String name : dir.list())
			if (name.startsWith(prefix))
				names.add(name);
		Collections.sort(names);
		return names;
	}

	@Test
	public void streamDownloaderReportsProgressPerChunk() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		StreamDownloader downloader = new StreamDownloader();
		downloader.setStreamListener(new StreamDownloader.StreamListener() {
			public void onFileLoading(int value) {
				progress.add(value);
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 10 bytes in chunks of 4 with a total of 10 give 4/10, 8/10 and 10/10, reported as 40, 80
		// and 100.
		downloader.fillStream(new ByteArrayInputStream(new byte[10]), out, 4, 10);
		assertEquals(List.of(40, 80, 100), progress);
		assertEquals(10, out.size());
		progress.clear();
		// With a total of -1, 8 bytes in chunks of 4 still give 50 and 100.
		downloader.fillStream(new ByteArrayInputStream(new byte[8]), new ByteArrayOutputStream(), 4, -1);
		assertEquals(List.of(50, 100), progress);
		progress.clear();
		// With a total of 0 there is one report of 0 and no division by zero.
		downloader.fillStream(new ByteArrayInputStream(new byte[3]), new ByteArrayOutputStream(), 4, 0);
		assertEquals(List.of(0), progress);
	}
}
