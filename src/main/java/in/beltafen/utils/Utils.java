/*
 * Keeps at most one progress dialog in a static field: showing a new one first dismisses the old
 * one, and hiding always clears the field. The connectivity check asks the system for the active
 * network.
 */
package in.beltafen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The progress dialog shown while the app waits for its backend, and the connectivity check.
 */
public class Utils {
    private static ProgressDialog mProgressDialog;

    public static void showProgressDialog(Activity activity, boolean cancelable) {
        // Drops any earlier dialog, so the field never loses track of one still on screen.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(cancelable);
        // On a finishing activity the dialog is still built and stored but not shown, so a later
        // hide finds it not showing and only clears the field.
        if (!activity.isFinishing()) {
            mProgressDialog.show();
        }
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network at all, this gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
