/*
 * Robolectric tests of ResourcesService, which syncs files under external storage at
 * LeafletApp/Resources against the server's list. ResourceManager saves and loads the
 * ResourcesInfo that records what is stored. Each test first prepares the stored state, then
 * starts the service with a single command and waits until it stops itself. Only then does it
 * check the files on disk, the requests Backend's server received, and the info that was saved
 * back.
 */
package com.galtenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.galtenia.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ResourcesServiceTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * The url is the server's resources path plus the local name, and that same local name is the
	 * file's relative path under Resources. The time is the value the sync compares.
	 */
	static ResourceItem item(String local, long time) {
		ResourceItem item = new ResourceItem();
		item.setUrl("http://mobile.leaflets.example/resources/" + local);
		item.setLocal(local);
		item.setTime(time);
		return item;
	}

	static void write(File file, String text) throws Exception {
		// Missing parent directories are created first, because the local paths contain subfolders
		// such as css/ and old/.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void syncDownloadsNewAndChangedCopiesUnchangedAndDropsRemoved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File resources = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Resources");
		ResourcesInfo old = new ResourcesInfo();
		old.getResourceItems().add(item("css/app.css", 1765800000));
		old.getResourceItems().add(item("js/app.js", 1700000000));
		old.getResourceItems().add(item("old/gone.txt", 1700000000));
		new ResourceManager(app).saveResourcesInfo(old);
		write(new File(resources, "css/app.css"), "kept css");
		write(new File(resources, "js/app.js"), "old js");
		write(new File(resources, "old/gone.txt"), "gone");

		// startCommand(0, 1) delivers one start with flags 0 and start id 1. The service stopping
		// itself is the signal that every file and the info have been written.
		final ServiceController<ResourcesService> service = Robolectric.buildService(ResourcesService.class).create().startCommand(0, 1);
		Backend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

		assertEquals("kept css", read(new File(resources, "css/app.css")));
		assertEquals("function onTabChangeComplete() {}", read(new File(resources, "js/app.js")));
		assertFalse(new File(resources, "old/gone.txt").exists());
		// No request under the css path proves that the unchanged item was kept from disk and not
		// fetched again.
		assertTrue(Backend.server.requests("mobile.leaflets.example/resources/css").isEmpty());
		ResourcesInfo stored = new ResourceManager(app).loadResourcesInfo();
		assertEquals(2, stored.getResourceItems().size());
		// Only two items remain once old/gone.txt is dropped, and the second stored item now
		// carries the new time of 1765800100.
		assertEquals(1765800100L, stored.getResourceItems().get(1).getTime());
	}

	@Test
	public void storedInfoOfAnotherKindIsNotReadAndTheSyncStartsAfresh() throws Exception {
		File info = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Resources.info");
		info.getParentFile().mkdirs();
		// The info file holds a serialized Date instead of a ResourcesInfo. The service must not
		// fail on it and must start as if nothing were stored.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(info));
		out.writeObject(new Date(0));
		out.close();

		final ServiceController<ResourcesService> service = Robolectric.buildService(ResourcesService.class).create().startCommand(0, 1);
		Backend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		File resources = new File(Environment.getExternalStorageDirectory(), "LeafletApp/Resources");
		// css/app.css now holds downloaded content, which shows that nothing was treated as an
		// unchanged local copy.
		assertEquals("body { font-family: sans-serif; }", read(new File(resources, "css/app.css")));
		assertEquals(2, new ResourceManager(RuntimeEnvironment.getApplication()).loadResourcesInfo().getResourceItems().size());
	}
}
