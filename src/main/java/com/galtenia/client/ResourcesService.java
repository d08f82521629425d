/*
 * Refreshes the app's resource files from a server on a background thread, then stops the service.
 * The server's resource list is compared by URL with the locally saved list. New and changed items
 * are downloaded into a temporary folder, and unchanged items are copied there from the current
 * folder. The current folder is then replaced by the temporary one, and the server list is saved
 * as the new local list.
 */
package com.galtenia.client;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.galtenia.NoInternetConnectionException;
import com.galtenia.util.Log;
import com.galtenia.util.Utils;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ResourcesService extends Service {

	static final String T = "ResourcesService";
	/**
	 * Set on the first start command so that later start commands arriving while the update thread
	 * runs do not start a second update.
	 */
	private boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(T, "Start command received");
		if (!started) {
			started = true;
			new Thread("Resources update thread") {
				public void run() {
					update();
					// Runs after update returns, whether it finished the swap or returned early.
					stopSelf();
				}
			}.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void update() {
		Log.d(T, "Updating started");

		String projectFolderName = getString(R.string.project_folder_name);
		File projectFolder = new File(
				Environment.getExternalStorageDirectory(), projectFolderName);
		// Both folders live in the same project folder on external storage, so a rename can move
		// the finished set into place.
		File resourcesFolder = new File(projectFolder, ResourceManager.RESOURCES_FOLDER_NAME);
		File tempResourcesFolder = new File(projectFolder, "Resources_temp");
		resourcesFolder.mkdirs();
		// leftovers of an earlier run that failed midway are not swapped in
		Utils.deleteFolder(tempResourcesFolder);
		tempResourcesFolder.mkdirs();

		// 1. infos vom server holen
		Client client;
		try {
			client = new Client(getApplicationContext());
		} catch (NoInternetConnectionException e) {
			// With no connection, nothing is touched: the old folder and the saved info stay as
			// they are.
			return;
		}
		ResourceManager resourceManager = new ResourceManager(this);

		try {
			ResourcesInfo serverResourcesInfo = client.getResourcesInfo();
			ResourcesInfo currentResourcesInfo = resourceManager
					.loadResourcesInfo();

			// 2. Unterschied der infos feststellen
			List<ResourceItem> newItems = new ArrayList<ResourceItem>();
			List<ResourceItem> updatedItems = new ArrayList<ResourceItem>();
			List<ResourceItem> unmodifiedItems = new ArrayList<ResourceItem>();

			// Server items are matched to saved items by URL: a different time means updated, the
			// same time means unmodified, and no match (or no saved info) means new. For example,
			// with server {a@5, b@7} and saved {a@5, b@6, c@1}, a is copied and b is downloaded. c
			// is neither, so it is gone after the swap.
			for (ResourceItem serverItem : serverResourcesInfo
					.getResourceItems()) {
				boolean newItem = true;

				if (currentResourcesInfo != null) {
					for (ResourceItem currentItem : currentResourcesInfo
							.getResourceItems()) {
						if (serverItem.getUrl().equals(currentItem.getUrl())) {
							if (serverItem.getTime() != currentItem.getTime()) {
								updatedItems.add(serverItem);
							} else {
								unmodifiedItems.add(serverItem);
							}
							newItem = false;
						}
					}
				}

				if (newItem)
					newItems.add(serverItem);
			}

			// 3. neue Ressourcen runterladen
			for (ResourceItem item : newItems) {
				downloadResource(item, tempResourcesFolder);
			}

			// 4. veränderte Ressourcen runterladen

			for (ResourceItem item : updatedItems) {
				downloadResource(item, tempResourcesFolder);
			}

			// 5. unveraenderte Ressourcen von alten Ressourcensammlung kopieren
			for (ResourceItem item : unmodifiedItems) {
				// The temporary folder started empty, so unchanged files must be copied over or
				// they would be lost in the swap.
				copyResource(item, resourcesFolder, tempResourcesFolder);
			}

			// 6. RessourcenSammlung ersetzen
			boolean deletedSuccessfull = Utils.deleteFolder(resourcesFolder);
			if (deletedSuccessfull) {
				tempResourcesFolder.renameTo(resourcesFolder);
				// neue Ressourceninfos abspeichern
				resourceManager.saveResourcesInfo(serverResourcesInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadResource(ResourceItem item, File rootFolder)
			throws IOException {
		File file = resolveInside(rootFolder, item.getLocal());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			fos = new FileOutputStream(file);
			URL url = new URL(item.getUrl());
			URLConnection connection = url.openConnection();
			is = connection.getInputStream();
			Utils.fillStream(is, fos, 0);

		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	private void copyResource(ResourceItem item, File src, File dest)
			throws IOException {
		File fileSrc = resolveInside(src, item.getLocal());
		File fileDest = resolveInside(dest, item.getLocal());
		if (!fileDest.getParentFile().exists()) {
			fileDest.getParentFile().mkdirs();
		}
		if (!fileDest.exists()) {
			fileDest.createNewFile();
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(fileSrc);
			fos = new FileOutputStream(fileDest);
			Utils.fillStream(fis, fos, 0);
		} finally {

			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Requiring the
	 * separator after the root keeps a sibling such as "Resources2/x" from passing a "Resources"
	 * prefix. A local path of "../x", or one naming the root itself, throws.
	 */
	private static File resolveInside(File rootFolder, String local)
			throws IOException {
		File file = new File(rootFolder, local);
		String rootPath = rootFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(rootPath + File.separator)) {
			throw new IOException("Resource path outside of folder: " + local);
		}
		return file;
	}
}
