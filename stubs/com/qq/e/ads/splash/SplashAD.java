// Stand-in for the Tencent ad SDK (com.qq.e): the splash ad. The constructor starts the load, and
// the answer is always "no ad": listener.onNoAD, posted to the main thread (never inside the
// constructor). Nothing is ever shown in the container.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public static final int NO_AD = 1;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad (stand-in SDK)"));
            }
        });
    }
}
