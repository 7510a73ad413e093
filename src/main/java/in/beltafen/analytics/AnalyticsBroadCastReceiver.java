/*
 * Handles a broadcast that carries an install referrer. It stores the referrer through
 * SharedValues under the key "referrer" and reports it, with device and push details, to
 * /sendAnalyticsData. AndroidBridge reads that stored key after login and sends the same report
 * again. The request goes through the NetworkSingleton queue, and its result is only logged.
 */
package in.beltafen.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.webengage.sdk.android.WebEngage;

import in.beltafen.network.NetworkSingleton;
import in.beltafen.utils.SharedValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "mintpro_app";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents with no extras or no referrer extra are ignored, so nothing is stored or sent.
        if (extras != null && extras.containsKey("referrer")) {
            String referrerString = extras.getString("referrer");
            SharedValues.saveString(context, "referrer", referrerString);
            String userId = SharedValues.getString(context, "user_id");
            sendUtmParams(context, referrerString, userId);
        }

    }

    /**
     * Builds a flat string map of fixed fields and referrer pairs, turns it into a JSON body and
     * queues a POST. It returns before any response arrives.
     */
    private void sendUtmParams(Context context, String referrerString, String userId) {
        String url = NetworkSingleton.API_URL + "/sendAnalyticsData";
        Log.d(TAG, "sendUtmParams:    " + url);
        Map<String, String> params = new HashMap<>();
        params.put("partnerId", userId);
        params.put("firebaseToken", FirebaseInstanceId.getInstance().getToken());
        params.put("appVersionName", "3.5");
        params.put("appVersionCode", String.valueOf(17));
        params.put("referrer", referrerString);
        params.put("deviceType", Events.Turtlemint.APP);
        // Each report also registers the current FCM token with WebEngage.
        WebEngage.get().setRegistrationID(FirebaseInstanceId.getInstance().getToken());
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        params.put("deviceId", deviceId);
        try {
            if (!TextUtils.isEmpty(referrerString)) {
                // Splits the referrer like a query string. For example,
                // "utm_source=google&utm_medium=cpc" adds utm_source=google and utm_medium=cpc.
                // Pairs are added after the fixed fields, so a pair with the same name as a fixed
                // field replaces it.
                String referrerSplit[] = referrerString.split("&");
                for (String utm : referrerSplit) {
                    // A piece with no value, such as "foo" or "foo=", splits into one element, so
                    // index 1 throws and only that piece is logged and skipped. For "a=b=c", only
                    // a=b is kept.
                    String keyValueSplit[] = utm.split("=");
                    try {
                        Log.d(TAG, "utm key:  " + keyValueSplit[0] + "  utm value : " + keyValueSplit[1]);
                        params.put(keyValueSplit[0], keyValueSplit[1]);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG,"utm key-value", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"sendUtmParams", e);
        }
        // A successful response is only logged, indented by three. A failure goes to the error
        // listener, which logs it; nothing is retried here.
        JsonObjectRequest putRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, "sendUtmParams: response: " + response.toString(3));
                        } catch (Exception e) {
                            Log.e(TAG,"sendUtmParams", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "sendUtmParams: onErrorResponse: ", error);
                    }
                });
        NetworkSingleton.getInstance(context).addToRequestQueue(putRequest);
    }

}
