/*
 * Launches from the launcher intent and checks the DealersActivity it sets up: its views,
 * JavaScript, the user agent's end, both JavaScript interfaces, the storage permission request and
 * the first URL loaded.
 */
package in.beltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.webengage.sdk.android.bridge.WebEngageMobileBridge;

import in.beltafen.activities.DealersActivity;
import in.beltafen.network.AndroidBridge;

import java.util.Arrays;

import org.junit.Test;

/** The launcher intent opens DealersActivity with its WebView set up and the site loading. */
public class StartTest extends AppTestCase {
    @Test
    public void launcherOpensDealerSite() {
        DealersActivity activity = launch().get();
        WebView webView = webView(activity);

        assertNotNull(activity.findViewById(R.id.coordinator_layout));
        assertNotNull(activity.findViewById(R.id.progressBar));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Only the end of the user agent is checked, the app's tag with 17 and 3.5, so whatever
        // comes before it may vary.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" DealerHubApp/17/3.5"));
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("__WEBENGAGE_MOBILE_BRIDGE__")
                instanceof WebEngageMobileBridge);
        // Start-up asks for write access to external storage; downloads in WebViewTest depend on
        // that permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Without a deep link the WebView loads the default URL.
        assertEquals(DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());
        System.out.println("DealersActivity started; WebView loading " + shadowOf(webView).getLastLoadedUrl());
    }
}
