/*
 * Serializable record of one cached resource: the URL it comes from, its relative local path and a
 * long time stamp that is 0 until set.
 */
package com.galtenia.client;

import java.io.Serializable;

/**
 * One offline resource: its URL, its path under Resources/ and its time stamp.
 */
public class ResourceItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;
	private String local;
	private long time;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
