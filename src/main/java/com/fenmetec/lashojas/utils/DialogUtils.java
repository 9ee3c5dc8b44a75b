/*
 * Shows a one-button alert with the given title and message. The OK button has no listener, so
 * tapping it only dismisses the alert.
 */
package com.fenmetec.lashojas.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void showOkDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
