package in.beltafen.analytics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.webengage.sdk.android.WebEngage;

import in.beltafen.R;
import in.beltafen.activities.DealersActivity;
import in.beltafen.network.MessageEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Routes pushes: data with source=webengage goes to the WebEngage SDK. Everything else becomes a
 * local notification plus an EventBus event.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * One id serves as both the notify id and the PendingIntent request code. A new push replaces
     * the previous notification, and FLAG_UPDATE_CURRENT overwrites the old intent's extras.
     */
    private final int NOTIFICATION_ID = 1001;

    public MyFirebaseMessagingService(){

    }

    /**
     * Handling received messages.
     * <p>
     * Handle received messages even when the app is in the foreground or
     * background.
     *
     * @param remoteMessage message send either from FIREBASE NOTIFICATION
     *                      or DATA MESSAGE
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        if(data!=null) {
            // A message with empty data also takes the else branch, so a notification is shown
            // even when title and body are null.
            if (data.containsKey(Events.WebEngage.SOURCE) && Events.WebEngage.WEBENGAGE.equals(data.get(Events.WebEngage.SOURCE))) {

                WebEngage.get().receive(data);
            } else {
                // not a WebEngage push: show our own notification
                createNotification(
                        remoteMessage.getData().get(Events.Firebase.META_DATA_TITLE),
                        remoteMessage.getData().get(Events.Firebase.META_DATA_BODY));

                // Subscribers receive the whole data map, not just title and body.
                EventBus.getDefault().post(new MessageEvent(remoteMessage.getData()));
            }
        }
    }

    /**
     * Logs a push received event to Firebase and AppsFlyer.
     *
     * @param title : title from meta data
     */
    private void sendEventToAnalytics(String title) {
        // Analytics errors are swallowed so they never stop the notification from being shown.
        try {
            Bundle params = new Bundle();
            params.putString(Events.Firebase.META_DATA_PUSH_HEADER, title);
            FirebaseAnalytics.getInstance(this).logEvent(Events.Firebase.EVENT_PUSH_RECEIVED, params);
            //appsFlyer
            HashMap<String, Object> appsFlyerEventMap = new HashMap<>();
            appsFlyerEventMap.put(Events.Firebase.META_DATA_PUSH_HEADER, title);
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), Events.Firebase.EVENT_PUSH_RECEIVED, appsFlyerEventMap);
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates and displays a notification
     *
     * @param title : title of the notification
     * @param message : Body of the notification
     */
    private void createNotification(String title,String message) {
        // The event is logged before the notification is built, so it is counted even if showing
        // it fails.
        sendEventToAnalytics(title);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));


        Intent myIntent = new Intent(getApplicationContext(), DealersActivity.class);
        // These extras mark the launch as coming from a push and carry its title.
        myIntent.putExtra(Events.Firebase.APP_OPEN_FROM_PUSH, true);
        myIntent.putExtra(Events.Firebase.META_DATA_PUSH_HEADER, title);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                NOTIFICATION_ID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // The notification is dismissed when tapped.
        mBuilder.setAutoCancel(true);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
