/*
 * Each test gets the Robolectric application, Firebase set up through its content provider,
 * emptied shadow records and a backend answering 17 for both version codes. launch builds
 * DealersActivity fully and remembers it, so teardown can take it off the EventBus. The two
 * shadows swallow AppsFlyer and Firebase Analytics calls into static collections that tests read
 * directly.
 */
package in.beltafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;

import in.beltafen.activities.DealersActivity;
import in.beltafen.network.NetworkSingleton;
import in.beltafen.stubs.BackendStub;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts the app as Android would (Firebase's init provider, the launcher intent), with the
 * backend stand-in on api.url's port. AppsFlyer's and Firebase Analytics' sending is replaced by
 * shadows that keep what they are given, so that no test reaches their servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.ShadowAppsFlyerLib.class, AppTestCase.ShadowFirebaseAnalytics.class})
public abstract class AppTestCase {
    protected static final String DEFAULT_URL = "https://app.stage.dealerhub.example";
    // Static and built only once, so every test in the run shares one BackendStub on the port
    // taken from API_URL.
    protected static BackendStub backend;
    protected Application app;
    private final List<DealersActivity> started = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        if (backend == null) {
            backend = new BackendStub(URI.create(NetworkSingleton.API_URL).getPort(), 17, 17);
        }
        // Both codes equal the app's own 17; this is the state tests assume unless they set
        // others.
        backend.setVersionCodes(17, 17);
        // The shadow records are static, so they are emptied here; otherwise one test's calls
        // would show up in the next.
        ShadowAppsFlyerLib.launches.clear();
        ShadowAppsFlyerLib.events.clear();
        ShadowFirebaseAnalytics.events.clear();
        app = RuntimeEnvironment.getApplication();
        // Runs Firebase's init provider, as the system does before any activity, so the app's
        // Firebase calls find it set up.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "in.beltafen.firebaseinitprovider");
    }

    @After
    public void stopActivities() {
        // Activities stay registered on the default EventBus after a test. Unregistering them
        // keeps a later post from reaching an old activity.
        for (DealersActivity activity : started) {
            if (EventBus.getDefault().isRegistered(activity)) {
                EventBus.getDefault().unregister(activity);
            }
        }
    }

    protected ActivityController<DealersActivity> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // when it is returned.
        ActivityController<DealersActivity> controller =
                Robolectric.buildActivity(DealersActivity.class, intent).setup();
        started.add(controller.get());
        return controller;
    }

    protected ActivityController<DealersActivity> launch() {
        // Uses the package manager's launcher intent, as a tap on the app icon would.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected static WebView webView(DealersActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive through it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the assertion after ten seconds, checking about every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps so Volley's network threads can deliver, then runs the main looper, where
            // their answers are posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Implements(AppsFlyerLib.class)
    public static class ShadowAppsFlyerLib {
        /**
         * Each entry is the method name, a space and the key that was passed.
         */
        static final List<String> launches = new ArrayList<>();
        /**
         * Keyed by event name, so a repeated event keeps only its last values; insertion order is
         * kept.
         */
        static final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
        /**
         * The listener the app registered, kept so a test can feed it conversion data.
         */
        static AppsFlyerConversionListener conversionListener;

        @Implementation
        protected void startTracking(Application application, String key) {
            launches.add("startTracking " + key);
        }

        @Implementation
        protected void trackAppLaunch(Context context, String key) {
            launches.add("trackAppLaunch " + key);
        }

        @Implementation
        protected void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
            events.put(eventName, eventValues);
        }

        @Implementation
        protected void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
            conversionListener = listener;
        }
    }

    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * Keyed by event name, so a repeated event keeps only its last values.
         */
        static final Map<String, Bundle> events = new LinkedHashMap<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            events.put(name, params);
        }
    }
}
