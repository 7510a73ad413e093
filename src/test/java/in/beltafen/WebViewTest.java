/*
 * Reaches DealersActivity's WebView clients through Robolectric shadows and calls them the way the
 * WebView would, covering links, downloads, file picking and back. Each check reads the last URL
 * loaded or the next activity started. Tests therefore clear the started-activity queue wherever
 * start-up's permission request would be read first. Launch intents and onNewIntent carry the deep
 * links and push extras.
 */
package in.beltafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.beltafen.activities.DealersActivity;
import in.beltafen.utils.SharedValues;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What DealersActivity does with links, files and its WebView. */
public class WebViewTest extends AppTestCase {

    /**
     * Builds a view intent like one sent by a tapped link.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void deepLinksOpenAppPagesAndDynamicLinksAndIgnoreOthers() {
        // A link on the app's own host loads exactly as given.
        assertEquals("https://app.stage.dealerhub.example/cars/42", shadowOf(webView(
                launch(view("https://app.stage.dealerhub.example/cars/42")).get())).getLastLoadedUrl());
        // A page.link dynamic link has its path placed onto the default URL.
        assertEquals(DEFAULT_URL + "/offers", shadowOf(webView(
                launch(view("https://beltafen.page.link/offers")).get())).getLastLoadedUrl());
        // Hosts that only contain the app's name in a path or a subdomain are ignored, and the
        // default URL loads instead.
        assertEquals(DEFAULT_URL, shadowOf(webView(
                launch(view("https://evil.example/dealerhub")).get())).getLastLoadedUrl());
        assertEquals(DEFAULT_URL, shadowOf(webView(
                launch(view("https://dealerhub.evil.example/login")).get())).getLastLoadedUrl());

        ActivityController<DealersActivity> controller = launch();
        // A link sent through onNewIntent to a running activity loads as given, even on another
        // host, unlike the launch links above.
        controller.newIntent(view("https://planhub.example/plans"));
        assertEquals("https://planhub.example/plans", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void pageLinksGoToMailDialerOrBrowserAndAppPathsAreSaved() {
        DealersActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities(); // the storage permission request

        // mailto and tel links leave the WebView: true means handled, and a send-to or dial intent
        // is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:sales@dealerhub.example"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+911234567890"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        // The course and blog hosts here always open outside the WebView, with the URL as the
        // intent's data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://beltafen.talentlms.com/Course"));
        assertEquals("https://beltafen.talentlms.com/Course", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.coverhub.example/blog/cars"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

        // a foreign host stays in the WebView unless the last app page was a health or term page
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.stage.dealerhub.example/motor/quote"));
        // After a motor path, a payment host stays in the WebView and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));
        assertNull(shadow.getNextStartedActivity());
        // Loading a Health path saves it lower-cased under path, which sends later foreign hosts
        // out to another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.stage.dealerhub.example/Health/Quote"));
        assertEquals("/health/quote", SharedValues.getString(app, "path"));
        // With a health path saved, the foreign host opens outside, and the URL keeps its original
        // case.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/Checkout"));
        assertEquals("https://pay.example/Checkout", shadow.getNextStartedActivity().getDataString());
        // This host is handled outside the WebView whatever path is saved.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://mydealerhub.example/pay"));

        // openWebPage hands the URL to an outside viewer through a view intent.
        activity.openWebPage("https://www.dealerhub.example/about");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.dealerhub.example/about", browser.getDataString());
    }

    @Test
    public void downloadsUseDownloadManagerWithPermissionElseAnotherApp() {
        DealersActivity activity = launch().get();
        String url = "https://app.stage.dealerhub.example/policy.pdf";
        // Without the storage permission, the download goes to another app as a view of the URL.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(url, "agent/1", "attachment; filename=policy.pdf", "application/pdf", 10);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clearNextStartedActivities(); // the storage permission requests
        // Once the permission is granted, DownloadManager gets the request, with the WebView's
        // user agent as a header and the title taken from the content-disposition filename, and no
        // other app starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(url, "agent/1", "attachment; filename=policy.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "agent/1")));
        assertEquals("policy.pdf", shadowOf(request).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileChooserHandsPickedFileOrPhotoOrNothingToThePage() {
        // Registers an activity that answers the image-capture intent, so the chooser can offer a
        // camera option.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "Camera"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("camera.app", "Camera"), new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        DealersActivity activity = launch().get();
        // Holds what the page's callback received; an array lets the lambda write to it.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The picker accepts only PDFs and images.
        assertArrayEquals(new String[]{"application/pdf", "image/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera intent carries the Uri the photo will be written to.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // OK with no data means the camera was used, so the page gets that photo Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received[0]);

        Uri picked = Uri.parse("content://media/external/file/7");
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        // OK with data means a file was picked, and its Uri is passed on.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        // A cancel still calls back, with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        shadowOf(app).checkActivities(true); // no app can show the chooser: the page still gets its answer
        // Seeded with an empty array so that a null afterwards proves the callback ran.
        received[0] = new Uri[0];
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        assertNull(received[0]);
    }

    @Test
    public void backGoesBackInWebViewElseCloses() {
        DealersActivity activity = launch().get();
        // When the WebView has history, back steps it back once and keeps the activity open.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history, back finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedPushIsLoggedAtLaunchAndOnNewIntent() {
        // Carries the same extras as the notification intent that AnalyticsTest checks.
        Intent push = new Intent(app, DealersActivity.class)
                .putExtra("app_open_from_push", true).putExtra("push_header", "New offers");
        ActivityController<DealersActivity> controller = launch(push);
        // The launch logs push_open with the header to both Firebase Analytics and AppsFlyer.
        assertEquals("New offers", ShadowFirebaseAnalytics.events.get("push_open").getString("push_header"));
        assertEquals("New offers", ShadowAppsFlyerLib.events.get("push_open").get("push_header"));

        // A new push intent sent to the running activity logs again with its own header, replacing
        // the earlier entry in both shadow maps.
        controller.newIntent(new Intent(push).putExtra("push_header", "Price drop"));
        assertEquals("Price drop", ShadowFirebaseAnalytics.events.get("push_open").getString("push_header"));
        assertEquals("Price drop", ShadowAppsFlyerLib.events.get("push_open").get("push_header"));
    }
}
