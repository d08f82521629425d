/*
 * Stand-in for HoloEverywhere's Toast, which no registry serves: an android.widget.Toast, so the
 * code's Toast.makeText is Android's.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	public Toast(Context context) {
		super(context);
	}
}
