/*
 * Shows a spinning icon as a waiting screen, then after 2 seconds asks ADManager for a full-screen
 * ad. The activity finishes once the ad shows; on a load failure it stops spinning and shows an
 * error text. Spinning runs only between onResume and onPause, driven by a Timer thread that posts
 * to a main-thread handler.
 */
package ej.easyjoy.easysender;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class LockOnScreenActivity extends BaseActivity {
	private ImageView mIcon;
	private ViewPager mPager;
	private TextView mText;
	private boolean bCanShow;
	/**
	 * Each message turns the icon 3 degrees; with the 10 ms timer that is about 300 degrees per
	 * second.
	 */
	Handler mRotateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mIcon.setRotation(mIcon.getRotation() + 3);
		}
	};
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockscreen);
		init();
	}

	private void init() {
		bCanShow = true;
		mText = (TextView) findViewById(android.support.v4.R.id.text);
		mIcon = (ImageView) findViewById(android.support.v4.R.id.icon);
		doShow();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doRotate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRotate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending ad request so it cannot run after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
	}
	Timer timer;
	private void doRotate() {
		// Cancelling an earlier timer keeps repeated resumes from stacking timers and speeding up
		// the spin.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the view is changed only through
				// mRotateHandler.
				mRotateHandler.sendEmptyMessage(0);
			}
		}, 10,10);
	}
	
	private void stopRotate() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	Handler mHandler = new Handler();
	public void doShow() {
		if(bCanShow){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ADManager.showFullScreenAD(LockOnScreenActivity.this, 3, new ADManager.Callback() {
						
						@Override
						public boolean onFirstNoAd() {
							return false;
						}
						
						@Override
						public void onShow() {
							finish();
						}
						
						@Override
						public void onLoadSuccess(int type) {
						}
						
						@Override
						public void onLoadFailed() {
							stopRotate();
							mText.setText(getResources().getString(R.string.support_us_ad_ad_error));
						}
						
						@Override
						public void onClose() {
						}
						
					});
				}
			}, 2000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN){
			// The ad is closed, then the default handling of the back key still runs.
			ADManager.close();
        }
		return super.onKeyDown(keyCode, event);
	}
}
