package com.calnoza.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Small dialogs shared by the screens.
 */
public class CalnozaDialog {

	/**
	 * Shows a dialog with three buttons, each running its listener and then closing the dialog.
	 * The first is the positive button, the second the negative and the third the neutral one.
	 */
	public static void chooseDialog(Context context, String label1, DialogInterface.OnClickListener listener1,
			String label2, DialogInterface.OnClickListener listener2, String label3,
			DialogInterface.OnClickListener listener3) {
		new AlertDialog.Builder(context)
				.setPositiveButton(label1, listener1)
				.setNegativeButton(label2, listener2)
				.setNeutralButton(label3, listener3)
				.show();
	}

}
