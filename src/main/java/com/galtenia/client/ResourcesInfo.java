/*
 * Serializable list holder. The list is created with the object and getResourceItems returns it
 * uncopied, so callers add and remove items through it.
 */
package com.galtenia.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline resources the server lists, as stored in Resources.info.
 */
public class ResourcesInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<ResourceItem> resourceItems = new ArrayList<ResourceItem>();

	public List<ResourceItem> getResourceItems() {
		return resourceItems;
	}
}
