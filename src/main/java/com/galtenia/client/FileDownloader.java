/*
 * Downloads files from URLs into one directory on a background thread and names each file after
 * its key's toString. Callers queue key and URL pairs with addInQueue. One worker thread at a
 * time, started on demand and locking on the queue object, takes them oldest first, writes each to
 * a temporary file, renames it into place and tells the DownloaderListener. Queued items are
 * processed only after start has set the started flag, and stop only clears it. The queue,
 * directory, clean time and flag can be saved to and restored from a Bundle.
 */
package com.galtenia.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galtenia.util.Log;
import com.galtenia.util.Utils;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.holoeverywhere.app.AlertDialog;

public class FileDownloader<T> implements Serializable, StreamDownloader.StreamListener, Utils.ProgressListener {
	private static final long serialVersionUID = 1L;

	private static final String STATE_QUEUE = "STATE_QUEUE";
	private static final String STATE_CLEANTIME = "STATE_CLEANTIME";
	private static final String STATE_DOWNLOAD_DIR = "STATE_DOWNLOADDIR";
	private static final String STATE_STARTED = "STATE_STARTED";
	private Activity activity;
	private String logTag = "FileDownloader";
	private DownloaderListener<T> downloaderListener;
	private String baseDir;
	/**
	 * A value of -1 turns cleaning off; any other value is a maximum file age in milliseconds.
	 */
	private long cleanTime = -1;
	private Thread thread;
	private Queue<T> queue = new Queue<T>();
	private boolean started = false;
	public static boolean image_exists = false;

	public FileDownloader(String path, Activity activity) {
		baseDir = path;
		this.activity = activity;
	}

	/**
	 * Cleaning runs before the flag is set and before the worker starts.
	 */
	public void start() {
		cleanFiles();
		this.started = true;
		internalStart();
	}

	/**
	 * The worker finishes its current download, sees the flag at the next loop check and exits;
	 * queued elements stay for the next start.
	 */
	public void stop() {
		this.started = false;

	}

	public boolean isDownloaded(T key) {
		return new File(getFileName(key)).exists();
	}

	/**
	 * If this is called before start, the new worker sees started false and exits at once, so the
	 * element waits. A duplicate key is not rejected; its second turn finds the file present and
	 * only reports progress 100.
	 */
	public void addInQueue(T key, String fileUrl) {
		synchronized (queue) {
			queue.add(new Element<T>(key, fileUrl));
		}
		internalStart();
	}

	/**
	 * The URL is null because Element.equals compares keys only; LinkedList.remove drops the first
	 * matching entry, and an element already taken by the worker is not affected.
	 */
	public void removeFromQueur(T key) {
		synchronized (queue) {
			queue.remove(new Element<T>(key, null));
		}
	}

	/**
	 * Holding the queue lock keeps this check-and-create atomic with the worker clearing thread
	 * when the queue runs empty.
	 */
	private void internalStart() {
		synchronized (queue) {
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(new Downloader());
				thread.setName("FileDownloader");
				thread.start();
			}
		}
	}

	/**
	 * Keys whose strings match share one file, so the second is treated as already downloaded.
	 */
	private String getFileName(T key) {
		return new File(baseDir, key.toString()).getAbsolutePath();
	}

	/**
	 * The trailing separator keeps a sibling such as /a/bc from passing for base /a/b; a key like
	 * "../x" resolves to /a/x and is rejected.
	 */
	private boolean isInsideBaseDir(File file) throws IOException {
		String base = new File(baseDir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Example: with cleanTime 86400000, a file last modified 25 hours ago is deleted, while
	 * directories are kept.
	 */
	private void cleanFiles() {
		if (cleanTime == -1)
			return;

		File dirFile = new File(baseDir);
		if (dirFile.exists()) {

			final long currentTime = System.currentTimeMillis();
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File file) {
					return 
							!file.isDirectory()
							&& (currentTime - file.lastModified() > cleanTime);
				}
			};

			File[] toRemoveFiles = dirFile.listFiles(fileFilter);

			for (File f : toRemoveFiles) {
				f.delete();
			}
		}
	}

	public boolean get_image_exists() {
		return image_exists;
	}
	public void set_image_exists() {
		image_exists = true;
	}
	private void downloadFile(Element<T> element) throws IOException {
		if (!isInsideBaseDir(new File(getFileName(element.key))))
			throw new IOException("Invalid file name: " + element.key);
		// An existing file skips the network entirely and counts as fully loaded.
		if (new File(getFileName(element.key)).exists()) {
			onFileLoading(100);
			return;
		}

		File baseDirFile = new File(baseDir);
		if (!baseDirFile.exists())
			baseDirFile.mkdirs();

		// Writing to a temporary file means a partial download never sits under the final name
		// that isDownloaded checks.
		File tempFile = new File(baseDir, "temp_" + System.currentTimeMillis());
		OutputStream out = null;
		InputStream in = null;
		try {
			tempFile.createNewFile();
			out = new FileOutputStream(tempFile);

			URL url = new URL(element.fileUrl);
			
			URLConnection connection = url.openConnection();
			Log.e(logTag, "connection "+connection.getHeaderField("Content-length"));
			int contentSize = 0;
			// Keys whose string ends in "99" go through StreamDownloader with this object as
			// listener and the content length, connecting again when the length is not known yet;
			// the other path passes 0 as the size.
			if (element.key.toString().endsWith("99")) {
				contentSize = connection.getContentLength();
			
			
				if (contentSize < 0) {
					connection.connect();
					contentSize = connection.getContentLength();
					Log.e(logTag, "second connection "+connection.getContentType());
				
					Log.e(logTag, "second connection "+connection.getHeaderField("Content-length"));
					Log.e(logTag, "second connection "+connection.getContent());
				}
				
				in = connection.getInputStream();
				StreamDownloader s_download = new StreamDownloader();
				s_download.setStreamListener(this);
				s_download.fillStream(in, out, contentSize);
			}else{
				in = connection.getInputStream();
				Utils.fillStream(in, out, contentSize);
			}

			tempFile.renameTo(new File(getFileName(element.key)));
		} catch (IOException e) {
			e.printStackTrace();
			showIOCorruptionDialog(activity);
			tempFile.delete();
			throw e;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Only waiting elements count; the worker removes an element from the queue before downloading
	 * it.
	 */
	public boolean isInQueue(T key) {
		synchronized (queue) {
			return queue.contains(key);
		}
	}

	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(STATE_STARTED, started);
		bundle.putString(STATE_DOWNLOAD_DIR, baseDir);
		bundle.putLong(STATE_CLEANTIME, cleanTime);
		bundle.putSerializable(STATE_QUEUE, queue);
		return bundle;
	}

	/**
	 * Restoring starts no worker; a later start or addInQueue does that.
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		this.started = bundle.getBoolean(STATE_STARTED);
		this.baseDir = bundle.getString(STATE_DOWNLOAD_DIR);
		this.cleanTime = bundle.getLong(STATE_CLEANTIME);
		this.queue = (Queue<T>) bundle.getSerializable(STATE_QUEUE);
	}

	private class Downloader implements Runnable {

		@Override
		public void run() {
			while (started) {
				Element<T> element = null;
				synchronized (queue) {
					element = queue.remove();
					// Cleared under the lock, so an add that comes now starts a new worker.
					if (element == null)
						thread = null;
				}
				if (element == null)
					break;
				try {
					downloadFile(element);
					if (downloaderListener != null) 
						downloaderListener.onFileLoaded(element.key);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static interface DownloaderListener<T> {
		public void onFileLoaded(T key);
		public void onFileLoading(int value);
	}

	/**
	 * Equality ignores the URL and compares keys only.
	 */
	private static class Element<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		public T key;
		public String fileUrl;

		public Element(T key, String fileUrl) {
			this.key = key;
			this.fileUrl = fileUrl;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Element<?>))
				return false;
			Element<T> other = (Element<T>) o;

			return this.key.equals(other.key);
		}

		@Override
		public String toString() {
			return "" + key;
		}
		
		
	}

	/**
	 * add puts at the head and remove takes from the tail, so the order is first in, first out:
	 * adding A then B gives [B, A], and remove returns A.
	 */
	private static class Queue<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		public LinkedList<Element<T>> list = new LinkedList<FileDownloader.Element<T>>();

		public Element<T> remove() {
			if (list.size() == 0)
				return null;
			return list.removeLast();
		}

		public void add(Element<T> element) {
			list.addFirst(element);
		}

		public void remove(Element<T> element) {
			list.remove(element);
		}

		public String toString() {
			return list.toString();
		}

		public boolean contains(T key) {
			for (Element<T> el : list) {
				if (el.key.equals(key)) {
					return true;
				}
			}
			return false;
		}

	}

	public void setDownloaderListener(DownloaderListener<T> downloaderListener) {
		this.downloaderListener = downloaderListener;
	}

	public void setCleanTime(long cleanTime) {
		this.cleanTime = cleanTime;
	}

	/**
	 * Forwards a progress value to the listener; downloadFile itself sends 100 when the file
	 * already exists.
	 */
	public void onFileLoading(int progress) {
		if (downloaderListener != null) this.downloaderListener.onFileLoading(progress);
		
	}
	/**
	 * The dialog cannot be dismissed and its only button finishes the activity; with a null
	 * activity nothing is shown.
	 */
	private void showIOCorruptionDialog(final Activity activity) {
		if (activity != null){
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.io_alertdialog)
			       .setCancelable(false)
			       .setTitle("InitialisierungsProblem ")
			       .setPositiveButton("Beenden", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                activity.finish();     
			           }
			       });			
			// Downloads run on the worker thread; the dialog must be shown on the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					builder.show();
				}
			});
		}
	}
}
