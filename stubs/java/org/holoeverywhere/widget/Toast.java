/*
 * Stand-in for HoloEverywhere's Toast: makeText_2, which the code calls and no served
 * HoloEverywhere has, hands on to android.widget.Toast.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast {

	public static android.widget.Toast makeText_2(Context context, CharSequence text, int duration) {
		return android.widget.Toast.makeText(context, text, duration);
	}
}
