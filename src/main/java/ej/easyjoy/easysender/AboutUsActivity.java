/*
 * Fills the about screen with the app's version code, read through Tools.getVersionCode and
 * formatted into the about_us_version string. The back button closes the screen.
 */
package ej.easyjoy.easysender;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

/**
 * Shows the app's name and its version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the version text and the back
        // button.
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.about_us_version)).setText(getString(R.string.about_us_version, Tools.getVersionCode(this)));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
