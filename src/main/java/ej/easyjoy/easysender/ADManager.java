/*
 * Shows one interstitial ad per request, loaded through either the com.qq.e InterstitialAD or the
 * com.baidu.mobads InterstitialAd, chosen at random. showFullScreenAD sets showAfterInit, arms a
 * 15-second FailedRunnable on the static handler and starts a load. The SDK's ready callback then
 * dims the activity with a tagged overlay, shows the ad, clears the flag and cancels the pending
 * failure. Closing the ad removes the overlay and calls Callback.onClose. close() and stop() clear
 * the flag so a late load is not displayed, and doShow/dismiss manage a separate SupportUsPopup.
 */
package ej.easyjoy.easysender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mobads.AdSize;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import ej.easyjoy.dialog.SupportUsPopup;
import ej.easyjoy.dialog.halfPopup;
import ej.easyjoy.easysender.cn.R;

public class ADManager {
    public static FirebaseAnalytics mFirebase;
    public static int[] m_ShowFullSceneAdType;
    public static boolean m_LoadedFullScene = false;
    public static boolean m_InmobiFullScene = false;
    private static FailedRunnable mFailedRunnable;
    static Handler mGlobeHandler;
    private static int mAds_only = -1;
    /**
     * Set by each request and cleared once the ad is shown or by close()/stop(); the ready
     * callbacks display the ad only while it is true.
     */
    private static boolean showAfterInit = false;
    private static boolean isShowing = false;
    /**
     * Number of consecutive placement string resources each load path picks from; with 4 the
     * offset added to the first id is 0 to 3.
     */
    private static int MAX_NUMBER = 4;
    private static InterstitialAd mBaiduFull;
    private static InterstitialAD mTencentFull;
    private static halfPopup mHalfPopup;
    private static SupportUsPopup supportUsPopup;

    static {
        // The no-argument Handler binds to the looper of the thread that loads ADManager, so the
        // failure timer runs there.
        mGlobeHandler = new Handler();
    }


    public static void close() {
        showAfterInit = false;
    }

    public static boolean isShowing() {
        return isShowing;
    }

    public static boolean isCanShow(Context context) {
        return true;
    }

    public static void showSplashAd(Activity context) {
    }

    public static void showFullScreenAD(Activity context, int act, Callback callback) {
        showFullScreenAD(context, act, callback, false);
    }

    /**
     * With bShowDlg the SupportUsPopup is shown first. While isShowing is set, the request only
     * asks callback.onFirstNoAd for a live activity and starts no load.
     */
    public static void showFullScreenAD(final Activity context, int act, final Callback callback, boolean bShowDlg) {
        if (bShowDlg) {
            doShow(context);
        }
        if (isShowing) {
            if (callback != null && validateCxt(context) && callback.onFirstNoAd()) {
                return;
            }
        } else {
            showAfterInit = true;
            if (mHalfPopup == null)
                mHalfPopup = new halfPopup(context);
            Log.i("MyADManager", "start init");
            // Only the newest runnable is kept, so clearCallback cancels the timer of the most
            // recent request.
            mFailedRunnable = new FailedRunnable(callback);
            // The SDK failure listeners only log, so this timer is how a failed load reaches the
            // caller: without clearCallback within 15000 ms it calls onLoadFailed.
            mGlobeHandler.postDelayed(mFailedRunnable, 15000);
            // Tools.doProbability(70f) picks the path: true loads through initTencentFull, false
            // through initBaiduFull.
            boolean isTencent = Tools.doProbability(70f);
            if (isTencent)
                initTencentFull(context, callback);
            else
                initBaiduFull(context, callback);
        }
    }

    /**
     * Drops both ad references and the pending show, so a load finishing later is not displayed.
     */
    public static void stop() {
        showAfterInit = false;
        mBaiduFull = null;
        mTencentFull = null;
    }


    private static void initTencentFull(final Activity context, final Callback callback) {
        Log.i("MyADManager", "tencent start ");

        // Math.random() of 0.6 gives 4 * 0.6 = 2.4, truncated to 2, so the third id from
        // tencent_full_place_1 is used; this relies on the placement strings having consecutive
        // resource ids.
        int pos = R.string.tencent_full_place_1 + (int) (MAX_NUMBER * Math.random());

        mTencentFull = new InterstitialAD(context, context.getString(R.string.TencentAPPID), context.getString(pos));
        mTencentFull.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onADClosed() {
                dimissHalfPopup(context);
                if (callback != null) {
                    callback.onClose();
                }
            }

            @Override
            public void onADReceive() {
                Log.i("MyADManager", "tencent onADReceive ");
                // onShow and the timer cancellation below run even when close() or stop() cleared
                // the flag, so the caller still learns the load succeeded.
                if (showAfterInit) {
                    showHalfPopup(context);
                    if (mTencentFull != null) {
                        mTencentFull.show();
                    }
                    showAfterInit = false;
                }
                if (callback != null) {
                    clearCallback();
                    callback.onShow();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.i("MyADManager", "tencent onNoAD " + adError.getErrorMsg() + "  " + adError.getErrorCode());
            }
        });
        mTencentFull.loadAD();

    }

    /**
     * Covers the activity's content frame with a full-size ImageView tinted R.color.half_black,
     * fading alpha from 0.1 to 1.0 over 400 ms; tag 990 is how dimissHalfPopup finds it again.
     */
    private static void showHalfPopup(Activity context) {
        FrameLayout content = (FrameLayout) context.getWindow().getDecorView().findViewById(android.R.id.content);
        ImageView iv = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iv.setBackgroundColor(context.getResources().getColor(R.color.half_black));
        iv.setLayoutParams(lp);
        iv.setTag(990);
        AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(400);
        iv.startAnimation(anim);
        content.addView(iv);

    }

    private static void dimissHalfPopup(Activity context) {
        FrameLayout content = (FrameLayout) context.getWindow().getDecorView().findViewById(android.R.id.content);
        // A missing overlay, for example when the ad closed without having been shown here, is
        // ignored.
        View c = content.findViewWithTag(990);
        if (c != null) {
            content.removeView(c);
        }
    }

    private static void initBaiduFull(final Activity context, final Callback callback) {
        String pos = context.getString(R.string.baidu_full_place_1 + (int) (Math.random() * MAX_NUMBER));
        Log.i("MyADManager", "baidu id place = " + pos);
        // 1. 请求全屏广告
        InterstitialAd interAd = new InterstitialAd(context, AdSize.InterstitialOther, pos);

        interAd.setListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                Log.i("MyADManager", "baidu onAdReady ");
                if (showAfterInit) {
                    showHalfPopup(context);
                    if (mBaiduFull != null) {
                        mBaiduFull.showAd(context); //展示插屏广告
                    }
                    showAfterInit = false;
                }
                if (callback != null) {
                    clearCallback();
                    callback.onShow();
                }

            }

            @Override
            public void onAdPresent() {
                Log.i("MyADManager", "baidu onAdPresent ");

            }

            @Override
            public void onAdClick(InterstitialAd interstitialAd) {

            }

            @Override
            public void onAdDismissed() {
                dimissHalfPopup(context);
                if (callback != null) {
                    callback.onClose();
                }

            }

            @Override
            public void onAdFailed(String reason) {
                Log.i("MyADManager", "baidu onAdFailed " + reason);
            }
        });
        // Stored before loadAd so onAdReady can reach it; stop() nulls it, which keeps showAd from
        // running.
        mBaiduFull = interAd;

        interAd.loadAd();// 加载插屏广告


    }


    /**
     * False for a null activity or one that is finishing.
     */
    private static boolean validateCxt(Activity context) {
        if (context != null) {
            return !context.isFinishing();
        }
        return false;
    }

    private static void clearCallback() {
        mGlobeHandler.removeCallbacks(mFailedRunnable);
    }

    public static abstract class Callback {

        public abstract void onLoadSuccess(int adid);

        public abstract void onLoadFailed();

        public abstract void onShow();

        public abstract void onClose();

        public abstract boolean onFirstNoAd();
    }

    /**
     * The popup is built and configured once (outside touches and the back button dismiss it) and
     * reused; each call restarts its rotate animation and shows it.
     */
    public static void doShow(Context context) {
        if (supportUsPopup == null) {
            supportUsPopup = new SupportUsPopup(context);
            supportUsPopup.setOutsideTouchable(true);
            supportUsPopup.setBackBtnDismiss();
            supportUsPopup.setOutSideDismiss();
        }
        supportUsPopup.setRotateAnim();
        supportUsPopup.showDialog();
    }

    /**
     * 消除公共callback
     */
    public static void dismiss() {
        // Only when a support popup exists: it is dismissed, dropped so the next doShow builds a
        // new one, and the pending failure timer is cancelled.
        if (supportUsPopup != null) {
            supportUsPopup.dismissDialog();
            supportUsPopup = null;
            clearCallback();
        }
    }

    static class FailedRunnable implements Runnable {
        Callback mCallback;

        public FailedRunnable(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            // Reports onLoadFailed at most once, since the callback is nulled after the first run.
            if (mCallback != null) {
                mCallback.onLoadFailed();
                mCallback = null;
            }
        }
    }
}
