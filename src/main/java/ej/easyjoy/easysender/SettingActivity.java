/*
 * Shows the settings screen, with rows to rate the app, open the about page, share a store link,
 * open a support popup and open a QR page, which is offered only on Wi-Fi. One Handler schedules a
 * shake on the support row after 1.25 s and a full-screen ad after 8 s. The back button, the back
 * key and taps on the rate, about or support rows cancel that pending ad, and onDestroy clears
 * every pending callback. doShow allows only one support-ad attempt at a time through bCanShow.
 */
package ej.easyjoy.easysender;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import ej.easyjoy.data.ShareData;
import ej.easyjoy.dialog.SupportUsPopup;
import ej.easyjoy.easysender.cn.R;

import java.util.Locale;

public class SettingActivity extends BaseActivity {

    private LinearLayout mSupportUs, mOpinion, mAboutUs, mShare;
    private boolean bAction;
    private int showTimes;

    /**
     * Handles no messages of its own; it is used only to post and cancel delayed runnables.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_layout);

        mSupportUs = (LinearLayout) findViewById(R.id.support_us_layout);
        mOpinion = (LinearLayout) findViewById(R.id.high_opinion_layout);
        mAboutUs = (LinearLayout) findViewById(R.id.about_us_layout);
        mShare = (LinearLayout) findViewById(R.id.share);

        bAction = false;
        showTimes = 0;

        mOpinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMarket(SettingActivity.this ,"ej.easyjoy.easysender");
                mHandler.removeCallbacks(showADRunnable);
                Analytics.logEvent(SettingActivity.this, "high opinion");
            }
        });

        Analytics.logEvent(this, "open setting");
        mAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(showADRunnable);
                Intent it = new Intent(SettingActivity.this, AboutUsActivity.class);
                startActivity(it);
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                // The language code, upper-cased, picks between two store links; only "ZH" selects
                // the first.
                String locale = Locale.getDefault().getLanguage();
                if(locale.toUpperCase().equals("ZH")) {
                    textIntent.putExtra(Intent.EXTRA_TEXT, "http://a.app.qq.com/o/simple.jsp?pkgname="+getPackageName());
                } else {
                    textIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
                }
                startActivity(Intent.createChooser(textIntent, getResources().getString(R.string.app_name)));
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation shake = AnimationUtils.loadAnimation(SettingActivity.this, R.anim.shake_anim_v);
                mSupportUs.startAnimation(shake);
            }
        }, 1250);

        mSupportUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(showADRunnable);
                // The popup is built once on first tap and reused on later taps.
                if(supportUsPopup == null){
                    supportUsPopup = new SupportUsPopup(SettingActivity.this);
                    supportUsPopup.setOutsideTouchable(true);
                    supportUsPopup.setBackBtnDismiss();
                    supportUsPopup.setOutSideDismiss();
                }
                supportUsPopup.setRotateAnim();
                supportUsPopup.showDialog();

                // Requests a support ad after the popup is shown; doShow ignores taps while an
                // attempt is pending.
                doShow();
            }
        });

        findViewById(R.id.share_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR page opens only when Tools.isWifi reports a Wi-Fi connection; otherwise a
                // toast explains why.
                if(!Tools.isWifi(SettingActivity.this)){
                    Toast.makeText(SettingActivity.this, getString(R.string.ftp_no_connect), Toast.LENGTH_SHORT).show();
                }else {
                    Intent it = new Intent(SettingActivity.this, QRCodeActivity.class);
                    startActivity(it);
                }
            }
        });

        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ADManager.close();
                mHandler.removeCallbacks(showADRunnable);
                finish();
            }
        });

        // Runs showADRunnable after 8 s unless one of the row taps, the back button, the back key
        // or onDestroy removes it first.
        mHandler.postDelayed(showADRunnable, 8000);
    }

    Runnable showADRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the ad only when the stored "openTimes" count is above 3, that is, 4 or more.
            if(ShareData.getInt(SettingActivity.this, "openTimes") > 3){
                ADManager.showFullScreenAD(SettingActivity.this, 4, null);
            }
        }
    };

    private SupportUsPopup supportUsPopup;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            mHandler.removeCallbacks(showADRunnable);
            ADManager.close();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the shake, the delayed ad and any doShow runnables, so none run against a
        // finished activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the store page for the given package; with no app to handle the market URI, the
     * exception is only logged and nothing is shown.
     */
    public static void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a new support-ad attempt may start; doShow clears it and callbacks or a timer set
     * it again.
     */
    private boolean bCanShow = true;

    /**
     * On the first allowed tap, requests the ad after 2 s; the popup is dismissed when the ad
     * shows, loads or fails. The flag comes back when the ad closes or fails to load, and in any
     * case after 10 s. So a stuck request blocks new attempts for at most 10 s.
     */
    public void doShow() {
        if(bCanShow) {
            bCanShow = false;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ADManager.showFullScreenAD(SettingActivity.this, 1, new ADManager.Callback() {
                        @Override
                        public void onShow() {
                            supportUsPopup.dismissDialog();
                        }

                        @Override
                        public void onClose() {
                            bCanShow = true;
                        }

                        @Override
                        public boolean onFirstNoAd() {
                            return false;
                        }

                        @Override
                        public void onLoadFailed() {
                            bCanShow = true;
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.support_us_ad_ad_error), Toast.LENGTH_SHORT).show();
                            supportUsPopup.dismissDialog();
                        }

                        @Override
                        public void onLoadSuccess(int type) {
                            supportUsPopup.dismissDialog();
                        }
                    });
                }
            }, 2 * 1000);

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    bCanShow = true;
                }
            }, 10 * 1000);
        }
    }
}
