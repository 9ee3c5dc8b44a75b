/*
 * Builds a readable device name. It returns the model alone when the model already starts with the
 * manufacturer; otherwise it returns the manufacturer, a space and the model.
 */
package com.fenmetec.lashojas.utils;

import android.os.Build;

public class CommonUtils {

    public static String getDeviceName() {
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
