/*
 * Hosts a JavaScript-enabled WebView that shows the app's web pages. It routes incoming deeplinks
 * into that WebView, hands external links, downloads and file uploads to other apps, and checks on
 * every resume whether an app update dialog must appear. onCreate starts the analytics SDKs and
 * configures the WebView and its clients; getDeeplinkData then picks a URL, which routeWebView
 * loads or replaces with an offline dialog. Several SharedValues keys carry state between
 * callbacks. "isDeeplink" lets an EventBus message reload an accepted deeplink, "path" remembers
 * the last in-app page for link routing, and the force_update_* keys carry the update check from
 * the network response to later resumes. The file chooser spans showAttachmentDialog and
 * onActivityResult through mUploadMessage and mCameraPhotoPath.
 */
package in.beltafen.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.WebEngageConfig;
import com.webengage.sdk.android.bridge.WebEngageMobileBridge;

import in.beltafen.R;
import in.beltafen.analytics.Events;
import in.beltafen.models.ResponseForceUpdate;
import in.beltafen.network.AndroidBridge;
import in.beltafen.network.MessageEvent;
import in.beltafen.network.NetworkSingleton;
import in.beltafen.utils.SharedValues;
import in.beltafen.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class DealersActivity extends AppCompatActivity {
    /**
     * Request code that showDownloadOptions passes to checkPermission; onRequestPermissionsResult
     * has no case for it, so its answer only matters on a later download. Its value 1 equals
     * FILE_CHOOSER_RESULT_CODE, but permission codes and activity result codes arrive through
     * different callbacks, so they never meet.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code used by requestPermission, and the only code onRequestPermissionsResult
     * inspects.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 7;
    /**
     * Start page loaded when there is no deeplink, and the base to which a dynamic link's last
     * path segment is appended.
     */
    private final String DEFAULT_URL = "https://app.stage.dealerhub.example";
    public Context mContext;
    public CoordinatorLayout mCoordinatorLayout;
    private ProgressBar mHorizontalProgressBar;
    private WebView mWebView;
    /**
     * Pending callback from the WebView's file chooser; non-null only between showAttachmentDialog
     * and the matching onActivityResult, which answers it and clears it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * File URI the camera app is told to write to; it becomes the upload result when the chooser
     * returns OK with no intent, which is how a camera capture comes back.
     */
    private Uri mCameraPhotoPath;
    private Uri imageUri;
    private static final String TAG = "dealerhub_app";
    /**
     * The current force-update dialog, kept so a later call can dismiss it before building a new
     * one and so the button listeners can close it.
     */
    private Dialog mDialog;
    /**
     * Deeplink to load instead of DEFAULT_URL; it is only overwritten when an intent carries data,
     * so a later intent without data reloads the previous value.
     */
    String mDeeplinkUrl = null;
    /**
     * Activity result code of the upload chooser started in showAttachmentDialog.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;

    void onAppOpenAttribution(Map<String, String> attributionData) {
    }

    @Override
    public void onStart() {
        super.onStart();
        WebEngage.get().analytics().start(this);
        // Registration pairs with the unregister in onStop, so onMessageEvent only receives events
        // while the activity is started; events posted while it is stopped are not delivered to
        // it.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        WebEngage.get().analytics().stop(this);
        // Unregistering before super.onStop mirrors onStart; without it EventBus would keep
        // delivering events to this activity after it stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Results for other request codes, or results arriving when no chooser is pending, are
            // ignored.
            if (requestCode == FILE_CHOOSER_RESULT_CODE && null != mUploadMessage) {
                Uri[] result = null;
                if (resultCode == Activity.RESULT_OK) {
                    // On OK, a null intent means the camera wrote to mCameraPhotoPath; otherwise
                    // the picked content's URI is used. A cancel leaves result null.
                    result = new Uri[]{intent == null ? mCameraPhotoPath : intent.getData()};
                }
                // The page's file input gets one answer per chooser: a one-element array, or null
                // for a cancel. Clearing the field afterwards keeps a stray later result from
                // being delivered to a callback that was already answered.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealers);
        mContext = this;
        // initAnalytics needs mContext set first because it reads SharedValues through it; it can
        // run before the views are found because it touches none of them.
        initAnalytics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets a remote debugger inspect this WebView's pages; the static call exists only
            // from KitKat on, hence the version check.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // initiate the storage permission
        requestPermission(mContext);
        // The views must be looked up before configureWebView, which uses mWebView and
        // mHorizontalProgressBar.
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mWebView = findViewById(R.id.webView);
        mHorizontalProgressBar = findViewById(R.id.progressBar);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted so the web session persists; downloadFileWithWebView later reads
        // them back from the same CookieManager to send with download requests.
        cookieManager.setAcceptCookie(true);
        configureWebView();
        // Loading comes last, after the WebView has its settings, clients and bridges, so the
        // first page already has all of them.
        getDeeplinkData(getIntent());
    }

    private void getDeeplinkData(Intent intent) {
        // Only intents with data change mDeeplinkUrl. A link containing the dynamic-link domain
        // string is rewritten to DEFAULT_URL plus its last path segment; for example, a link
        // ending in "/quote" becomes DEFAULT_URL + "/quote".
        if (intent != null && intent.getData() != null) {
            mDeeplinkUrl = intent.getData().toString();
            if (mDeeplinkUrl != null && mDeeplinkUrl.contains(getString(R.string.firebase_dynamic_link_domain))) {
                String lastPathSegment = intent.getData().getLastPathSegment();
                mDeeplinkUrl = DEFAULT_URL + "/" + lastPathSegment;
            }
            // Any link off the app's own domains is dropped, so routeWebView falls back to
            // DEFAULT_URL. An accepted link sets "isDeeplink" so that onMessageEvent can reload it
            // once more later.
            if (mDeeplinkUrl != null && !isAppUrl(mDeeplinkUrl)) {
                Log.w(TAG, "Ignoring deeplink outside app domains: " + mDeeplinkUrl);
                mDeeplinkUrl = null;
            } else {
                SharedValues.saveInt(mContext, "isDeeplink", 1);
            }
        }
        // send the deeplink
        routeWebView();
    }

    /**
     * Checks that a deeplink or page link is a web URL on one of the app's own domains
     */
    private boolean isAppUrl(String url) {
        // Any URL containing a backslash is rejected before it is parsed.
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative URLs, which have no scheme or host, and URLs carrying user info before the host
        // are refused.
        if (scheme == null || host == null || uri.getUserInfo() != null) {
            return false;
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return false;
        }
        host = host.toLowerCase();
        // matches() must cover the whole lowercased host: optional leading labels ending in a dot,
        // then exactly one of the three names, then a dot and a letters-only top label. Any number
        // of labels followed by planhub and one alphabetic label passes. A host with a digit in
        // the last label, an extra label after the name, or the name glued to other letters in the
        // same label fails.
        return host.matches("(.+\\.)?(dealerhub|coverhub|planhub)\\.[a-z]+");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before sendEventToFirebase, which reads getIntent(); without it the
        // push-open check would look at the launch intent again. getDeeplinkData reloads the
        // WebView even when the new intent carries no data.
        setIntent(intent);
        getDeeplinkData(intent);
        sendEventToFirebase();
    }


    /**
     * Send NotificationOpen event to Firebase
     */
    private void sendEventToFirebase() {
        // Logs a push-open only when the intent's APP_OPEN_FROM_PUSH extra is true and its push
        // header is non-empty. The same event name and header go to both Firebase Analytics and
        // AppsFlyer. It runs for the launch intent from initAnalytics and for each new intent; any
        // exception is logged, so analytics errors never escape to the lifecycle callbacks.
        try {
            Intent i = getIntent();
            if (i != null && i.hasExtra(Events.Firebase.APP_OPEN_FROM_PUSH)) {
                if (i.getBooleanExtra(Events.Firebase.APP_OPEN_FROM_PUSH, false)) {
                    String title = i.getStringExtra(Events.Firebase.META_DATA_PUSH_HEADER);
                    if (!TextUtils.isEmpty(title)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(Events.Firebase.META_DATA_PUSH_HEADER, title);
                        FirebaseAnalytics.getInstance(this).logEvent(Events.Firebase.EVENT_PUSH_OPEN, bundle);

                        HashMap<String, Object> appsFlyerEventMap = new HashMap<String, Object>();
                        appsFlyerEventMap.put(Events.Firebase.META_DATA_PUSH_HEADER, title);
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), Events.Firebase.EVENT_PUSH_OPEN, appsFlyerEventMap);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Method to initialize all analytics SDK
     */
    private void initAnalytics() {
        // set WebEngage User Id
        String mintproUserId = SharedValues.getString(mContext, "user_id");
        // The stored user id is sent to WebEngage only when it is non-empty and not the literal
        // text "null"; otherwise every such user would be logged in under that one string.
        if (!TextUtils.isEmpty(mintproUserId) && !mintproUserId.equalsIgnoreCase("null")) {
            WebEngage.get().user().login(mintproUserId);
        }
        // will send registrationId to webengage
        WebEngage.get().setRegistrationID(FirebaseInstanceId.getInstance().getToken());
        // initialize the WebEngage SDK
        WebEngageConfig.Builder webEngageConfigBuilder = new WebEngageConfig.Builder()
                .setPushSmallIcon(R.drawable.ic_notification)
                .setPushAccentColor(getResources().getColor(R.color.colorPrimary));

        WebEngage.engage(getApplicationContext(), webEngageConfigBuilder.build());

        // send WebEngage Analytics event - "app_start_mintpro"
        WebEngage.get().analytics().track(Events.WebEngage.EVENT_APP_START_MINTPRO);
        // Push-open check for the launch intent; onNewIntent repeats it for later intents.
        sendEventToFirebase();

        /**
         * AppsFlyer Initialization code
         */
        AppsFlyerLib.getInstance().setDebugLog(true);

        int shouldAppsFlyerTrack = SharedValues.getInt(mContext, "isAppsFlyerTrack");
        // The full AppsFlyer setup runs only while the stored "isAppsFlyerTrack" flag is 0.
        // Because the flag is set to 1 at the end, later launches skip starting tracking, Android
        // ID collection, deeplink and push data sending, and uninstall tracking.
        if (shouldAppsFlyerTrack == 0) {
            // collect the Android ID
            AppsFlyerLib.getInstance().setCollectAndroidID(true);

            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppsFlyerLib.getInstance().setAndroidIdData(deviceId);
            AppsFlyerLib.getInstance().sendDeepLinkData(this);
            AppsFlyerLib.getInstance().sendPushNotificationData(this);
            AppsFlyerLib.getInstance().enableUninstallTracking(getString(R.string.gcm_sender_id));
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), getString(R.string.apps_flyer_id));
            AppsFlyerLib.getInstance().trackAppLaunch(this, getString(R.string.apps_flyer_id));
            SharedValues.saveInt(mContext, "isAppsFlyerTrack", 1);
        }

        // The conversion listener is registered on every launch, whatever the flag says; its
        // callbacks only write to the log.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_4.8.8", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    Log.d(TAG, "AppsFlyer:: attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                // A missing key yields the text "null" here, because Map.get returns null and
                // string concatenation prints it.
                String install_type = "Install Type: " + conversionData.get("af_status");
                String media_source = "Media Source: " + conversionData.get("media_source");
                String install_time = "Install Time(GMT): " + conversionData.get("install_time");
                String click_time = "Click Time(GMT): " + conversionData.get("click_time");
                Log.d(TAG, "AppsFlyer:  " + install_type + "\n" + media_source + "\n" + click_time + "\n" + install_time);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.8", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.8", "error onAttributionFailure : " + errorMessage);
            }
        });
        // ends AppsFlyer
    }


    /**
     * Receives the messages posted on the EventBus
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Runs on the main thread (ThreadMode.MAIN), so it may touch views. An event with a title
        // becomes a snackbar. An event without one reloads the page once if a deeplink was
        // accepted, clearing "isDeeplink" first. Example: a deeplink is accepted and the flag
        // becomes 1; the first untitled event reloads mDeeplinkUrl and sets the flag to 0; the
        // next untitled event does nothing.
        if (event != null) {
            if (!TextUtils.isEmpty(event.getTitle())) {
                showSnackBar(event.getTitle(), false);
            } else {
                int isDeepLink = SharedValues.getInt(mContext, "isDeeplink");
                if (isDeepLink == 1) {
                    SharedValues.saveInt(mContext, "isDeeplink", 0);
                    // send the deeplink
                    routeWebView();
                }
            }
        }
    }


    public void openWebPage(String url) {
        // Hands the URL to whichever app views it; startActivity throws ActivityNotFoundException
        // if none does, and nothing here catches it.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * Configures the WebView settings, clients and JavaScript bridges
     */
    private void configureWebView() {
        // Every setting is applied before any page loads, since onCreate calls getDeeplinkData
        // only after this method returns.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The result is the default user agent, a space, the suffix resource, then "/17/3.5". The
        // same 17 and 3.5 appear in forceUpdateApi's URL.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " " +
                getString(R.string.user_agent_suffix)
                + "/17/3.5");
        // Each object is exposed to page JavaScript as a global under the given name, e.g.
        // window.AndroidBridge, so pages can call its exposed methods.
        mWebView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        mWebView.addJavascriptInterface(new WebEngageMobileBridge(this), "__WEBENGAGE_MOBILE_BRIDGE__");

        // set up the webview client
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true means the activity handled the URL and the WebView stays on its page;
            // false lets the WebView load it. All tests use the lowercased copy, so domain, path
            // and keyword checks ignore case. The browser hand-offs pass the original urlParam so
            // its case is kept.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlParam) {
                try {
                    String url = urlParam.toLowerCase();
                    // mailto: and tel: come first, as java.net.URL knows no handler for them
                    if (url.startsWith("mailto:")) {
                        // The intent receives the lowercased URL, so a mixed-case address arrives
                        // in lowercase.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    // Schemes that java.net.URL has no handler for, such as intent: or market:,
                    // throw MalformedURLException here. The exception is logged and the method
                    // returns false, leaving the WebView to try the URL itself.
                    URL parsedUrl = new URL(url);
                    Log.v(TAG, "url:  " + urlParam + "\n");
                    Log.d(TAG, "\n\ndomain:  " + parsedUrl.getHost() + "  path:  " + parsedUrl.getPath() + "\n");
                    if (parsedUrl.getHost() != null) {
                        // For in-app pages, the path of the page being navigated to is remembered;
                        // the external-host check below reads it. It is stored in lowercase
                        // because url was lowercased.
                        if (isAppUrl(url)) {
                            // save the path in the storage
                            if (parsedUrl.getPath() != null) {
                                SharedValues.saveString(mContext, "path", parsedUrl.getPath());
                            }
                        }
                    }
                    // These substring tests run on the whole lowercased URL, path and query
                    // included. For example, any URL whose text contains both "blog" and
                    // "coverhub" opens in the browser.
                    if (url.contains("talentlms") || (url.contains("blog") && url.contains("coverhub"))) {
                        // forward these URLs to the Mobile Browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam));
                        startActivity(intent);
                        return true;
                    }
                    // this is when the host is outside the app's own domains
                    if (parsedUrl.getHost() != null && !isAppUrl(url)) {
                        // check the final web page url
                        String path = SharedValues.getString(mContext, "path");
                        // An external host opens outside the app only if the last saved in-app
                        // path contains "health" or "term"; otherwise the method falls through to
                        // false and the page loads inside the WebView. Example: a saved path
                        // "/term/quote" sends the link to the browser, while "/home" keeps it in
                        // place. Any path containing those letters counts, such as one with
                        // "determine".
                        if (path != null && (path.contains("health") || path.contains("term"))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam));
                            startActivity(intent);
                            return true;
                        }
                    }

                } catch (MalformedURLException e) {
                    Log.e(TAG, "Error", e);
                }
                // Reached for ordinary in-app navigation and for any URL not handled above.
                return false;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                try {
                    // Downloads started by pages go through showDownloadOptions; if that throws,
                    // the user sees the message and the URL is handed to an external app.
                    showDownloadOptions(url, userAgent, contentDisposition, mimeType, contentLength);
                } catch (Exception e) {
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                    downloadFileWithThirdPartyApp(url, userAgent, contentDisposition, mimeType, contentLength);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that this code answers the callback.
                // onActivityResult answers it later, or showAttachmentDialog answers it at once
                // with null if starting the chooser fails.
                showAttachmentDialog(filePathCallback);
                return true;
            }

            // handle the progress
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Progress runs from 0 to 100. The bar hides only at 100 and reappears as soon as
                // a new load reports less.
                mHorizontalProgressBar.setProgress(progress);
                if (progress == 100) {
                    mHorizontalProgressBar.setVisibility(View.GONE);
                } else {
                    mHorizontalProgressBar.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    private File createImageFile() throws IOException {
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "JPEG_", a yyyyMMdd_HHmmss timestamp and "_"; createTempFile inserts a
        // unique number before ".jpg", so two captures within the same second still get different
        // files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = null;
        // Public Pictures is used only when external storage is mounted and write permission is
        // held. Otherwise storageDir stays null and createTempFile falls back to the system
        // temporary directory. A missing permission starts a request that can only help later
        // captures.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
            } else {
                requestPermission(mContext);
            }
        }
        System.out.println("Storage dir is : " + storageDir);
        File imageFile = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */);

        return imageFile;
    }

    private static void requestPermission(final Context context) {
        // The context is cast to Activity, so callers must pass an Activity. When the system says
        // a rationale should be shown, a dialog comes first and its button requests storage,
        // camera and coarse location together. Otherwise only storage is requested. Both paths use
        // REQUEST_WRITE_EXTERNAL_STORAGE, with storage first in each array.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("Give e storage").setPositiveButton("something", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                            REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("Response after getting permission");
        // Only REQUEST_WRITE_EXTERNAL_STORAGE is handled, and only grantResults[0] decides
        // success; that entry is the storage permission in either request from requestPermission.
        // Results for camera or location are not read. Other codes, such as the one
        // checkPermission uses, fall through with nothing done.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    System.out.println("Success");
                } else {//Failure
                    System.out.println("Failure in getting permission");
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void showAttachmentDialog(ValueCallback<Uri[]> uploadMsg) {
        // The callback is stored first so onActivityResult can answer it; a previously pending
        // callback is replaced.
        mUploadMessage = uploadMsg;
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The same file URI is stored and passed as EXTRA_OUTPUT, because a camera
                    // capture returns no result intent and onActivityResult must know where the
                    // photo went.
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            String[] ACCEPT_MIME_TYPES = {"application/pdf", "image/*"};
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            // The chooser shows the content picker, with the camera as an extra initial choice
            // when present; an empty array leaves only the picker.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
        } catch (Exception e) {
            // If anything above throws, the callback is answered with null at once so the page's
            // file input is released, and the pending field is cleared.
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            uploadMsg.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; only when no history is left does the activity
        // handle it.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Method to route the WebView request to specific page
     */
    private void routeWebView() {
        // Loads mDeeplinkUrl if set, else DEFAULT_URL. When offline it shows showNoInternetDialog
        // instead, whose OK button calls back here. It is called from getDeeplinkData,
        // onMessageEvent and that dialog.
        if (Utils.isInternetConnected(mContext)) {
            if (mDeeplinkUrl != null) {
                mWebView.loadUrl(mDeeplinkUrl);
            } else {
                mWebView.loadUrl(DEFAULT_URL);
            }
        } else {
            showNoInternetDialog();
        }
    }

    private void downloadFileWithWebView(String url, String userAgent,
                                         String contentDisposition, String mimeType,
                                         long contentLength) {
        // DownloadManager fetches the file outside the WebView, so the page's cookies and user
        // agent are copied onto the request to present the same session to the server.
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.setMimeType(mimeType);
        //------------------------COOKIE!!------------------------
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookies CookieManager holds for this URL are sent as a single "cookie" header.
        request.addRequestHeader("cookie", cookies);
        //------------------------COOKIE!!------------------------
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file...");
        // guessFileName derives a name from Content-Disposition, the URL and the mime type; that
        // same name serves as the notification title and the file name in public Downloads.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        request.allowScanningByMediaScanner();
        // The notification shows progress and stays after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns at once; the system download service carries on the transfer.
        dm.enqueue(request);
    }

    private void downloadFileWithThirdPartyApp(String url, String userAgent,
                                               String contentDisposition, String mimeType,
                                               long contentLength) {
        // Fallback that opens the download URL in any app that views it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public boolean checkPermission(final String permission, final int permissionCode) {
        // Returns true only when the permission is already held, or below Android M where
        // permissions are granted at install. If it is missing, a request starts, preceded by a
        // rationale dialog when the system asks for one, and false is returned immediately. The
        // answer arrives later through onRequestPermissionsResult, so the caller must take its
        // fallback now.
        boolean isPermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission Required");
                    alertBuilder.setMessage("It is necessary to allow required permission for this action");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DealersActivity.this,
                                    new String[]{permission},
                                    permissionCode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission},
                            permissionCode);
                }
            } else {
                isPermissionGranted = true;
            }
        } else {
            isPermissionGranted = true;
        }
        return isPermissionGranted;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from the
        // store.
        checkForceUpdate();
    }

    private void showDownloadOptions(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            // Granted permission means a DownloadManager download; otherwise, or on any exception,
            // the URL goes to an external app.
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                downloadFileWithWebView(url, userAgent, contentDisposition, mimeType, contentLength);
            } else {
                downloadFileWithThirdPartyApp(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        } catch (Exception e) {
            downloadFileWithThirdPartyApp(url, userAgent, contentDisposition, mimeType, contentLength);
        }
    }

    private void checkForceUpdate(){
        // get the time now
        long forceTimer = SharedValues.getLong(mContext, "force_update_timer");
        long diffTime = System.currentTimeMillis() - forceTimer;
        long hours = TimeUnit.MILLISECONDS.toHours(diffTime);
        Log.d(TAG, "checkForceUpdate: time in hrs:  " + hours);
        // hours is truncated: 7 h 59 min since the last fetch gives 7 and uses the cached flag,
        // while 8 h 0 min calls the API. If the stored time reads as 0, the difference is the
        // whole epoch time, far past 8, so a fetch happens.
        if(hours >= 8){
            // if the difference is more than 8 hours, make an API call
            // else show the dialog
            forceUpdateApi();
        } else {
            // get the shared value
            int isForceUpdate = SharedValues.getInt(mContext, "is_force_update");
            // Between fetches only a blocking update is shown again; an optional one appears only
            // right after a fetch, because is_force_update stays 0 for it.
            if(isForceUpdate == 1){
                showForceUpdateDialog(true);
            }
        }
    }

    /**
     * Call API to check for Force Update
     */
    private void forceUpdateApi() {
        // Remove latest force update from the shared values
        SharedValues.saveInt(mContext, "is_force_update", 0);

        // Clearing is_force_update before the call means a failed request or a non-blocking answer
        // leaves no stale block behind. The URL carries the hard-coded version code 17 and version
        // name 3.5.
        String url = NetworkSingleton.API_URL + "/forceupdate/versionCode/17/versionName/3.5";

        /**
         * Progress Dialog
         */
        Utils.showProgressDialog(this, false);

        // Both the success and the error listener hide the progress dialog first, so it is
        // dismissed however the request ends.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // dismiss the progress dialog
                        Utils.hideProgressDialog();
                        try {
                            // toString(3) indents the JSON by three spaces for the log only; Gson
                            // then maps the JSON text onto ResponseForceUpdate.
                            Log.d(TAG, "Force update response:  " + response.toString(3));

                            // The fetch time is saved only after parsing succeeds. After a network
                            // error the timer is unchanged, so the next resume tries again.
                            ResponseForceUpdate responseForceUpdate = new Gson().fromJson(response.toString(), ResponseForceUpdate.class);
                            // get the time now
                            SharedValues.saveLong(mContext, "force_update_timer", System.currentTimeMillis());
                            // is the latest app update blocking? (A)
                            if (responseForceUpdate.getIsForceUpdate() == 1) {

                                // Blocking case: the flag and dialog texts are stored so
                                // checkForceUpdate can show the same dialog on resumes during the
                                // next 8 hours.
                                SharedValues.saveInt(mContext, "is_force_update", 1);
                                SharedValues.saveString(mContext, "force_update_title", responseForceUpdate.getTitle());
                                SharedValues.saveString(mContext, "force_update_message", responseForceUpdate.getMessage());
                                SharedValues.saveString(mContext, "force_update_button", responseForceUpdate.getButton());
                                SharedValues.saveInt(mContext, "force_update_latest_app_version", responseForceUpdate.getLastestAppVersionCode());
                                showForceUpdateDialog(true);
                            } else {
                                // Optional case: the texts are stored but the flag is not, so the
                                // dismissible dialog appears once per fetch.
                                if (responseForceUpdate.getIsLastAppUpdate() == 1) {
                                    SharedValues.saveString(mContext, "force_update_title", responseForceUpdate.getTitle());
                                    SharedValues.saveString(mContext, "force_update_message", responseForceUpdate.getMessage());
                                    SharedValues.saveString(mContext, "force_update_button", responseForceUpdate.getButton());
                                    SharedValues.saveInt(mContext, "force_update_latest_app_version", responseForceUpdate.getLastestAppVersionCode());

                                    // show the Force Update Dialog
                                    showForceUpdateDialog(false);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Force Update : Success: ", e);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // dismiss the progress dialog
                Utils.hideProgressDialog();
                error.getStackTrace();
                // A network error leaves force_update_timer unchanged, so the next resume fetches
                // again.
                Log.e(TAG, "Force Update:  Error:  ", error);
            }
        });

        // Add the request to the RequestQueue.
        NetworkSingleton.getInstance(mContext).addToRequestQueue(getRequest);
    }

    /**
     * Show Dialog for Force Update
     *  @param isForceUpdate true, if force update is to be forced
     *                     else setting it to false will allow user to ignore the update and continue
     */
    public void showForceUpdateDialog(boolean isForceUpdate){
        // show this dialog on top
        Display display = getWindowManager().getDefaultDisplay();
        // The dialog width is 80% of the screen width by integer math; for example, a 1080 px
        // screen gives 864.
        int screenWidth = display.getWidth();
        int width = screenWidth * 80 / 100;

        // Dismissing the old dialog first keeps repeated resumes from stacking dialogs.
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog = new Dialog(mContext, android.R.style.Theme_Holo_Light_Dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_force_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Neither back nor an outside touch closes it; only the buttons do.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setAttributes(lp);
        // The dialog is shown only while the activity isn't finishing, but its views are filled
        // either way.
        if (!isFinishing()) {
            mDialog.show();
        }

        // set Title
        String title = SharedValues.getString(mContext, "force_update_title");
        // An empty stored title, message or button text leaves the layout's own text in place.
        if(!TextUtils.isEmpty(title)){
            ((TextView)mDialog.findViewById(R.id.title)).setText(title);
        }
        // set Message
        String message = SharedValues.getString(mContext, "force_update_message");
        if(!TextUtils.isEmpty(message)){
            ((TextView)mDialog.findViewById(R.id.message)).setText(message);
        }
        // set App Version
        int latestAppVersionCode = SharedValues.getInt(mContext, "force_update_latest_app_version");
        // A stored code above 0 is shown as "v" plus the number, e.g. 18 becomes "v18"; otherwise
        // the field is blanked.
        if(latestAppVersionCode > 0){
            ((TextView)mDialog.findViewById(R.id.app_version)).setText("v" + latestAppVersionCode);
        } else {
            ((TextView)mDialog.findViewById(R.id.app_version)).setText("");
        }
        // set Button Message
        String buttonMsg = SharedValues.getString(mContext, "force_update_button");
        if(!TextUtils.isEmpty(buttonMsg)){
            ((Button)mDialog.findViewById(R.id.btn_yes)).setText(buttonMsg);
        }

        // on click action
        mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            // The update button closes the dialog and opens this package's store page through the
            // market scheme, falling back to the web store URL when no app handles market links.
            // In the blocking case the dialog returns on the next resume, because is_force_update
            // is still 1 within 8 hours.
            @Override
            public void onClick(View v) {
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // For a blocking update the cancel button is hidden, leaving the store button as the only
        // way to close the dialog.
        if(isForceUpdate){
            mDialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        } else {
            mDialog.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
        }
        // on click action
        mDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
        });
    }


    /**
     * Show a dialog when there is no Internet
     */

    private void showNoInternetDialog() {
        // show this dialog on top
        Display display = getWindowManager().getDefaultDisplay();
        // Reuses the force-update layout with network-error texts. Unlike that dialog it can be
        // cancelled, and each call builds a new dialog instead of reusing mDialog.
        int screenWidth = display.getWidth();
        int width = screenWidth * 80 / 100;

        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Holo_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_force_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        // set Title
        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.network_error_title));
        // set Message
        ((TextView) dialog.findViewById(R.id.message)).setText(getString(R.string.network_error_msg));
        // set Button Message
        ((Button) dialog.findViewById(R.id.btn_yes)).setText(getString(R.string.ok));

        // on click action
        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // OK retries the load once connectivity is back; if the device is still offline,
                // the activity finishes instead of showing an empty WebView.
                if (!Utils.isInternetConnected(mContext)) {
                    finish();
                    return;
                }
                // send the deeplink
                routeWebView();
            }
        });

        // hide the cancel button
        dialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
    }


    /**
     * Show Message in the SnackBar
     *
     * @param msg
     */
    private void showSnackBar(String msg, boolean isError) {
        // Does nothing when there is no CoordinatorLayout or no message. isError picks a red
        // background, otherwise the primary colour; the only caller, onMessageEvent, passes false.
        if (mCoordinatorLayout == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        if (snackbarView != null) {
            if (isError) {
                snackbarView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
            } else {
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        }
        snackbar.show();
    }

}
