// Stand-in for the Baidu ad SDK (com.baidu.mobads): the full-screen ad's listener. Here only
// onAdFailed is ever called (the stand-in never has an ad).
package com.baidu.mobads;

public interface InterstitialAdListener {
    void onAdReady();

    void onAdPresent();

    void onAdClick(InterstitialAd interstitialAd);

    void onAdDismissed();

    void onAdFailed(String reason);
}
