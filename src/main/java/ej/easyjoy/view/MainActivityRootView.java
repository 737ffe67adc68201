/*
 * Root layout that, on each press, hides the watched SendButton's content when it is open and the
 * press falls outside its content rectangle; the intercept decision itself is left to
 * LinearLayout.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MainActivityRootView extends LinearLayout {
	private SendButton fileView;
	
	public MainActivityRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void setWatchView(SendButton view) {
		fileView = view;
	}
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch( ev.getAction() ) {
			case MotionEvent.ACTION_DOWN:
			{
				// setWatchView must be called before the first touch, since fileView is used here
				// without a null check.
				if( fileView.isOpen() ) {
					int[] pos = new int[2];
					View v = fileView.getContentView();
					v.getLocationOnScreen(pos);
					Log.i("easySender", "fileView = " + pos[0] + "," + pos[1] + "," + v.getWidth() + "," + v.getHeight() );
					if( ev.getRawX() < pos[0] || ev.getRawX() > pos[0] + fileView.getContentWidth() ||
						ev.getRawY() < pos[1] || ev.getRawY() > pos[1] + fileView.getContentHeight()
					 ) {
						 fileView.hide();
					 }
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
