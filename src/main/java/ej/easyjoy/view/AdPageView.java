/*
 * Slides a full-screen MainADView in from the right edge by changing its leftMargin between the
 * screen width (hidden) and 0 (shown). handleTouch receives touch events from its caller and drags
 * the panel while a horizontal drag is active. On release, autoScroll starts a Timer whose 10 ms
 * ticks post messages to autoHandler, which moves the margin by STEP until it clamps at an edge.
 * bShow, bDrag, mCurP and mTimer carry state between these steps. While the panel is open or being
 * dragged, the OfflineView's parent is told not to intercept touches.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import ej.easyjoy.easysender.ADManager;
import ej.easyjoy.easysender.MainADView;
import ej.easyjoy.easysender.MainActivity;
import ej.easyjoy.easysender.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class AdPageView extends FrameLayout {
    /**
     * Message codes for autoHandler: slide toward margin 0, or toward the screen width.
     */
    public static final int OP_COME_IN = 0;
    public static final int OP_COME_OUT = 1;
    /**
     * Horizontal travel in pixels from the press point needed before a move counts as a drag.
     */
    private static float MOVE_DIST = 2.0f;
    private static final int STEP_DP = 30;
    /**
     * Pixels moved per 10 ms tick, recomputed from the display scale in init; it is static, so
     * every instance shares the last value. At scale 2.0 it is 60, so opening from 1080 px takes
     * 18 ticks, about 180 ms.
     */
    public static int STEP = STEP_DP;
    MainADView mAdView;
    boolean bShow;
    private Context mContext;
    Point mCurP;
    private int mOffset;
    private OfflineView mParentView;
    private int mPressDown;
    private int mPressDownX;
    /**
     * Time of the press, used to tell a quick flick (400 ms or less) from a slow drag on release.
     */
    private long mPressTime;
    private Timer mTimer;
    public boolean bDrag = false;
    /**
     * The default Handler binds to the Looper of the thread that builds the view, so margin
     * changes happen there and not on the Timer thread.
     */
    private Handler autoHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) AdPageView.this.mAdView.getLayoutParams();
            // Messages still queued after the timer is cancelled arrive with mTimer null and are
            // ignored.
            if (AdPageView.this.mTimer != null) {
                if (message.what == OP_COME_IN) {
                    // Opening: each tick subtracts STEP; reaching 0 clamps, marks shown, calls
                    // doShow, ends the timer and keeps the parent from taking touches.
                    layoutParams.leftMargin -= AdPageView.STEP;
                    if (layoutParams.leftMargin <= 0) {
                        layoutParams.leftMargin = 0;
                        AdPageView.this.bShow = true;
                        AdPageView.this.mAdView.doShow();
                        AdPageView.this.mTimer.cancel();
                        AdPageView.this.mTimer = null;
                        AdPageView.this.requestParentDisallowInterceptTouchEvent(true);
                    }
                } else {
                    Log.i("", "kestrelvane reset2 === " + layoutParams.leftMargin + ",  offset = ");
                    // Closing: each tick adds STEP up to the screen width, then clamps, marks
                    // hidden, shows MainActivity's icon again and lets the parent intercept.
                    layoutParams.leftMargin = layoutParams.leftMargin + AdPageView.STEP;
                    if (layoutParams.leftMargin >= Tools.getScreenWidth(AdPageView.this.mContext)) {
                        layoutParams.leftMargin = Tools.getScreenWidth(AdPageView.this.mContext);
                        AdPageView.this.bShow = false;
                        AdPageView.this.mTimer.cancel();
                        // The view's context must be MainActivity here and in reset, or this cast
                        // throws.
                        MainActivity mainActivity = (MainActivity) AdPageView.this.mContext;
                        mainActivity.setIconHide(false);
                        AdPageView.this.requestParentDisallowInterceptTouchEvent(false);
                        AdPageView.this.mTimer = null;
                    }
                }
                AdPageView.this.mAdView.setLayoutParams(layoutParams);
            }
        }
    };
    private boolean bIntercept = false;

    public AdPageView(Context context) {
        super(context);
    }

    public AdPageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public boolean isShowing() {
        return this.bShow;
    }

    private void init(Context context) {
        this.mContext = context;
        this.bShow = false;
        STEP = (int) (STEP_DP * Tools.getScale(context));
        this.mAdView = new MainADView(context, this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The width is pinned to the screen width so that margins from 0 to that width move the
        // panel fully on and off screen.
        layoutParams.width = Tools.getScreenWidth(this.mContext);
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        addView(this.mAdView, layoutParams);
        // Places the new panel off screen before it is first shown.
        fix();
    }

    /**
     * Must be called before any drag or animation end, because
     * requestParentDisallowInterceptTouchEvent dereferences this view.
     */
    public void setParent(OfflineView offlineView) {
        this.mParentView = offlineView;
    }

    private void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
        Log.i("", "requestParentDisallowInterceptTouchEvent " + disallowIntercept);
        // The request goes to the OfflineView's parent, one level above the view set through
        // setParent.
        ViewParent parent = this.mParentView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * Jumps straight to hidden with no animation and forgets any press in progress; a running
     * timer is left alone.
     */
    public void fix() {
        this.mCurP = null;
        this.bShow = false;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mAdView.getLayoutParams();
        layoutParams.leftMargin = Tools.getScreenWidth(this.mContext);
        Log.i("", "kestrelvane fixed === " + layoutParams.leftMargin);
        this.mAdView.setLayoutParams(layoutParams);
    }

    /**
     * Moves by the drag delta without clamping, so the margin can pass 0 or the screen width
     * mid-drag until a later autoScroll tick clamps it. E.g. with width 1080, margin 1080 and
     * offset -30 give 1050, which hides the icon.
     */
    private void reset(int offset) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mAdView.getLayoutParams();
        layoutParams.leftMargin += offset;
        Log.i("", "kestrelvane reset === " + layoutParams.leftMargin + ",  offset = " + offset);
        MainActivity mainActivity = (MainActivity) this.mContext;
        if (layoutParams.leftMargin < Tools.getScreenWidth(this.mContext)) {
            mainActivity.setIconHide(true);
        } else {
            mainActivity.setIconHide(false);
        }
        this.mAdView.setLayoutParams(layoutParams);
    }

    public void autoScroll(final int op) {
        // Ignored while an animation is already running, so one op finishes before another can
        // start.
        if (this.mTimer == null) {
            Log.i("", "autoScroll === " + op);
            if (op == OP_COME_OUT) {
                ADManager.stop();
            }
            this.mTimer = new Timer();
            // Ticks run on the Timer's own thread and only post messages; autoHandler does the
            // layout work.
            this.mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = AdPageView.this.autoHandler.obtainMessage();
                    message.what = op;
                    AdPageView.this.autoHandler.sendMessage(message);
                }
            }, 10L, 10L);
        }
    }

    public boolean handleTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first press sets the reference point; a second down without an up keeps
                // the original one.
                if (this.mCurP == null) {
                    this.mCurP = new Point();
                    this.mPressTime = System.currentTimeMillis();
                    this.mCurP.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    this.mPressDownX = this.mCurP.x;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.bDrag) {
                    // A slow release is decided by the half-screen mark: with width 1080, margin
                    // 500 opens and margin 600 closes.
                    int op = ((FrameLayout.LayoutParams) this.mAdView.getLayoutParams()).leftMargin < Tools.getScreenWidth(this.mContext) * 0.5f ? OP_COME_IN : OP_COME_OUT;
                    // A release within 400 ms counts as a flick. A leftward flick always opens; a
                    // rightward one closes only if the panel is shown, otherwise the position
                    // choice stands.
                    if (System.currentTimeMillis() - this.mPressTime <= 400) {
                        if (motionEvent.getX() - this.mPressDownX >= 0.0f) {
                            if (this.bShow) {
                                op = OP_COME_OUT;
                            }
                        } else {
                            op = OP_COME_IN;
                        }
                    }
                    autoScroll(op);
                    this.bDrag = false;
                }
                this.mCurP = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no tracked point, such as one whose down went elsewhere, starts
                // tracking here.
                if (this.mCurP == null) {
                    this.mCurP = new Point();
                    this.mPressTime = System.currentTimeMillis();
                    this.mCurP.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    this.mPressDownX = this.mCurP.x;
                }
                Log.i("", "Adpageview handleTouch = " + motionEvent.getAction() + "," + motionEvent.getX() + ",pressDownX = " + this.mPressDownX + ",bshow = " + this.bShow + " ,bDrag = " + this.bDrag);
                // Rightward travel of MOVE_DIST starts a close-drag only when shown; the next
                // check starts an open-drag on leftward travel only when hidden.
                if (motionEvent.getX() - this.mPressDownX >= MOVE_DIST && this.bShow) {
                    this.bDrag = true;
                }
                if (this.mPressDownX - motionEvent.getX() >= MOVE_DIST && !this.bShow && !this.bDrag) {
                    Log.i("", "AdPageView action drag === true");
                    this.bDrag = true;
                }
                if (this.bDrag) {
                    // The delta is measured from the previous event, not from the press, so each
                    // move shifts the panel by its own step; e.g. moves at x 200 then 170 shift it
                    // by -30.
                    this.mOffset = (int) (this.mOffset + Math.abs(motionEvent.getX() - this.mCurP.x));
                    reset((int) (motionEvent.getX() - this.mCurP.x));
                    this.mCurP.x = (int) motionEvent.getX();
                    // Repeated on every move so the parent cannot take over mid-drag.
                    requestParentDisallowInterceptTouchEvent(true);
                    break;
                }
                // a move that starts no drag restarts tracking from the next event
                this.mCurP = null;
                break;
        }
        // Every event is reported as handled.
        return true;
    }
}
