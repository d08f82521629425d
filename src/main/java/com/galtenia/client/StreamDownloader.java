/*
 * Copies an input stream to an output stream in buffer-sized chunks and reports the percent done
 * to a listener after each read.
 */
package com.galtenia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamDownloader {

	public static final int DEFAULT_BUFFER_SIZE = 200 * 1024;
	private String T="StreamDownloader";
	
	private StreamListener streamListener;

	public void fillStream(InputStream is, OutputStream os, int filesize)
			throws IOException {
		fillStream(is, os, DEFAULT_BUFFER_SIZE, filesize);
	}

	public void fillStream(InputStream is, OutputStream os, int bufferSize,
			int filesize) throws IOException {
		// A negative filesize falls back to available(). A size of zero reports 0 every time. For
		// example, with filesize 1000 and 250 bytes read so far, the progress is 25.
		double size = filesize;
		if (size < 0.0) {
			size = is.available();
		}
		if (size < 0.0) {
			size = 0.0f;
		}
		int count;
		int publishProgress;
		byte data[] = new byte[bufferSize];
		double downloaded = 0;
		while ((count = is.read(data, 0, data.length)) != -1) {
			downloaded += count;

			if (size > 0.0f) {
				publishProgress = (int) ((downloaded / size) * 100);
			} else {
				publishProgress = 0;
			}
			// The listener must be set before copying, since it is called before every write.
			streamListener.onFileLoading(publishProgress);
			os.write(data, 0, count);
		}
	}

	public interface StreamListener {
		public void onFileLoading(int progress);
	}

	public void setStreamListener(StreamListener streamListener) {
		this.streamListener = streamListener;
	}

}
