/*
 * Stand-in for HoloEverywhere's AlertDialog, which no registry serves in the form the code uses:
 * an android.app.AlertDialog whose Builder takes the settings the code makes and hands them on.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private final Context context;
		private final int theme;
		private CharSequence title;
		private CharSequence message;
		private View customTitle;
		private View view;
		private boolean cancelable = true;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int theme) {
			this.context = context;
			this.theme = theme;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			message = context.getText(messageId);
			return this;
		}

		public Builder setCustomTitle(View customTitle) {
			this.customTitle = customTitle;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context, theme);
			if (customTitle != null)
				dialog.setCustomTitle(customTitle);
			else
				dialog.setTitle(title);
			if (message != null)
				dialog.setMessage(message);
			if (view != null)
				dialog.setView(view);
			if (positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
