/*
 * Sets the version codes the backend answers, launches, and waits for a dialog found by the text
 * of its title view, because the answer arrives over Volley. shownDialog searches every dialog
 * Robolectric recorded. It returns only one that is still showing with exactly that title, and
 * null otherwise.
 */
package in.beltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import in.beltafen.activities.DealersActivity;
import in.beltafen.utils.SharedValues;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The force-update dialog from the backend's answer, and the no-internet dialog. */
public class ForceUpdateTest extends AppTestCase {

    private static Dialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.title);
            // Dialogs without that title view give null here and are skipped.
            if (view != null && title.equals(view.getText().toString()) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void forcedUpdateShowsDialogWithoutCancelAndAgainWithinEightHours() throws Exception {
        // With codes 19 and 18 the update is forced: the dialog names version 19, has no cancel
        // button and saves a nonzero force_update_timer.
        backend.setVersionCodes(19, 18);
        ActivityController<DealersActivity> controller = launch();
        waitFor(() -> shownDialog("Update required") != null);
        Dialog dialog = shownDialog("Update required");

        assertEquals("Version 19 of the app is out.", text(dialog, R.id.message));
        assertEquals("v19", text(dialog, R.id.app_version));
        assertEquals("Update now", text(dialog, R.id.btn_yes));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertTrue(SharedValues.getLong(app, "force_update_timer") > 0);

        // The yes button closes the dialog and opens the store page for the app's package.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=in.beltafen", store.getDataString());

        // within 8 hours the stored answer is shown again, without asking the backend
        backend.setVersionCodes(17, 17);
        // Pausing and resuming while the saved timer is under eight hours old shows the forced
        // dialog again at once, even though the backend now reports no update.
        controller.pause().resume();
        assertTrue(shownDialog("Update required") != null);
    }

    @Test
    public void optionalUpdateShowsCancel() throws Exception {
        // Codes 18 and 17 give an optional update. Its cancel button closes the dialog and leaves
        // is_force_update at 0.
        backend.setVersionCodes(18, 17);
        launch();
        waitFor(() -> shownDialog("Update available") != null);
        Dialog dialog = shownDialog("Update available");

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, SharedValues.getInt(app, "is_force_update"));
    }

    @Test
    public void noInternetDialogClosesAppOrLoadsOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clears the active network so the connectivity check fails; the original is kept so it
        // can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String title = app.getString(R.string.network_error_title);

        DealersActivity first = launch().get();
        // Offline, nothing loads in the WebView, and the network-error dialog is already showing
        // without any wait.
        assertNull(shadowOf(webView(first)).getLastLoadedUrl());
        Dialog dialog = shownDialog(title);
        assertEquals(app.getString(R.string.network_error_msg), text(dialog, R.id.message));
        // While still offline, the yes button finishes the activity.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(first.isFinishing());

        DealersActivity second = launch().get();
        // Once a network is back, the same button loads the default URL instead of closing the
        // activity.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shownDialog(title).findViewById(R.id.btn_yes).performClick();
        assertFalse(second.isFinishing());
        assertEquals(DEFAULT_URL, shadowOf(webView(second)).getLastLoadedUrl());
    }
}
