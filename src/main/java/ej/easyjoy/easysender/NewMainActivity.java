/*
 * Home screen activity that sends taps on its menu tiles to other activities, shows a native
 * express ad at the top, and runs the support-us popup and a two-press exit. onCreate wires the
 * click handling, opens the client database used by the data tile, and starts one ad load whose
 * listener swaps the logo view for the ad. Tapping the ads tile opens the popup and calls doShow,
 * which schedules a full-screen ad through ADManager and uses bCanShow to ignore repeat taps.
 * onDestroy clears the shared handler's pending tasks and destroys the loaded ad view.
 */
package ej.easyjoy.easysender;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import ej.easyjoy.dialog.SupportUsPopup;
import ej.easyjoy.easysender.cn.R;

import java.util.List;

public class NewMainActivity extends BaseActivity implements View.OnClickListener {
    private ClientDatabase mClientDatabase;
    /**
     * Set by the first back press and cleared three seconds later; a second press while it is true
     * leaves the app.
     */
    private boolean isExit;

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    private LinearLayout adContainer;
    private LinearLayout adsContainer;
    /**
     * Created on the first tap of the ads tile and reused afterwards, so its dismiss settings are
     * applied once.
     */
    private SupportUsPopup supportUsPopup;
    /**
     * Holds the two delayed tasks posted by doShow; both doShow and onDestroy clear everything
     * queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Gate for doShow: false from the moment a full-screen ad is scheduled until the ad closes,
     * its load fails, or ten seconds pass.
     */
    private boolean bCanShow = true;
    private LinearLayout logoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);

        initView();

        mClientDatabase = ClientDatabase.getInstance(this);

        // The loaded native ad view is placed in this container by the listener in showAd.
        adContainer = (LinearLayout) this.findViewById(com.google.android.gms.R.id.ad_container);

        showAd();

        adsContainer = (LinearLayout) this.findViewById(R.id.ads_container);
        // Because this runs after initView, it replaces the listener initView attached to the same
        // view, so taps on this tile run this code rather than onClick.
        adsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (supportUsPopup == null) {
                    supportUsPopup = new SupportUsPopup(NewMainActivity.this);
                    supportUsPopup.setOutsideTouchable(true);
                    supportUsPopup.setBackBtnDismiss();
                    supportUsPopup.setOutSideDismiss();
                }

                // The rotate animation is set on every show, including when the existing popup is
                // reused.
                supportUsPopup.setRotateAnim();
                supportUsPopup.showDialog();

                // Every tap calls doShow, but taps made while its gate is closed do nothing there.
                doShow();
            }
        });

        logoView = (LinearLayout) findViewById(R.id.logo_view);
    }

    /**
     * Registers this activity as the click listener for each menu tile and the usage-prompt text,
     * so onClick routes all of them by view id.
     */
    private void initView(){
        LinearLayout myDataView = (LinearLayout) findViewById(R.id.my_data_container);
        myDataView.setOnClickListener(this);

        LinearLayout adsView = (LinearLayout) findViewById(R.id.ads_container);
        adsView.setOnClickListener(this);

        LinearLayout inviteContainer = (LinearLayout) findViewById(R.id.invite_container);
        inviteContainer.setOnClickListener(this);

        LinearLayout sendContainer = (LinearLayout) findViewById(R.id.send_container);
        sendContainer.setOnClickListener(this);

        LinearLayout manageContainer = (LinearLayout) findViewById(R.id.manage_container);
        manageContainer.setOnClickListener(this);

        TextView promptView = (TextView) findViewById(R.id.use_prompt_view);
        // setFlags replaces all of the paint's existing flags with only the underline flag.
        promptView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        promptView.setOnClickListener(this);

        LinearLayout onlineContainer = (LinearLayout) findViewById(R.id.online_container);
        onlineContainer.setOnClickListener(this);

        LinearLayout offlineContainer = (LinearLayout) findViewById(R.id.offline_container);
        offlineContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.my_data_container:{
                Intent intent = new Intent(NewMainActivity.this, UserActivity.class);
                // Passes the user's own client data, read from the database opened in onCreate.
                intent.putExtra("data", mClientDatabase.getMyClienData());
                startActivity(intent);
                break;
            }
            case R.id.ads_container: {
                break;
            }
            case R.id.invite_container: {
                // The QR invitation opens only when Tools.isCanUse passes; otherwise a short toast
                // is shown and nothing opens.
                if (Tools.isCanUse(NewMainActivity.this)) {
                    Intent intent = new Intent(NewMainActivity.this, QRCodeActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(NewMainActivity.this, getString(R.string.ftp_no_connect), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.send_container: {
                // Without both storage permissions it requests them with request code 1 and
                // returns, so this tap does not open the file browser.
                if (!checkSomePermission()) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
                Intent intent = new Intent(NewMainActivity.this, BrowserActivity.class);
                intent.putExtra("fileType", Constant.FILE_TYPE_ALL);
                intent.putExtra("path", Tools.getSDCardPath());
                intent.putExtra("rootName", getString(R.string.ftp_choose_1));
                // The browser starts at the SD card path, accepts every file type, and reports
                // back under Constant.REQUEST_CODE_CHOOSE_FILE.
                startActivityForResult(intent, Constant.REQUEST_CODE_CHOOSE_FILE);
                break;
            }
            case R.id.manage_container: {
                Intent intent = new Intent(NewMainActivity.this, FtpActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.use_prompt_view:{
                Intent intent = new Intent(NewMainActivity.this, UsePromptActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.online_container:{
                Intent intent = new Intent(NewMainActivity.this, MainActivity.class);
                intent.putExtra("currentItem", 0);
                startActivity(intent);
                break;
            }
            case R.id.offline_container:{
                Intent intent = new Intent(NewMainActivity.this, MainActivity.class);
                intent.putExtra("currentItem", 1);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the result is true; from API 23 on it is
     * true only when both read and write storage are granted.
     */
    public boolean checkSomePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int hasReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReadStorage != PackageManager.PERMISSION_GRANTED || hasWriteStorage != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ToQuitTheApp();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The first press sets isExit and shows a toast; a second press within three seconds opens the
     * home screen and then ends the process with System.exit(0).
     */
    private void ToQuitTheApp() {
        if (isExit) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        } else {
            isExit = true;
            Toast.makeText(this, "再点一次退出", Toast.LENGTH_SHORT).show();
            //3秒内判定是否双击，否则isExit为false
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 3000);
        }

    }

    /**
     * Requests a full-width, auto-height native express ad; the listener shows the logo when no ad
     * is available and hides it when one loads.
     */
    private void showAd() {

        nativeExpressAD = new NativeExpressAD(this, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), "YOUR_APP_ID",
            "YOUR_POS_ID", new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        Log.e("ad_debug", "NativeExpressAD AdError=" + adError.getErrorMsg());
                        logoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> list) {
                        Log.e("ad_debug", "NativeExpressAD onADLoaded  list size=" + list.size());
                        logoView.setVisibility(View.GONE);
                        if (nativeExpressADView != null) {
                            nativeExpressADView.destroy();
                        }
                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                        }
                        nativeExpressADView = list.get(0);
                        adContainer.addView(nativeExpressADView);
                        nativeExpressADView.render();
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView nativeExpressADView) {
                        Log.e("ad_debug", "NativeExpressAD onRenderFail");
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                        Log.e("ad_debug", "NativeExpressAD onRenderSuccess");
                    }

                    @Override
                    public void onADExposure(NativeExpressADView nativeExpressADView) {
                        Log.e("ad_debug", "NativeExpressAD onADExposure");
                    }

                    @Override
                    public void onADClicked(NativeExpressADView nativeExpressADView) {

                    }

                    @Override
                    public void onADClosed(NativeExpressADView nativeExpressADView) {

                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                    }
                });

        // The argument 1 requests a single ad, which onADLoaded reads as the first entry of its
        // list.
        nativeExpressAD.loadAD(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending doShow tasks keeps them from running after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    /**
     * Trace: a tap at 0 s sets bCanShow to false and at 2 s the full-screen ad is requested.
     * bCanShow becomes true again when the ad closes, when its load fails, or at 10 s at the
     * latest, whichever comes first.
     */
    public void doShow() {
        if (bCanShow) {
            bCanShow = false;
            // A fallback still pending from an earlier window would reset bCanShow in this one.
            handler.removeCallbacksAndMessages(null);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The popup is dismissed once the ad shows, loads or fails, but only closing
                    // or failing reopens the gate.
                    ADManager.showFullScreenAD(NewMainActivity.this, 1, new ADManager.Callback() {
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
                            // The failure toast tells the user the ad could not be shown, and the
                            // popup is dismissed after it.
                            Toast toast = Toast.makeText(NewMainActivity.this, getResources().getString(R.string.support_us_ad_ad_error), Toast.LENGTH_SHORT);
                            toast.show();
                            supportUsPopup.dismissDialog();
                        }

                        @Override
                        public void onLoadSuccess(int type) {
                            supportUsPopup.dismissDialog();
                        }
                    });
                }
            }, 2000);

            // Fallback reset, so a request that never reports back cannot leave the tile blocked
            // for more than ten seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bCanShow = true;
                }
            }, 10000);
        }
    }
}
