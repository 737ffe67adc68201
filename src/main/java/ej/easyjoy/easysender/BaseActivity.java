package ej.easyjoy.easysender;

import android.app.Activity;

/**
 * Tells JobService which screen is in front (read by JobService.canshowAd).
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        JobService.setCurrScreen(this);
    }
}
