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
	public static void chooseDialog(Context context, String positiveLabel, DialogInterface.OnClickListener positiveListener,
			String negativeLabel, DialogInterface.OnClickListener negativeListener, String neutralLabel,
			DialogInterface.OnClickListener neutralListener) {
		new AlertDialog.Builder(context)
				.setPositiveButton(positiveLabel, positiveListener)
				.setNegativeButton(negativeLabel, negativeListener)
				.setNeutralButton(neutralLabel, neutralListener)
				.show();
	}

}
