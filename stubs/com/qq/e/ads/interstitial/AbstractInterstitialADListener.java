// Stand-in for the Tencent ad SDK (com.qq.e): the full-screen ad's listener. Here only onNoAD is
// ever called (the stand-in never has an ad).
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {
    public abstract void onADReceive();

    public abstract void onNoAD(AdError adError);

    public abstract void onADClosed();
}
