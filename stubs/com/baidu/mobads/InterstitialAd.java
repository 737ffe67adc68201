// Stand-in for the Baidu ad SDK (com.baidu.mobads): the full-screen ad. loadAd() always answers
// "no ad": the listener's onAdFailed, posted to the main thread (never inside loadAd). showAd
// does nothing (with no ad it is never reached).
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdListener mListener;

    public InterstitialAd(Context context, AdSize adSize, String adPlaceId) {
    }

    public void setListener(InterstitialAdListener listener) {
        this.mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdFailed("no ad (stand-in SDK)");
            }
        });
    }

    public void showAd(Activity activity) {
    }
}
