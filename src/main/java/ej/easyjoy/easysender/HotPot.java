package ej.easyjoy.easysender;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HotPot {

    /**
     * Logs each network change with the Wi-Fi address and whether the hotspot is on.
     */
    public static void nReceive(Context context, Intent intent) {
        Log.i("easySender", "network change " + intent.getAction() + " ip = " + Tools.getLocalHostIp()
                + " hotspot = " + Tools.isApOn(context));
    }
}
