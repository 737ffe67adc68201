/*
 * Implements a bottom sheet of send options that slides vertically by translationY, between 0
 * (menu fully shown) and the menu's height (shifted down so only the part above the menu shows). A
 * header tap, a drag, a quick release or a menu item tap moves it. Automatic moves run on a Timer
 * that posts to the main-thread handler every 10 ms, shifting by mDetalY per tick until clamped at
 * an end. Menu items open a system ACTION_GET_CONTENT chooser for a MIME type, and the host
 * activity must forward onActivityResult so the picked URIs become paths for ChooseUserActivity.
 * Only the two-argument constructor inflates and wires the layout.
 */
package ej.easyjoy.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.Analytics;
import ej.easyjoy.easysender.ChooseUserActivity;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.UriToPathUtil;
import ej.easyjoy.easysender.cn.R;

import java.util.Timer;
import java.util.TimerTask;

public class SendFileView extends LinearLayout implements View.OnClickListener{
    private Activity mContext;
    private TextView mHeadView;
    private LinearLayout mImageLayout;
    private LinearLayout mMusicLayout;
    private LinearLayout mVedioLayout;
    private LinearLayout mAllFileLayout;
    private LinearLayout mMenuLayout;
    /**
     * True when the current gesture began on the header; only such gestures are handled here on
     * MOVE and UP.
     */
    private boolean bInTouch = false;
    private Rect mHeadViewRect;
    /**
     * Pixels moved per 10 ms tick, set to 45 times the screen scale on attach. Example: at scale 3
     * a 540 px menu needs 4 ticks.
     */
    private float mDetalY;
    private float mTotalHeight;
    private float mMenuHeight;
    private Timer mAutoTimer;
    private ClientData mClientData;
    private static final int SCROLL_TO_TOP = 0;
    private static final int SCROLL_TO_BOTTOM = 1;
    private boolean isMenuOpen = false;
    private long mPressDownTime;
    /**
     * Both are press durations in milliseconds. The click test runs first, so a release counts as
     * a quick release only when its duration is above mClickDetal and no more than mAutoDetal.
     */
    private float mAutoDetal = 150.0f;
    private float mClickDetal = 150.0f;
    /**
     * Sentinel meaning no press is in progress.
     */
    private static final int UP_VALUE = -99999;
    private float mPressDownY = UP_VALUE;
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops ticks that are still queued after their timer was cancelled and cleared.
            if (mAutoTimer != null){
                Log.i("easySender", "msg.what = " + msg.what + "  " + getTranslationY() + ",mDetalY = " + mDetalY
                +",mMenuHeight = " + mMenuHeight);
                if (msg.what == SCROLL_TO_TOP){
                    float transY = getTranslationY() - mDetalY;
                    // At the top, it clamps to 0, stops the timer and records the menu as open.
                    if (transY <= 0){
                        setTranslationY(0);
                        mAutoTimer.cancel();
                        mAutoTimer = null;
                        isMenuOpen = true;
                    } else {
                        setTranslationY(transY);
                    }
                } else if (msg.what == SCROLL_TO_BOTTOM) {
                    float transY = getTranslationY() + mDetalY;
                    // At the bottom, it clamps to the menu height, stops the timer and records the
                    // menu as closed.
                    if (transY >= mMenuHeight){
                        setTranslationY(mMenuHeight);
                        mAutoTimer.cancel();
                        mAutoTimer = null;
                        isMenuOpen = false;
                    } else {
                        setTranslationY(transY);
                    }
                }
            }
        }
    };
    public SendFileView(Context context) {
        super(context);
    }

    public SendFileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = (Activity)context;
        LayoutInflater.from(context).inflate(R.layout.sendfile_layout, this);
        mHeadView = findViewById(R.id.headview);
        mMenuLayout = findViewById(R.id.menuLayout);
        mImageLayout = mMenuLayout.findViewById(R.id.imageLayout);
        mMusicLayout = mMenuLayout.findViewById(R.id.musicLayout);
        mVedioLayout = mMenuLayout.findViewById(R.id.vedioLayout);
        mAllFileLayout = mMenuLayout.findViewById(R.id.all_files);
        // Kept invisible until onAttachedToWindow knows the menu height and can push it down, so
        // it never shows open at first.
        setVisibility(View.INVISIBLE);
        mImageLayout.setOnClickListener(this);
        mMusicLayout.setOnClickListener(this);
        mVedioLayout.setOnClickListener(this);
        mAllFileLayout.setOnClickListener(this);
        isMenuOpen = false;
        mHeadView.post(new Runnable() {
            @Override
            public void run() {
                mHeadViewRect = new Rect();
                mHeadViewRect.left = 0;
                mHeadViewRect.top = 0;
                mHeadViewRect.right = ((int)mHeadView.getX()) + mHeadView.getWidth();
                mHeadViewRect.bottom = ((int)mHeadView.getY()) + mHeadView.getHeight();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                mTotalHeight = getHeight();
            }
        });
        mHeadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the animation starts, so isOpen reports the target
                // state right away.
                isMenuOpen = !isMenuOpen;
                if (isMenuOpen){
                    autoScrollTo(SCROLL_TO_TOP);
                } else {
                    Log.i("easySender", "mHeadView clicked");
                    autoScrollTo(SCROLL_TO_BOTTOM);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the menu has been measured; translating by its height starts the sheet
        // collapsed.
        mMenuLayout.post(new Runnable() {
            @Override
            public void run() {
                mDetalY = 45 * Tools.getScale(mContext);
                mMenuHeight = mMenuLayout.getHeight();
                setVisibility(View.VISIBLE);
                setTranslationY(mMenuHeight);
            }
        });
    }

    public void showExplore(String type, String title) {
        // Multiple selection means the chosen items may come back as ClipData instead of a single
        // data URI, and handlePicChoose handles both.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mContext.startActivityForResult(
                Intent.createChooser(intent, title),
                Constant.REQUEST_CODE_CHOOSE_FILE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePicChoose(requestCode, resultCode, data);
    }

    private void handlePicChoose(int requestCode, int resultCode, Intent data){
        // Same handling as the button widget: ClipData first, then the single URI, and otherwise a
        // null path array is passed on.
        if (requestCode == Constant.REQUEST_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null) {
            int count = 1;
            String[] path = null;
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

    @Override
    public void onClick(View v) {
        // Collapses the sheet before the chooser opens over it.
        isMenuOpen = false;
        autoScrollTo(SCROLL_TO_BOTTOM);
        if (v == mImageLayout) {
            Analytics.logEvent(mContext, "send pictures");
            showExplore("image/*", mContext.getResources().getString(R.string.sel_pic));
        } else if (v == mMusicLayout){
            Analytics.logEvent(mContext, "send music");
            showExplore("audio/*", mContext.getResources().getString(R.string.bak_title_music));
        } else if (v == mVedioLayout){
            Analytics.logEvent(mContext, "send videos");
            showExplore("video/*", mContext.getResources().getString(R.string.bak_title_vedio));
        } else if (v == mAllFileLayout){
            Analytics.logEvent(mContext, "send other files");
            showExplore("*/*", mContext.getResources().getString(R.string.all_files));
        }
    }

    public boolean isOpen() {
        return isMenuOpen;
    }

    /**
     * Marks the sheet closed at once and animates it down.
     */
    public void hideSelf(){
        isMenuOpen = false;
        autoScrollTo(SCROLL_TO_BOTTOM);
    }

    private boolean isInheadView(int x, int y){
        Log.i("easySender", "isInheadView = " + mHeadView.toString() + ",touch = " + x + " " + y);
        // Uses the header's bounds relative to its parent, with left and right exclusive and top
        // and bottom inclusive.
        return x > mHeadView.getLeft() && x < mHeadView.getRight() && y >= mHeadView.getTop() && y <= mHeadView.getBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i("easySender", "dispatchTouchEvent = " + event);
        // Touches are swallowed while the menu is animating
        if (mAutoTimer != null){
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A press outside the header goes to the children, so the menu items still receive
                // their clicks.
                if (!isInheadView((int)event.getX(), (int)event.getY())){
                    bInTouch = false;
                    return super.dispatchTouchEvent(event);
                }
                bInTouch = true;
                mPressDownY = event.getY();
                mPressDownTime = System.currentTimeMillis();
                // Returning true without dispatching claims the gesture, so its MOVE and UP events
                // come back here.
                return true;
            case MotionEvent.ACTION_UP:
                mPressDownY = UP_VALUE;
                if (!bInTouch){
                    return super.dispatchTouchEvent(event);
                }
                // A short press toggles the sheet. Example: a press held 100 ms against a 150 ms
                // threshold counts as a click.
                if (System.currentTimeMillis() - mPressDownTime <= mClickDetal){
                    isMenuOpen = !isMenuOpen;
                    if (isMenuOpen){
                        autoScrollTo(SCROLL_TO_TOP);
                    } else {
                        Log.i("easySender", "SCROLL_TO_BOTTOM mClickDetal");
                        autoScrollTo(SCROLL_TO_BOTTOM);
                    }
                    return super.dispatchTouchEvent(event);
                }
                if (System.currentTimeMillis() - mPressDownTime <= mAutoDetal){
                    // Direction decides: releasing above the press point opens the sheet,
                    // otherwise it closes.
                    if (event.getY() < mPressDownY){
                        autoScrollTo(SCROLL_TO_TOP);
                    } else {
                        Log.i("easySender", "SCROLL_TO_BOTTOM mAutoDetal");
                        autoScrollTo(SCROLL_TO_BOTTOM);
                    }
                    return super.dispatchTouchEvent(event);
                }
                // A slow drag settles at the nearer end. Example: with a 600 px menu, a
                // translation of 250 is below 300, so the sheet opens.
                if (getTranslationY() < mMenuHeight / 2){
                    autoScrollTo(SCROLL_TO_TOP);
                } else {
                    Log.i("easySender", "SCROLL_TO_BOTTOM auto");
                    autoScrollTo(SCROLL_TO_BOTTOM);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bInTouch){
                    return super.dispatchTouchEvent(event);
                }
                Log.i("easySender", "action move = " + event.getY());
                // Event coordinates are local to this translated view, so moving it by the offset
                // brings the finger back to the press point. Each MOVE therefore applies only the
                // movement since the last frame: a press at 40 that reads 50 adds 10, after which
                // the finger reads 40 again.
                if (getTranslationY() + event.getY() - mPressDownY <= 0){
                    setTranslationY(0);
                } else if (getTranslationY() + event.getY() - mPressDownY >= mMenuHeight){
                    setTranslationY(mMenuHeight);
                } else {
                    setTranslationY(getTranslationY() + event.getY() - mPressDownY);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void autoScrollTo(final int type){
        // Cancels any running animation so two timers never drive the sheet at once.
        if (mAutoTimer != null){
            mAutoTimer.cancel();
        }
        mAutoTimer = new Timer();
        // The first tick fires immediately, and the handler reads the direction from each
        // message's what.
        mAutoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = type;
                mHandler.sendMessage(msg);
            }
        }, 0, 10);
    }
}
