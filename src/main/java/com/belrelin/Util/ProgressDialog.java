/*
 * Keeps one loading dialog, a bare spinner, for the activity that last asked for it.
 */
package com.belrelin.Util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The loading dialog of an activity; Home closes it when cards arrive.
 */
public class ProgressDialog extends Dialog {

    private static ProgressDialog instance;

    private ProgressDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        setContentView(new ProgressBar(activity));
    }

    public static ProgressDialog getInstance(Activity activity) {
        // A call from another activity builds a new dialog for that activity; the same activity
        // gets the same dialog back.
        if (instance == null || instance.getOwnerActivity() != activity) {
            instance = new ProgressDialog(activity);
        }
        return instance;
    }

    public void hideDialog() {
        // Does nothing when the dialog is hidden.
        if (isShowing()) {
            dismiss();
        }
    }
}
