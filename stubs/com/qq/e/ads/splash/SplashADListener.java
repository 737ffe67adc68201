// Stand-in for the Tencent ad SDK (com.qq.e): the splash ad's listener. Here only onNoAD is ever
// called (the stand-in never has an ad).
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADPresent();

    void onADExposure();

    void onADDismissed();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onNoAD(AdError adError);
}
