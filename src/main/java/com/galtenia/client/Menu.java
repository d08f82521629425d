/*
 * Serializable holder of the server's tab list, the index of the tab to show first and a flag for
 * dropping cached content; items stays null until set.
 */
package com.galtenia.client;

import java.io.Serializable;
import java.util.List;

/**
 * The menu that Device/register returns: its tabs, the start tab and the cache flag.
 */
public class Menu implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<MenuItem> items;
	/**
	 * 0 until set; nothing here checks it against the size of items.
	 */
	private int startIndex;
	private boolean clearCache;

	public List<MenuItem> getItems() {
		return items;
	}

	public void setItems(List<MenuItem> items) {
		this.items = items;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public boolean isClearCache() {
		return clearCache;
	}

	public void setClearCache(boolean clearCache) {
		this.clearCache = clearCache;
	}
}
