/*
 * Builds one Volley RequestQueue the first time getInstance is called and sends every request
 * through it. Callers must get the instance before they can queue anything. The queue is built
 * from the application context, so it never holds the caller's activity.
 */
package in.beltafen.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, and the backend's base URL.
 */
public class NetworkSingleton {
    /** The backend; the system property api.url points it elsewhere. */
    public static final String API_URL = System.getProperty("api.url", "http://api.stage.dealerhub.example");

    private static NetworkSingleton mInstance;
    private final RequestQueue mRequestQueue;

    private NetworkSingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a queue; on later
     * calls the context is ignored.
     */
    public static synchronized NetworkSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
