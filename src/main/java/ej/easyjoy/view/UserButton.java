package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;

/**
 * A button that also watches the soft keyboard: on each layout of its window it compares the
 * visible part of the window with the whole, and tells its listener when the keyboard shows or
 * hides.
 */
public class UserButton extends Button {

    public interface onSoftChangeListener {
        void onChange(boolean bShow);
    }

    private onSoftChangeListener mListener;
    private boolean mSoftShown = false;

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int rootHeight = getRootView().getHeight();
            if (rootHeight == 0) {
                return;
            }
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            // More than a quarter of the window covered is taken as the keyboard.
            boolean shown = rootHeight - rect.bottom > rootHeight / 4;
            if (shown != mSoftShown) {
                mSoftShown = shown;
                if (mListener != null) {
                    mListener.onChange(shown);
                }
            }
        }
    };

    public UserButton(Context context) {
        super(context);
    }

    public UserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(onSoftChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }
}
