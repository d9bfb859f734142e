/*
 * Builds a plain dialog titled with the app's name; the OK button has no listener, so pressing it
 * only closes the dialog.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' dialog 0: the app's name with an OK button.
 */
public final class DialogFactory {

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
