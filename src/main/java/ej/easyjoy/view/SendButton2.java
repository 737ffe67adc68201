/*
 * Implements an expandable send button: tapping the main button slides an image button and a file
 * button up out of it while the main button turns, and tapping again slides them back. A
 * java.util.Timer posts a message every 10 ms to a main-thread Handler, which moves each secondary
 * button's bottom margin by a tenth of its target and stops the timer once both ends are reached.
 * Tapping a secondary button checks runtime permissions, collapses the menu and, 200 ms later,
 * opens BrowserActivity for a result. The host activity must forward onActivityResult here so the
 * chosen URIs become paths for ChooseUserActivity. Both constructors cast the context to Activity,
 * so the view can only live inside an Activity.
 */
package ej.easyjoy.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ej.easyjoy.easysender.Analytics;
import ej.easyjoy.easysender.BrowserActivity;
import ej.easyjoy.easysender.ChooseUserActivity;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.UriToPathUtil;
import ej.easyjoy.easysender.cn.R;

import java.util.Timer;
import java.util.TimerTask;

public class SendButton2 extends FrameLayout implements View.OnClickListener{
    /**
     * Held as an Activity because startActivityForResult and requestPermissions both need one.
     */
    private Activity mContext;
    private ElasticImageView mClickBtn;
    private ElasticImageView mFileBtn;
    private ElasticImageView mImageBtn;
    /**
     * Changes only when an animation finishes, so during an animation it still holds the previous
     * state.
     */
    private boolean bOpen;
    /**
     * Non-null exactly while an animation runs; show and hide do nothing then, so a tap
     * mid-animation is ignored.
     */
    private Timer mAutoTimer;
    private int mItemHeight;
    private int mfilebtnMax;
    private int mImageBtnMax;
    /**
     * Gap between stacked buttons; it is multiplied by the screen scale once, after the first
     * layout pass.
     */
    private int SPER = 10;
    private int DEGREES = 180;
    private float FILEBTN_MAX = 1.0f;
    private float IMAGEBTN_MAX = 2.0f;
    /**
     * Number of ticks per animation: each 10 ms tick moves a margin by max / 10, so a full slide
     * takes about 100 ms.
     */
    private float TIME_MAX = 10.0f;
    public SendButton2(Context context) {
        super(context);
        mContext = (Activity)context;
        init();
    }

    public SendButton2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = (Activity)context;
        init();
    }

    private void init(){
        bOpen = false;
        LayoutInflater.from(mContext).inflate(R.layout.send_button2, this);
        mClickBtn = findViewById(R.id.clickBtn);
        mImageBtn = findViewById(R.id.sendImg);
        mFileBtn = findViewById(R.id.sendFile);
        // Posted so the main button has been measured. Example: height 120 and scale 3 give SPER
        // 30, a file target of 120 + 30 = 150 and an image target of 240 + 60 = 300.
        mClickBtn.post(new Runnable() {
            @Override
            public void run() {
                mItemHeight = mClickBtn.getHeight();
                SPER = (int)(SPER * Tools.getScale(mContext));
                mfilebtnMax = (int)(FILEBTN_MAX * mItemHeight) + SPER;
                mImageBtnMax = (int)(IMAGEBTN_MAX * mItemHeight) + SPER * 2;
            }
        });

        mClickBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bOpen) {
                    hide();
                } else {
                    show();
                }
            }
        });
        mImageBtn.setOnClickListener(this);
        mFileBtn.setOnClickListener(this);
        // Collapsed buttons sit at margin zero behind the main button, so a zero width scale keeps
        // them out of sight until expansion.
        mImageBtn.setScaleX(0);
        mFileBtn.setScaleX(0);
    }

    public void show(){
        // Starts the expand ticks only when no animation is running.
        if (mAutoTimer == null){
            mAutoTimer = new Timer();
            mAutoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread must not touch views, so each tick is handed to the
                    // main-thread handler.
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }, 10, 10);
        }
    }

    public void hide(){
        // Same guard as show: while an expansion is still running, this call is dropped rather
        // than reversing it.
        if (mAutoTimer == null){
            mAutoTimer = new Timer();
            mAutoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }, 10, 10);
        }
    }

    public boolean isOpen() {
        return bOpen;
    }

    public void showExplore(int type) {
        Intent it = new Intent(mContext, BrowserActivity.class);
        it.putExtra("fileType", type);
        it.putExtra("path", Tools.getSDCardPath());
        it.putExtra("rootName", mContext.getString(R.string.ftp_choose_1));
        mContext.startActivityForResult(it, Constant.REQUEST_CODE_CHOOSE_FILE);
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the view and runs
     * every tick on the UI thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0){
                mFileBtn.setScaleX(1);
                mImageBtn.setScaleX(1);
                FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams)mImageBtn.getLayoutParams();
                // Float step narrowed back to int by the compound assignment; with a target of 300
                // each tick adds 30.
                img_lp.bottomMargin += mImageBtnMax / TIME_MAX;
                // Clamps so a step that does not divide the target evenly still stops exactly at
                // the target.
                img_lp.bottomMargin = img_lp.bottomMargin > mImageBtnMax ? mImageBtnMax : img_lp.bottomMargin;
                mImageBtn.setLayoutParams(img_lp);

                FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams)mFileBtn.getLayoutParams();
                file_lp.bottomMargin += mfilebtnMax / TIME_MAX;
                file_lp.bottomMargin = file_lp.bottomMargin > mfilebtnMax ? mfilebtnMax : file_lp.bottomMargin;
                mFileBtn.setLayoutParams(file_lp);
                // Rotation follows the file button's progress: a margin of 75 out of 150 gives 90
                // degrees.
                mClickBtn.setRotation((int)((file_lp.bottomMargin * 1.0f / mfilebtnMax) * DEGREES));
                requestLayout();

                // The timer stops, and the open state is set, only once both buttons have reached
                // their targets.
                if (file_lp.bottomMargin >= mfilebtnMax && img_lp.bottomMargin >= mImageBtnMax){
                    if (mAutoTimer != null){
                        mAutoTimer.cancel();
                        mAutoTimer = null;
                        bOpen = true;
                    }
                    // Snaps to the final angle in case the int cast left it short.
                    mClickBtn.setRotation(DEGREES);
                }
            } else {
                // Collapse branch: the same steps in reverse, clamped at zero.
                FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams)mImageBtn.getLayoutParams();
                img_lp.bottomMargin -= mImageBtnMax / TIME_MAX;
                img_lp.bottomMargin = img_lp.bottomMargin < 0 ? 0 : img_lp.bottomMargin;
                mImageBtn.setLayoutParams(img_lp);

                FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams)mFileBtn.getLayoutParams();
                file_lp.bottomMargin -= mfilebtnMax / TIME_MAX;
                file_lp.bottomMargin = file_lp.bottomMargin < 0 ? 0 : file_lp.bottomMargin;
                mFileBtn.setLayoutParams(file_lp);
                mClickBtn.setRotation((int)((file_lp.bottomMargin * 1.0f / mfilebtnMax) * DEGREES));
                requestLayout();

                if (file_lp.bottomMargin <= 0 && img_lp.bottomMargin <= 0){
                    if (mAutoTimer != null){
                        mAutoTimer.cancel();
                        mAutoTimer = null;
                        bOpen = false;
                        // The buttons are hidden again only after they are fully back behind the
                        // main button.
                        mFileBtn.setScaleX(0);
                        mImageBtn.setScaleX(0);
                    }
                    mClickBtn.setRotation(0);
                }
            }
        }
    };

    @Override
    public void onClick(final View v) {
        // Without the permissions, only the request (code 1) is made, and the user has to tap
        // again after granting.
        if (!checkSomePermission()) {
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            hide();
            // The 200 ms delay lets the roughly 100 ms collapse play before the browser screen
            // covers this view.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (v == mImageBtn) {
                        Analytics.logEvent(mContext, "send pictures");
                        showExplore(Constant.FILE_TYPE_IMG);
                    } else if (v == mFileBtn) {
                        Analytics.logEvent(mContext, "send other files");
                        showExplore(Constant.FILE_TYPE_ALL);
                    }
                }
            }, 200);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the method returns true there.
     */
    public boolean checkSomePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadPhoneState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            if (hasReadStorage != PackageManager.PERMISSION_GRANTED || hasWriteStorage != PackageManager.PERMISSION_GRANTED || hasReadPhoneState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePicChoose(requestCode, resultCode, data);
    }

    private void handlePicChoose(int requestCode, int resultCode, Intent data){
        // Acts only on this view's own request code and a successful result with data.
        if (requestCode == Constant.REQUEST_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data
                != null) {
            int count = 1;
            String[] path = null;
            // Multi-select results arrive as ClipData and a single pick as getData; if neither is
            // present, path stays null and is still passed on.
            if(data.getClipData() != null) {
                count = data.getClipData().getItemCount();
                path = new String[count];
                for (int i = 0; i < count; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    String _path = UriToPathUtil.getRealFilePath(mContext, uri);
                    path[i] = _path;
                    Log.i("easySender", "choose uri = " + _path);
                }
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                path = new String[1];
                String _path = UriToPathUtil.getRealFilePath(mContext, uri);
                path[0] = _path;
            }
            Intent it = new Intent(mContext, ChooseUserActivity.class);
            it.putExtra("path", path);
            it.putExtra("fromMain", true);
            mContext.startActivity(it);
        }
    }
}
