/*
 * Indeterminate spinner dialog, made only through createDialog.
 */
package com.aldatia.niceplaygb;

import android.app.ProgressDialog;
import android.content.Context;

/** Spinner dialog shown while the payment talks to the servers. */
@SuppressWarnings("deprecation")
public class NPGBCustomProgressDialogV3 extends ProgressDialog {

    /**
     * Private, so every instance goes through createDialog and is indeterminate.
     */
    private NPGBCustomProgressDialogV3(Context context) {
        super(context);
    }

    public static NPGBCustomProgressDialogV3 createDialog(Context context) {
        NPGBCustomProgressDialogV3 dialog = new NPGBCustomProgressDialogV3(context);
        dialog.setIndeterminate(true);
        return dialog;
    }
}
