/*
 * Shows an AlertDialog with a message and two buttons whose texts come from the fragment's
 * arguments. Each button forwards its click to the listener set for it. The listeners live only in
 * this instance's fields and are not in the arguments Bundle, so a fragment that the framework
 * re-creates has null listeners until they are set again. With a null listener, a button only
 * dismisses the dialog, as AlertDialog buttons do after their handler returns.
 */
package com.aldatia.toollist_three.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Two-button question dialog; the arguments content, leftbtn and rightbtn give its texts. */
@SuppressWarnings("deprecation")
public class NPDialogFragment extends DialogFragment {
    public interface onNegativeButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface onPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    private onNegativeButtonListener negativeListener;
    private onPositiveButtonListener positiveListener;

    public void setNegativeButtonListener(onNegativeButtonListener listener) {
        negativeListener = listener;
    }

    public void setPositiveButtonListener(onPositiveButtonListener listener) {
        positiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments must have been set before the dialog is shown; a key missing from the
        // Bundle makes getString return null, and that text is then left blank.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("content"))
                .setNegativeButton(args.getString("leftbtn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click is checked for a listener only at click time, so a listener
                        // set after the dialog was created still receives it.
                        if (negativeListener != null) negativeListener.onClick(dialog, which);
                    }
                })
                .setPositiveButton(args.getString("rightbtn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveListener != null) positiveListener.onClick(dialog, which);
                    }
                })
                .create();
    }
}
