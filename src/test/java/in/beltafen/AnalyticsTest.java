/*
 * Drives DealersActivity's JavaScript bridge, the install-referrer broadcast and the push service,
 * then checks what each hands to preferences, the analytics shadows and the backend's recorded
 * posts. The bridge is fetched from the WebView by its registered name and called the way the page
 * would call it. Results that go out over Volley are awaited through waitFor; direct calls are
 * checked at once.
 */
package in.beltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.messaging.RemoteMessage;
import com.webengage.sdk.android.WebEngage;

import in.beltafen.activities.DealersActivity;
import in.beltafen.analytics.MyFirebaseMessagingService;
import in.beltafen.network.AndroidBridge;
import in.beltafen.utils.SharedValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The JavaScript bridge, install referrer, pushes and analytics. */
public class AnalyticsTest extends AppTestCase {

    /**
     * Fetches the object registered on the WebView under the JavaScript name, so the calls below
     * go through what the page itself sees.
     */
    private static AndroidBridge bridge(DealersActivity activity) {
        return (AndroidBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    /** The record that the backend stand-in got with this field's value. */
    private static JSONObject record(String key, String value) throws Exception {
        // Matches the field as it appears in the posted JSON text, with the key and a string value
        // both quoted; a numeric value would not match.
        String field = "\"" + key + "\":\"" + value + "\"";
        String[] found = new String[1];
        // Polls the recorded posts until one holds the field. The assignment inside the condition
        // keeps that post, and waitFor fails after ten seconds.
        waitFor(() -> (found[0] = backend.getAnalyticsRecords().stream()
                .filter(record -> record.contains(field)).findFirst().orElse(null)) != null);
        return new JSONObject(found[0]);
    }

    @Test
    public void loginFromPageSavesUserAndPostsInstallDataWithReferrer() throws Exception {
        // The stored referrer has two key=value pairs and one part without '=', which must be left
        // out of the record.
        SharedValues.saveString(app, "referrer", "utm_source=google&utm_campaign=spring&broken");
        bridge(launch().get()).updateFirebaseToken("4242", "jwt-1");

        assertEquals("4242", SharedValues.getString(app, "user_id"));
        assertEquals("jwt-1", SharedValues.getString(app, "jwt_token"));
        assertEquals("4242", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        JSONObject record = record("partnerId", "4242");
        assertEquals("google", record.getString("utm_source"));
        assertEquals("spring", record.getString("utm_campaign"));
        // 17 is the app's version code, the same number that ends the user agent in StartTest.
        assertFalse(record.has("broken"));
        assertEquals("17", record.getString("appVersionCode"));
    }

    @Test
    public void loginRoutesPendingDeepLinkOnce() {
        String deepLink = "https://app.stage.dealerhub.example/renewals";
        // Opens the activity with a deep link, then moves the page to its login path, so the login
        // call finds a link waiting.
        DealersActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).get();
        webView(activity).loadUrl(DEFAULT_URL + "/login");

        // The first login loads the waiting deep link in place of the current page.
        bridge(activity).updateFirebaseToken("51", "jwt-2");
        assertEquals(deepLink, shadowOf(webView(activity)).getLastLoadedUrl());
        webView(activity).loadUrl(DEFAULT_URL + "/home");
        // A second login leaves the current page alone, because the link has already been used.
        bridge(activity).updateFirebaseToken("51", "jwt-2");
        assertEquals(DEFAULT_URL + "/home", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void shareContentOpensShareChooser() {
        DealersActivity activity = launch().get();
        // The first argument becomes the subject and the URL becomes the text; the middle argument
        // is not checked here.
        bridge(activity).shareContent("Car insurance", "ignored", "https://app.stage.dealerhub.example/q/1");
        // The activity started is a chooser, and the real share intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://app.stage.dealerhub.example/q/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Car insurance", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // With only a URL, the share has text but no subject extra.
        bridge(activity).shareContent("https://app.stage.dealerhub.example/q/2");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.stage.dealerhub.example/q/2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appsFlyerEventCarriesJsonValuesAndCustomerId() {
        AndroidBridge bridge = bridge(launch().get());
        // The event values are parsed from the JSON string. Its own af_customer_user_id of x is
        // replaced by the id passed first, 77, and 1200 stays an integer.
        bridge.trackAppsFlyerEvent("77", "quote_bought", "{\"premium\":1200,\"af_customer_user_id\":\"x\"}");
        Map<String, Object> expected = new HashMap<>();
        expected.put("premium", 1200);
        expected.put("af_customer_user_id", "77");
        assertEquals(expected, ShadowAppsFlyerLib.events.get("quote_bought"));
        assertEquals("77", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        // A value string that is not JSON still sends the event, with an empty map of values.
        bridge.trackAppsFlyerEvent("77", "quote_viewed", "not json");
        assertEquals(Collections.emptyMap(), ShadowAppsFlyerLib.events.get("quote_viewed"));
    }

    @Test
    public void installReferrerIsSavedPostedAndHandedToAppsFlyer() throws Exception {
        // The broadcast is aimed at the app's own package; only the first copy sent carries the
        // referrer extra.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(new Intent(install).putExtra("referrer", "utm_source=play&utm_medium=organic"));
        // Runs the main looper so the receiver handles the broadcast before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=play&utm_medium=organic", SharedValues.getString(app, "referrer"));
        // The posted record carries the raw referrer plus its split pairs, such as utm_medium.
        JSONObject record = record("referrer", "utm_source=play&utm_medium=organic");
        assertEquals("organic", record.getString("utm_medium"));
        assertEquals("app", record.getString("deviceType"));
        assertEquals("utm_source=play&utm_medium=organic",
                app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));

        // a broadcast without a referrer leaves the saved one as it is
        app.sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=play&utm_medium=organic", SharedValues.getString(app, "referrer"));
    }

    @Test
    public void pushesGoToWebEngageOrBecomeNotificationAndSnackbar() {
        DealersActivity activity = launch().get();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push whose source is webengage goes to WebEngage's push handling and raises none of
        // the app's own notifications.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("source", "webengage").addData("title", "From WebEngage").build());
        Map<String, String> received = WebEngage.get().getReceivedPushes().get(WebEngage.get().getReceivedPushes().size() - 1);
        assertEquals("From WebEngage", received.get("title"));
        assertEquals(0, shadowOf(notifications).size());

        // Any other push becomes a notification with id 1001 that carries the push's title and
        // body.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("title", "Price drop").addData("body", "Your quote is cheaper").build());
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("Price drop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your quote is cheaper", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification reopens DealersActivity with the opened-from-push flag and the
        // title as push_header, which WebViewTest's push-open check expects.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DealersActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("app_open_from_push", false));
        assertEquals("Price drop", open.getStringExtra("push_header"));
        // The push's arrival is logged under push_received to both Firebase Analytics and
        // AppsFlyer.
        assertEquals("Price drop", ShadowFirebaseAnalytics.events.get("push_received").getString("push_header"));
        assertEquals("Price drop", ShadowAppsFlyerLib.events.get("push_received").get("push_header"));

        // The snackbar appears only after the main looper runs, and it shows the push title.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Price drop", snackbarText.getText().toString());
    }

    @Test
    public void startUpLogsInSavedUserAndTracksFirstLaunchOnce() {
        // A saved user id makes start-up log that user in to WebEngage.
        SharedValues.saveString(app, "user_id", "9001");
        launch();
        assertEquals("9001", WebEngage.get().user().getUserId());
        assertTrue(WebEngage.get().analytics().getTrackedEvents().contains("app_start_mintpro"));
        // The launch list holds two calls from the first start; once isAppsFlyerTrack is 1, a
        // second launch adds none.
        assertEquals(2, ShadowAppsFlyerLib.launches.size());
        assertEquals(1, SharedValues.getInt(app, "isAppsFlyerTrack"));
        launch();
        assertEquals(2, ShadowAppsFlyerLib.launches.size());

        Map<String, String> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "dealer_campaign");
        // Feeds a non-organic conversion to the listener the app registered, which logs the media
        // source under the dealerhub_app tag.
        ShadowAppsFlyerLib.conversionListener.onInstallConversionDataLoaded(conversion);
        assertTrue(ShadowLog.getLogsForTag("dealerhub_app").stream()
                .anyMatch(log -> log.msg.contains("Media Source: dealer_campaign")));
    }
}
