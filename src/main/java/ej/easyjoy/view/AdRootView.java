/*
 * Turns the first touch-down after setShowing(true) into one onclick call on the registered
 * listener, then clears the flag so later presses do not repeat it.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AdRootView extends FitRelativeLayout {
    private boolean bShowing;
    private ClickAdListener mListener;

    public interface ClickAdListener {
        void onclick();
    }

    public AdRootView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setShowing(boolean showing) {
        this.bShowing = showing;
    }

    public void setListener(ClickAdListener clickAdListener) {
        this.mListener = clickAdListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.bShowing && this.mListener != null) {
                    this.mListener.onclick();
                    this.bShowing = false;
                    break;
                }
                break;
        }
        // The parent class still decides interception, so the touch also reaches the children as
        // usual.
        return super.onInterceptTouchEvent(motionEvent);
    }
}
