/*
 * Stand-in for the WebEngage SDK, which no registry serves: only the members that the app calls.
 * It logs what it is given and keeps the user, events and pushes, so that a run can see them; it
 * sends nothing.
 */
package com.webengage.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebEngage {
    private static final String TAG = "WebEngage";
    private static final WebEngage INSTANCE = new WebEngage();

    private final Analytics analytics = new Analytics();
    private final User user = new User();
    private final List<Map<String, String>> receivedPushes = new ArrayList<>();

    public static WebEngage get() {
        return INSTANCE;
    }

    /**
     * Only logs the config in this stub; the real SDK's engage sets WebEngage up for the app.
     */
    public static void engage(Context context, WebEngageConfig config) {
        Log.d(TAG, "engage: " + config);
    }

    public Analytics analytics() {
        return analytics;
    }

    public User user() {
        return user;
    }

    public void setRegistrationID(String registrationId) {
        Log.d(TAG, "registration id: " + registrationId);
    }

    /** Takes a WebEngage push's data. */
    public void receive(Map<String, String> data) {
        // Here the push is only logged and kept; the real SDK shows WebEngage pushes as
        // notifications.
        Log.d(TAG, "push received: " + data);
        receivedPushes.add(data);
    }

    public List<Map<String, String>> getReceivedPushes() {
        return receivedPushes;
    }

    public static class Analytics {
        private final List<String> trackedEvents = new ArrayList<>();

        public void start(Activity activity) {
            Log.d(TAG, "start: " + activity);
        }

        public void stop(Activity activity) {
            Log.d(TAG, "stop: " + activity);
        }

        public void track(String eventName) {
            Log.d(TAG, "event: " + eventName);
            trackedEvents.add(eventName);
        }

        public List<String> getTrackedEvents() {
            return trackedEvents;
        }
    }

    public static class User {
        private String userId;

        public void login(String userId) {
            Log.d(TAG, "login: " + userId);
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
