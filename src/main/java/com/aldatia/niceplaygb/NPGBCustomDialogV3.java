/*
 * Wraps one AlertDialog, built when the wrapper is constructed. Message and cancelable setters
 * apply straight to it. Its OK button forwards to the confirm listener held at click time.
 */
package com.aldatia.niceplaygb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Message dialog with one confirm button that runs the given listener. */
public class NPGBCustomDialogV3 {
    private final AlertDialog dialog;
    private View.OnClickListener confirmListener;

    public NPGBCustomDialogV3(Context context) {
        // Built once, so every setter and show act on the same dialog.
        dialog = new AlertDialog.Builder(context).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The listener is read when the button is clicked, so it may be set after
                        // show. It gets a null View, and no listener means the click only closes
                        // the dialog.
                        if (confirmListener != null) confirmListener.onClick(null);
                    }
                });
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setCustomDialogConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void show() {
        dialog.show();
    }
}
