/*
 * Base row for one transfer: it holds the PassData and a sender flag, records where each press
 * lands, and can play a delete animation. The state and button hooks have empty bodies or return
 * null here, for subclasses to override.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.cn.R;

public class PassDataLayout extends LinearLayout {
	private Context mContext;
	private PassData mPassData;
	private boolean bSender;
	protected boolean canToBottom = true;
	private int x, y;

	public PassDataLayout(Context context) {
		super(context);
	}
	
	public PassDataLayout(Context c, ClientData cd, PassData pd) {
		super(c);
		mContext = c;
		mPassData = pd;
	}
	public int getLastX() {
		return x;
	}
	public int getLastY() {
		return y;
	}
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				// These coordinates are local to this row and are kept for getLastX and getLastY;
				// the event is not intercepted beyond LinearLayout's own choice.
				x = (int)ev.getX();
				y = (int)ev.getY();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setCanToBottom(boolean b) {
		canToBottom = b;
	}
	
	public PassData getPassData() {
		return mPassData;
	}
	public void setProgress(int percent) {
	
	}
	
	public boolean isSender() {
		return bSender;
	}
	public void setSender(boolean b) {
		bSender = b;
	}
	public View getContentView() {
		return null;
	}
	
	public View getIconView() {
		return null;
	}
	
	public void changeState() {
	}
	
	public void hideButton() {
		
	}
	
	public void cancel() {
		
	}
	
	public void otherCancel() {
		
	}
	
	public void failed() {
		
	}
	
	public void timeout() {
		
	}
	
	public void showDelAnim() {
		// mContext is set only by the three-argument constructor, so a row built with the plain
		// one has no context here.
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.item_del_anim); 
		startAnimation(anim);
	}
}
