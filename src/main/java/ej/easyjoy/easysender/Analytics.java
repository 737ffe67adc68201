/*
 * Sends an app event to one backend: MobclickAgent when Tools.isCN holds for the context,
 * otherwise Firebase as event "EasySender" carrying the name in an "Action" parameter.
 */
package ej.easyjoy.easysender;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class Analytics {
    static FirebaseAnalytics mFirebase;

    public static void init(Context context) {
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "国内", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public static void logEvent(Context context, String event) {
        if (Tools.isCN(context)) {
            MobclickAgent.onEvent(context, event);
        } else {
            // Non-CN events are dropped silently while mFirebase is null.
            if (mFirebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", event);
                mFirebase.logEvent("EasySender", bundle);
            }
        }
    }
}
