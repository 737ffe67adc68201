/*
 * Screen that spins an icon and, 2 seconds after opening, asks ADManager for a full-screen ad. It
 * finishes when the ad closes; if loading fails, it stops the spin and shows an error text
 * instead.
 */
package ej.easyjoy.easysender;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

public class SupportUsActivity extends BaseActivity {
	Handler mHandler = new Handler();
	private boolean bCanShow;
	private ImageView mIcon;
	private TextView mText;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_ad_view);
		init();
	}

	private void init() {
		bCanShow = true;
		mText = findViewById(R.id.text);
		mIcon = findViewById(R.id.icon);
		// 360*10000 degrees over 2000*10000 ms is 10,000 turns in 20,000,000 ms, so one turn every
		// 2 s at a linear rate, and it restarts indefinitely.
		RotateAnimation ra = new RotateAnimation(0, 360*10000, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(2000*10000);
		LinearInterpolator lir = new LinearInterpolator();
		ra.setInterpolator(lir);
		ra.setRepeatCount(Animation.INFINITE);
		ra.setRepeatMode(Animation.RESTART);
		mIcon.startAnimation(ra);
		doShow();
	}

	public void doShow() {
		// bCanShow blocks repeat calls: it is cleared here and set again after 10 s or when the ad
		// closes.
		if (bCanShow) {
			bCanShow = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ADManager.showFullScreenAD(SupportUsActivity.this, 0, new ADManager.Callback() {
						@Override
						public void onShow() {

						}

						@Override
						public void onClose() {
							SupportUsActivity.this.finish();
							bCanShow = true;
						}

						@Override
						public boolean onFirstNoAd() {
							return false;
						}

						@Override
						public void onLoadFailed() {
							mIcon.clearAnimation();
							mText.setText(getResources().getString(R.string.support_us_ad_ad_error));
						}

						@Override
						public void onLoadSuccess(int type) {

						}
					});
				}
			}, 2000);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					bCanShow = true;
				}
			}, 10 * 1000);
		}
	}
}
