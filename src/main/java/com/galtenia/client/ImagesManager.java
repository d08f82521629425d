/*
 * Keeps a local cache of prospekt images in a folder on external storage, named from a string
 * resource, and feeds downloads for it. Two FileDownloaders share that folder and report back to
 * this manager. start removes files older than a day, trims the folder below a size limit, starts
 * the downloaders and queues the start image's first quality plus its neighbours. Every lookup
 * goes through the images list, so setImages or onRestoreInstanceState must come before start.
 * Finished downloads reach the ImagesManagerListener unless justLoad is set, and progress values
 * are kept for polling.
 */
package com.galtenia.client;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.galtenia.util.Log;
import com.galtenia.util.Utils;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImagesManager implements FileDownloader.DownloaderListener<DownloadedImageKey> {
	private static final String STATE_REMOTE_IMAGES = "STATE_REMOTE_IMAGES";
	private static final String STATE_DOWNLOADER_FIRST = "STATE_DOWNLOADER_FIRST";
	private static final String STATE_DOWNLOADER_SECOND = "STATE_DOWNLOADER_SECOND";
	private static final String STATE_PREOCESSED_IMAGES_KEYS = "STATE_PREOCESSED_IMAGES_KEYS";
	static final String T = "ImagesManager";

	/**
	 * 1 * 1024 * 1024 * 200 = 200 MB
	 */
	public static final long CLEAN_SIZE = 1024 * 1024 * 200;

	/**
	 * 1000 * 60 * 60 * 24 = 24 Hours
	 */
	public static final long CLEAN_TIME = 1000 * 60 * 60 * 24;

	private FileDownloader<DownloadedImageKey> downloaderFirst, downloaderSecond;

	private ArrayList<ProspektImage> images;

	private String baseDir;

	/**
	 * processedKeys dedups load, and processedNearestKeys dedups loadNearest; each key is acted on
	 * once per list.
	 */
	private ArrayList<DownloadedImageKey> processedKeys, processedNearestKeys;

	private ImagesManagerListener imagesManagerListener;
	/**
	 * Written from a downloader's worker thread through onFileLoading and read from other threads
	 * through getProgress, hence volatile.
	 */
	private volatile int progress = 0;
	/**
	 * When true, onFileLoaded stops forwarding finished downloads to the listener.
	 */
	private boolean justLoad = false;
	public ImagesManager(Activity activity) {
		String prospektsImagesDir = activity.getString(R.string.project_folder_name);
		baseDir = Environment.getExternalStorageDirectory() + "/"
				+ prospektsImagesDir + "/Prospekts/";
		

		File dirFile = new File(baseDir);
		if (!dirFile.exists())
			dirFile.mkdirs();
		
		this.downloaderFirst = new FileDownloader<DownloadedImageKey>(baseDir, activity);
		this.downloaderSecond = new FileDownloader<DownloadedImageKey>(baseDir, activity);

		this.downloaderFirst.setDownloaderListener(this);
		this.downloaderSecond.setDownloaderListener(this);

		this.processedNearestKeys = new ArrayList<DownloadedImageKey>();
		this.processedKeys = new ArrayList<DownloadedImageKey>();
	}

	private void deleteOldImages() {
		File dirFile = new File(baseDir);

		if (!dirFile.exists()) {
			return;
		}

		final long currentTime = System.currentTimeMillis();
		// Unlike the downloader's own cleaning, this filter does not skip directories.
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return (currentTime - file.lastModified() > CLEAN_TIME);

			}
		};

		File[] files = dirFile.listFiles(fileFilter);

		for (File f : files) {
			System.out.println("Deleting 1: " + f.getAbsolutePath());
			f.delete();
		}
	}

	/**
	 * Example: with 250 MB in the folder, the ten oldest entries are removed, the size is measured
	 * again, and the method repeats until the total is under CLEAN_SIZE or a pass removes nothing.
	 */
	private void deleteImagesListTail() {
		File dirFile = new File(baseDir);
		long totalSize = Utils.getDirSize(dirFile);
		Log.d(T, "Total space = " + totalSize / 2048.0);
	
		if (totalSize >= CLEAN_SIZE) {
			File[] images = dirFile.listFiles();

			// oldest files first
			Arrays.sort(images, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return new Long(object1.lastModified()).compareTo(object2.lastModified());
				}
			});

			// Deleting at most ten entries per pass lets the size be rechecked between batches; a pass
			// that deletes nothing ends the cleaning.
			boolean deleted = false;
			for (int i = 0; i < Utils.min(images.length, 10); i++) {
				System.out.println("Deleting 2: " + images[i].getAbsolutePath());
				deleted |= images[i].delete();
			}

			if (deleted)
				deleteImagesListTail();
		}
	}

	public void setImagesManagerListener(
			ImagesManagerListener imagesManagerListener) {
		this.imagesManagerListener = imagesManagerListener;
	}

	public void setImages(ArrayList<ProspektImage> images) {
		this.images = images;
	}

	/**
	 * Called with an index past the end, getImageId falls back to the first image. The quality-1
	 * id is only logged, and it falls back to quality 0 when an image has a single quality.
	 */
	public void start(int startImageNumber, boolean justLoad) {
		this.justLoad = justLoad;
		deleteOldImages();
		deleteImagesListTail();

		this.downloaderFirst.start();
		this.downloaderSecond.start();

		String imageId0 = getImageId(startImageNumber);
		String imageId0QualityId0 = getImageQualityId(imageId0, 0);
		
		String imageId0QualityId1 = getImageQualityId(imageId0, 1);

		Log.e(T, "imageId0QualityId0 "+imageId0QualityId0);
		Log.e(T, "imageId0QualityId1 "+imageId0QualityId1);
		
		downloaderFirst.addInQueue(
				new DownloadedImageKey(imageId0, imageId0QualityId0),
				getRemoteUrl(imageId0, imageId0QualityId0));
		Log.e(T, "Load start");
		loadNearest(imageId0, imageId0QualityId0);
	}

	public void stop() {
		downloaderFirst.stop();
		downloaderSecond.stop();
	}

	/**
	 * A key already in processedKeys is ignored. That list is not in the saved state, so a new
	 * instance restored from a Bundle starts with it empty.
	 */
	public void load(String imageId, String imageQualityId) {
		DownloadedImageKey downloadedImageKey = new DownloadedImageKey(imageId,
				imageQualityId);

		if (!processedKeys.contains(downloadedImageKey)) {
			Log.e(T, "Load first image"+imageId+" "+imageQualityId);
			processedKeys.add(downloadedImageKey);
			downloaderFirst.addInQueue(
					new DownloadedImageKey(imageId, imageQualityId),
					getRemoteUrl(imageId, imageQualityId));
		}
	}

	/**
	 * Queues the first quality of the next and previous image.
	 */
	public void loadNearest(String imageId, String imageQualityId) {
		DownloadedImageKey downloadedImageKey = new DownloadedImageKey(imageId,
				imageQualityId);

		boolean contains = processedNearestKeys.contains(downloadedImageKey);
		if (!contains) {
			processedNearestKeys.add(downloadedImageKey);
			Log.d(T, "loadNearest " + imageId + " " + imageQualityId);
			// Example: with five images, a call for index 2 at quality 0 queues the first quality
			// of index 3, then of index 1. The queue is first in, first out, so next is fetched
			// before previous; other qualities queue nothing.
			int imageIndex = findImageIndex(imageId);
			int imageQualityIndex = findImageQualityIndex(imageId, imageQualityId);

			if (imageQualityIndex == 0 && imageIndex != images.size() - 1) {

				String nextImageId = getImageId(imageIndex + 1);
				String nextImageQualityId = getImageQualityId(nextImageId, 0);
				Log.e(T, "Load zoom quality");
				downloaderFirst.addInQueue(new DownloadedImageKey(nextImageId,
						nextImageQualityId), getRemoteUrl(nextImageId,
						nextImageQualityId));
			}

			if (imageQualityIndex == 0 && imageIndex != 0) {
				String nextImageId = getImageId(imageIndex - 1);
				String nextImageQualityId = getImageQualityId(nextImageId, 0);
				Log.e(T, "Load prev image");
				downloaderFirst.addInQueue(new DownloadedImageKey(nextImageId,
						nextImageQualityId), getRemoteUrl(nextImageId,
						nextImageQualityId));
				
			}
		}
	}

	public int getImagesCount() {
		if (this.images != null){
			return images.size();
		}else{
			return 0;
		}
	}

	public int getImagesQuialityCount(String imageId) {
		return images.get(findImageIndex(imageId)).getQualities().size();
	}

	/**
	 * A null list gives "", and an index out of range gives the first image's id, or "" when the
	 * list is empty.
	 */
	public String getImageId(int index) {
		String id = "";
		try{
			id =  images.get(index).getId();
		}catch(NullPointerException  e){
			e.printStackTrace();
			id = "";
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			for (ProspektImage image: images){
				id = image.getId(); 
				break;
			}
		}
		return id;
	}

	/**
	 * An index past the image's quality list falls back to quality 0: with qualities [a, b], index
	 * 5 returns a.
	 */
	public String getImageQualityId(String imageId, int index) {
		if (index >= images.get(findImageIndex(imageId)).getQualities().size())
			return images.get(findImageIndex(imageId)).getQualities().get(0)
					.getQuality();

		return images.get(findImageIndex(imageId)).getQualities().get(index)
				.getQuality();
	}

	public boolean isLoaded(String imageId, String imageQualityId) {
		return new File(getLocalPath(imageId, imageQualityId)).exists();
	}

	/**
	 * Builds the same path as FileDownloader.getFileName from the same base directory and key
	 * string, so isLoaded agrees with the downloaders' isDownloaded.
	 */
	public String getLocalPath(String imageId, String imageQualityId) {
		return new File(baseDir, new DownloadedImageKey(imageId, imageQualityId).toString()).getAbsolutePath();
	}

	/**
	 * An unknown quality id gives index -1, and the get call then throws
	 * IndexOutOfBoundsException.
	 */
	public String getRemoteUrl(String imageId, String imageQualityId) {
		int imageIndex = findImageIndex(imageId);
		int imageQualityIndex = findImageQualityIndex(imageId, imageQualityId);

		return images.get(imageIndex).getQualities().get(imageQualityIndex)
				.getUrl();
	}

	/**
	 * A linear search that returns the first matching position, or -1 when no image has that id.
	 */
	public int findImageIndex(String imageId) {
		int index = 0;
		for (ProspektImage image : images) {
			if (image.getId().equals(imageId)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public int findImageQualityIndex(String imageId, String imageQualityId) {
		int index = 0;
		for (ProspektImageQuality q : images.get(findImageIndex(imageId))
				.getQualities()) {
			if (q.getQuality().equals(imageQualityId)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public int getImageQualityWidth(String imageId, String imageQualityId) {
		int imageIndex = findImageIndex(imageId);
		int imageQualityIndex = findImageQualityIndex(imageId, imageQualityId);

		return images.get(imageIndex).getQualities().get(imageQualityIndex)
				.getWidth();
	}

	public int getImageQualityHeight(String imageId, String imageQualityId) {
		int imageIndex = findImageIndex(imageId);
		int imageQualityIndex = findImageQualityIndex(imageId, imageQualityId);

		return images.get(imageIndex).getQualities().get(imageQualityIndex)
				.getHeight();
	}

	/**
	 * Reports only that an image list is set, not that the downloaders are running.
	 */
	public boolean isStarted() {
		return this.images != null;
	}

	/**
	 * processedKeys is not saved, only processedNearestKeys, along with the images and both
	 * downloaders' state.
	 */
	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(STATE_REMOTE_IMAGES, images);

		bundle.putBundle(STATE_DOWNLOADER_FIRST,
				downloaderFirst.onSaveInstanceState());
		bundle.putBundle(STATE_DOWNLOADER_SECOND,
				downloaderSecond.onSaveInstanceState());

		bundle.putSerializable(STATE_PREOCESSED_IMAGES_KEYS,
				processedNearestKeys);

		return bundle;
	}

	public void onRestoreInstanceState(Bundle bundle) {
		this.images = (ArrayList<ProspektImage>) bundle
				.getSerializable(STATE_REMOTE_IMAGES);
		this.downloaderFirst.onRestoreInstanceState(bundle
				.getBundle(STATE_DOWNLOADER_FIRST));
		this.downloaderSecond.onRestoreInstanceState(bundle
				.getBundle(STATE_DOWNLOADER_SECOND));
		this.processedNearestKeys = (ArrayList<DownloadedImageKey>) bundle
				.getSerializable(STATE_PREOCESSED_IMAGES_KEYS);
	}

	/**
	 * Runs on a downloader's worker thread once the file is in place, also when it was there
	 * already. A failed download is not reported.
	 */
	@Override
	public void onFileLoaded(DownloadedImageKey key) {
		Log.d(T, "Downloaded " + key);
		// The listener is called on the downloader's worker thread, not the UI thread.
		if (!justLoad && imagesManagerListener != null)
		imagesManagerListener.onImageDownloaded(key.getImageId(),
				key.getQualityId());

	}

	@Override
	public void onFileLoading(int value) {
		setProgress(value);
		
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public static interface ImagesManagerListener {
		public void onImageDownloaded(String imageId, String imageQualityId);
	}

}
