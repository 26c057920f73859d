/*
 * Wraps a ProgressDialog tied to one activity, with its message fixed at construction; callers
 * show it, close it later, and can use isShow to avoid showing it twice.
 */
package com.lansavel.network;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A plain spinner shown while the pay page loads.
 */
public class LoadingDialog {
    private final ProgressDialog mDialog;

    public LoadingDialog(Activity activity) {
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage("載入中...");
    }

    public void show() {
        mDialog.show();
    }

    public void close() {
        mDialog.dismiss();
    }

    public boolean isShow() {
        return mDialog.isShowing();
    }
}
