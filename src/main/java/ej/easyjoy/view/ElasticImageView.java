/*
 * Gives an ImageView a press-and-release bounce: pressing shrinks its scale toward 0.85 and
 * releasing grows it back to 1.0. showAnim starts a Timer whose 10 ms ticks post messages to
 * mHandler. mHandler steps both axes by STEP and cancels the timer carried in the message once the
 * limit is reached. A cancelled gesture stops the timer and snaps the scale back.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ElasticImageView extends ImageView {
    private Timer mTimer;
    /**
     * Smallest scale while pressed; from 1.0, steps of 0.035 give 0.965, 0.93, 0.895 and 0.86,
     * then clamp here on the fifth tick, about 50 ms in.
     */
    private float LIMITE_SCALE = 0.85f;
    private float STEP = 0.035f;
    private static final int TURN_SMALL = 0;
    private static final int TURN_BIG = 1;
    /**
     * The default Handler runs on the Looper of the thread that creates the view, so scale changes
     * stay off the Timer thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Timer timer = null;
            switch (message.what) {
                case TURN_SMALL:
                    float scaleX = ElasticImageView.this.getScaleX() - ElasticImageView.this.STEP;
                    if (scaleX <= ElasticImageView.this.LIMITE_SCALE) {
                        scaleX = ElasticImageView.this.LIMITE_SCALE;
                        // The message carries the timer to stop; it may be null after
                        // ACTION_CANCEL cleared the field, hence the check.
                        timer = (Timer) message.obj;
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                    ElasticImageView.this.setScaleX(scaleX);
                    ElasticImageView.this.setScaleY(scaleX);
                    return;
                case TURN_BIG:
                    float growScale = ElasticImageView.this.getScaleX() + ElasticImageView.this.STEP;
                    // Growing mirrors shrinking: from 0.85 the fifth tick would reach 1.025 and is
                    // clamped to 1.0.
                    if (growScale >= 1.0f) {
                        growScale = 1.0f;
                        timer = (Timer) message.obj;
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                    ElasticImageView.this.setScaleX(growScale);
                    ElasticImageView.this.setScaleY(growScale);
                    return;
                default:
                    return;
            }
        }
    };

    public ElasticImageView(Context context) {
        super(context);
    }

    public ElasticImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ElasticImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showAnim(TURN_SMALL);
                break;
            case MotionEvent.ACTION_UP:
                Log.i("easySender", "ElasticImageView ACTION_UP");
                showAnim(TURN_BIG);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.i("easySender", "ElasticImageView ACTION_CANCEL");
                if (this.mTimer != null) {
                    this.mTimer.cancel();
                    this.mTimer = null;
                }
                // Pending shrink messages are dropped so none lands after the reset below.
                this.mHandler.removeMessages(TURN_SMALL);
                setScaleX(1.0f);
                setScaleY(1.0f);
                break;
        }
        // The event still goes to the parent class, so the view's normal click handling runs.
        return super.onTouchEvent(motionEvent);
    }

    public void resetShape() {
        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    private void showAnim(final int order) {
        // Stopping the previous timer first keeps a shrink and a grow from stepping the scale at
        // the same time.
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer.purge();
            this.mTimer = null;
        }
        this.mTimer = new Timer();
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = order;
                // Reads the field at tick time, so the message carries whichever timer is current
                // then.
                message.obj = ElasticImageView.this.mTimer;
                ElasticImageView.this.mHandler.sendMessage(message);
            }
        }, 10L, 10L);
    }
}
