package ej.easyjoy.easysender;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.AdPageView;

/**
 * The page AdPageView slides over the offline list: a spinning icon while a full-screen ad is
 * asked for, the error text when none comes; closing the ad slides the page back out.
 */
public class MainADView extends FrameLayout {
	private AdPageView mAdPageView;
	private ImageView mIcon;
	private TextView mText;
	private CharSequence mWaitText;

	public MainADView(Context context, AdPageView adPageView) {
		super(context);
		mAdPageView = adPageView;
		// Taps on the page stay on it instead of reaching the list underneath.
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.main_ad_view, this);
		mText = (TextView) findViewById(R.id.text);
		mIcon = (ImageView) findViewById(R.id.icon);
		mWaitText = mText.getText();
		startSpin();
	}

	private void startSpin() {
		mIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim));
	}

	/**
	 * Called each time the page has slid fully in.
	 */
	public void doShow() {
		mText.setText(mWaitText);
		startSpin();
		ADManager.showFullScreenAD((Activity) getContext(), 0, new ADManager.Callback() {
			@Override
			public void onShow() {
			}

			@Override
			public void onClose() {
				mAdPageView.autoScroll(AdPageView.OP_COME_OUT);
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
}
