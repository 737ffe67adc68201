/*
 * Root layout that watches a SendMsgView: a press above that view's layout hides the input method,
 * a press outside the send view's bounds hides it while it is open, and a release resets the
 * button. Every event still reaches LinearLayout. Height changes at constant width are logged as
 * the input method appearing or closing.
 */
package ej.easyjoy.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class FullScreenLinearLayout extends LinearLayout {
	private Activity mContext;
	private SendMsgView fileview;
	
	public FullScreenLinearLayout(Context context) {
		super(context);
	}

	public FullScreenLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute constructor needs an Activity context, while the plain one leaves mContext
		// null.
		mContext = (Activity)context;
	}
	
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first layout (oldh 0) and width changes such as rotation, so only vertical
		// resizing is reported.
		if( oldh == 0 || w != oldw ) return;
		if( h < oldh ) {
			Log.i("easySender", "输入法弹出");
		}
		else if( h > oldh ) {
			Log.i("easySender", "输入法关闭");
		}
		
	};
	
	@Override
	protected final boolean fitSystemWindows(Rect insets) {
		int android_version = Build.VERSION.SDK_INT;
		
		if (android_version >= 20) {
			return super.fitSystemWindows(insets);
		} else {
			return super.fitSystemWindows(insets);
		}
	}
	
	public void setWatchView(SendMsgView view) {
		fileview = view;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if( fileview == null ) {
			return super.dispatchTouchEvent(ev);
		}
		switch( ev.getAction() ) {
			case MotionEvent.ACTION_DOWN:
			{
				final int[] pos = new int[2];
				fileview.getLayout().getLocationOnScreen(pos);
				// Raw coordinates are screen-based, matching getLocationOnScreen, and a press at
				// or above the layout's top edge counts.
				if( ev.getRawY() <= pos[1] ) {
					fileview.hideInputMethod();
				}
				if( fileview.isOpen() ) {
					final int[] sendPos = new int[2];
					SendButton2 view = fileview.getSendView();
					view.getLocationOnScreen(sendPos);
					Log.i("easySender", "dispatchTouchEvent = " + ev.getY() + "    " + sendPos[1]);
					if( ev.getRawX() < sendPos[0] || ev.getRawX() > sendPos[0] + view.getWidth() ||
						ev.getRawY() < sendPos[1] || ev.getRawY() > sendPos[1] + view.getHeight()
					 ) {
						 view.hide();
						 return super.dispatchTouchEvent(ev);
					 }
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				fileview.resetButton();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
