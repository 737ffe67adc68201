// Stand-in for Firebase Analytics (com.google.firebase.analytics): logEvent only writes the event
// to the log; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public void logEvent(String name, Bundle params) {
        Log.i("easySender", "FirebaseAnalytics stand-in: " + name + " " + params);
    }
}
