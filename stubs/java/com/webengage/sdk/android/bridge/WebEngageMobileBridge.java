/*
 * Stand-in for the WebEngage SDK's JavaScript bridge (see WebEngage.java): the object that the
 * page's WebEngage script finds as __WEBENGAGE_MOBILE_BRIDGE__. It offers the page no calls.
 */
package com.webengage.sdk.android.bridge;

import android.content.Context;

public class WebEngageMobileBridge {
    /**
     * The context is ignored here.
     */
    public WebEngageMobileBridge(Context context) {
    }
}
