/*
 * Gives press feedback: the image shrinks to 95 percent on touch down and returns to full size on
 * release or cancel, then every event is passed to ImageView's own handling so clicks still work.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SendItem extends ImageView {
    public SendItem(Context context) {
        super(context);
    }

    public SendItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScaleX(1f);
                setScaleY(1f);
                break;
            case MotionEvent.ACTION_DOWN:
                setScaleX(0.95f);
                setScaleY(0.95f);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
