/*
 * Full-screen launch screen that gets permissions and then opens NewMainActivity. On first launch
 * an explanation dialog appears whose button requests storage and phone-state permissions; later
 * launches request them only if missing, or else show a splash ad. Every path ends in
 * NewMainActivity: right after the permission answer, right after the ad is dismissed, or 2
 * seconds after no ad is found. Back and home keys are swallowed meanwhile.
 */
package ej.easyjoy.easysender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobads.SplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.cn.R;

@SuppressWarnings("ALL")
public class LogoActivity extends Activity {
	private static final boolean AUTO_HIDE = true;

	private static final int AUTO_HIDE_DELAY_MILLIS = 500;

	private SplashAd mBaiduSplash;
	private SplashAD mTecentSplash;
	private LinearLayout mContainer;
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_logo);
        
        
		mContainer = (LinearLayout) this.findViewById(R.id.ads_contaner);

		// A stored value of 0 counts as first launch; it is set to 1 at once, so later launches
		// take the else branch. The first-launch path never shows the splash ad.
		if(ShareData.getInt(this,"firstOpen") == 0){
        	showSecretDialog();
        	ShareData.put(this, "firstOpen", 1);
        }else{
			boolean hasPermission = checkSomePermission();
			if(!hasPermission){
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_PHONE_STATE
								},
						1);
			}else{

				showSplash();
			}
        }
    }

	/**
	 * Below API 23 permissions come with the install, so the result is true; otherwise all three
	 * must be granted.
	 */
	public boolean checkSomePermission() {
		boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasReadPermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
			int hasWritePermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int state = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_PHONE_STATE);
			if(hasReadPermission != PackageManager.PERMISSION_GRANTED || hasWritePermission != PackageManager.PERMISSION_GRANTED || state != PackageManager.PERMISSION_GRANTED){
				res = false;
			}else{
				res = true;
			}
		}else{
			res = true;
		}
		return res;
	}

	private void showSecretDialog() {
		Builder builder = new Builder(this);
		// Not cancelable, so only the button closes it and the permission request is always made.
		builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.warn_dialog_view, null);
        TextView title = (TextView) view.findViewById(R.id.warn_title);
        title.setText(R.string.permission_warn_title);
        TextView message = (TextView) view.findViewById(R.id.warn_message);
        message.setText(R.string.permission_warn_message);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setText(R.string.permission_warn_button_positive);
        confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityCompat.requestPermissions(LogoActivity.this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_PHONE_STATE
						},
						1);
				dialog.dismiss();
			}
		});
        
        dialog.setView(view);
        dialog.show();
	}
	
	/**
	 * Finishing after the start keeps back from returning to this screen.
	 */
	private void hide(){
		 Intent it = new Intent(LogoActivity.this,NewMainActivity.class);
		 startActivity(it);
		 finish();
	}
    private void hideDelay() {
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(LogoActivity.this,NewMainActivity.class);
				 startActivity(it);
				 finish();
			}
		}, 2000);
       
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Granted or denied, request code 1 goes on to the main screen; the splash ad is skipped
		// on this path.
		if(requestCode == 1){
			hide();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    
    private void showSplash() {
		// The listener drives navigation: dismissal opens the main screen at once, no ad opens it
		// after hideDelay's 2 seconds.
		mTecentSplash = new SplashAD(LogoActivity.this, mContainer, getString(R.string.TencentAPPID),
				"YOUR_SPLASH_POS_ID", new SplashADListener() {

					@Override
					public void onADPresent() {
						Log.e("xiaoming","tencent onADPresent");
					}

					@Override
					public void onADExposure() {

					}

					@Override
					public void onADDismissed() {
						Log.e("xiaoming","tencent onADDismissed ");
						hide();
					}

					@Override
					public void onADClicked() {

					}

					@Override
					public void onADTick(long millisUntilFinished) {
					}
					
					@Override
					public void onNoAD(AdError adError) {
						Log.e("xiaoming","tencent adError " + adError.getErrorMsg());
						hideDelay();
					}
				}, 3000);
	}

	/**
	 * Bound to the main looper, so the delayed navigation runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
    private boolean bTimeout = true;
    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBaiduSplash = null;
		mTecentSplash = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home are swallowed while the splash screen is up
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_HOME){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
