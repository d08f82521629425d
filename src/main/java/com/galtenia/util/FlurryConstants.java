/*
 * Event name strings and a log tag; several values end in one or two spaces, which belong to the
 * string wherever it is used.
 */
package com.galtenia.util;

public class FlurryConstants {
	public static final String T = "FlurryConstants";
	
	public static final String OPEN_BROCHURE = "open_brochure";
	
	public static final String BROCHURE_OPEN_OVERLAY = "brochure_open_overlay";
	
	public static final String BROCHURE_OPEN_THUMBNAILS = "brochure_open_thumbnails ";
	
	public static final String BROCHURE_OPEN_BRANCHES  = "brochure_open_branches ";
	
	public static final String MENU_ACTION  = "menu_action ";
	
	public static final String ACTIONBAR_CLICK  = "actionbar_click  ";
	
	public static final String OVERLAY_ACTION = "overlay_action ";
}
