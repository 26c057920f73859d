/*
 * Reuses one static Toast: the first call creates it from the given context, and later calls only
 * change its text and duration, so the context passed to them is not used.
 */
package com.lansavel.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one on screen.
 */
public class ToastAlone {
    private static Toast sToast;

    public static void showToast(Context context, String text, int duration) {
        if (sToast == null) {
            sToast = Toast.makeText(context, text, duration);
        } else {
            sToast.setText(text);
            sToast.setDuration(duration);
        }
        sToast.show();
    }
}
