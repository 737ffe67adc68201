// Stand-in for the Tencent ad SDK (com.qq.e): the full-screen ad. loadAD() always answers
// "no ad": the listener's onNoAD, posted to the main thread (never inside loadAD). show() does
// nothing (with no ad it is never reached).
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {
    public static final int NO_AD = 1;
    private AbstractInterstitialADListener mListener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.mListener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onNoAD(new AdError(NO_AD, "no ad (stand-in SDK)"));
            }
        });
    }

    public void show() {
    }
}
