package in.beltafen.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.SingleInstallBroadcastReceiver;

public class MyCombinedReceiver extends BroadcastReceiver {

    public MyCombinedReceiver() {
    }

    /**
     * This BroadcastReceiver combines AnalyticsBroadCastReceiver and AppsFlyer's SingleInstallBroadcastReceiver
     * so that both receive the referrer.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Both receivers get the same intent. Ours runs first, so an exception thrown there keeps
        // AppsFlyer from seeing the referrer.
        new AnalyticsBroadCastReceiver().onReceive(context,intent);

        new SingleInstallBroadcastReceiver().onReceive(context,intent);
    }
}
