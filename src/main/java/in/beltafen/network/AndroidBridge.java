/*
 * Exposes methods that JavaScript in a WebView page of DealersActivity can call to record the
 * logged-in user, share links and forward analytics events to AppsFlyer. On login it stores the
 * user id and token, links AppsFlyer to that id, posts a login event on the EventBus and sends the
 * referrer report again. That report uses the referrer AnalyticsBroadCastReceiver saved earlier.
 * WebView runs these calls on its own background thread, not the main thread.
 */
package in.beltafen.network;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.webengage.sdk.android.WebEngage;

import in.beltafen.activities.DealersActivity;
import in.beltafen.analytics.Events;
import in.beltafen.utils.SharedValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AndroidBridge {

    /**
     * The activity is the Context for stored values, the network queue and AppsFlyer, and it also
     * starts the share chooser.
     */
    private DealersActivity mActivity;
    private static final String TAG = "mintpro_app";
    /** Instantiate the interface and set the context */
    public AndroidBridge(DealersActivity activity) {
        mActivity = activity;
    }

    /** Stores the logged-in user's id and token, then sends the saved referrer data */
    @JavascriptInterface
    public void updateFirebaseToken(String userId,String jwtToken) {
        // The ids are stored before the report is sent, so any later report from the install
        // receiver reads this user id.
        Log.i(TAG, "AndroidBridge userId: "+userId);
        SharedValues.saveString(mActivity,"user_id",userId);
        SharedValues.saveString(mActivity,"jwt_token", jwtToken);

        String referrerString  = SharedValues.getString(mActivity,"referrer");
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        // Subscribers get a MessageEvent whose data map is {login: "true"}. It is the same event
        // type that push messages post with their own data.
        HashMap<String,String> deeplinkMap = new HashMap<>();
        deeplinkMap.put("login","true");
        EventBus.getDefault().post(new MessageEvent(deeplinkMap));
        sendUtmParams(mActivity, referrerString, userId);
    }
    /** Opens the share chooser with the url as text and the title as subject */
    @JavascriptInterface
    public void shareContent(String title,String text,String url) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.setType("text/plain");
        // createChooser shows the app picker every time, titled "Share via", even when the user
        // has set a default share target.
        mActivity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /** Opens the share chooser with the url as text */
    @JavascriptInterface
    public void shareContent(String url) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        mActivity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Builds the same body as AnalyticsBroadCastReceiver.sendUtmParams, with fixed fields first
     * and then referrer pairs, and queues a POST. Unlike that method, it skips malformed pairs
     * without logging them.
     */
    private void sendUtmParams(Context context, String referrerString, String userId) {
        String url = NetworkSingleton.API_URL + "/sendAnalyticsData";
        Map<String, String> params = new HashMap<>();
        params.put("partnerId", userId);
        params.put("firebaseToken", FirebaseInstanceId.getInstance().getToken());
        params.put("appVersionName", "3.5");
        params.put("appVersionCode", String.valueOf(17));
        params.put("referrer", referrerString);
        params.put("deviceType", Events.Turtlemint.APP);
        WebEngage.get().setRegistrationID(FirebaseInstanceId.getInstance().getToken());
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        params.put("deviceId", deviceId);
        try {
            if (!TextUtils.isEmpty(referrerString)) {
                String referrerSplit[] = referrerString.split("&");
                for (String utm : referrerSplit) {
                    String keyValueSplit[] = utm.split("=");
                    try {
                        // For "a=b&c", only a=b is added; "c" has no index 1 and is dropped.
                        params.put(keyValueSplit[0], keyValueSplit[1]);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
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

        // Only queues the request; the response or error is logged later from the Volley callback.
        NetworkSingleton.getInstance(context).addToRequestQueue(putRequest);
    }

    /**
     * Copies each key of the JSON object into the event map. For example, partnerId "p1" with
     * {"plan":"gold","amount":5} sends plan=gold, amount=5 and af_customer_user_id=p1.
     */
    @JavascriptInterface
    public void trackAppsFlyerEvent(String partnerId, String eventName, String json) {
        // The AppsFlyer customer id is set on every event, so it always matches the id the page
        // passes.
        AppsFlyerLib.getInstance().setCustomerUserId(partnerId);
        Map<String, Object> eventValues = new HashMap<>();
        try {
            Log.i(TAG, "AndroidBridge trackAppsFlyerEvent: : "+partnerId +
                "  eventName:  "+eventName+
                "  json  "+ json);
            JSONObject mainObject = new JSONObject(json);
            Iterator<String> keysItr = mainObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = mainObject.get(key);
                if (value != null) {
                    eventValues.put(key, value);
                }
            }
            // Added after the copy, so it replaces any af_customer_user_id key in the JSON.
            eventValues.put("af_customer_user_id",partnerId);
        }
        catch (Exception e){
            // If parsing throws, nothing is added, not even the customer id key, and the event is
            // still tracked with an empty map.
            Log.v(TAG, "error json : =  "+json);
            Log.e(TAG,"error",e);
        }
        AppsFlyerLib.getInstance().trackEvent(mActivity,eventName, eventValues);
    }
}
