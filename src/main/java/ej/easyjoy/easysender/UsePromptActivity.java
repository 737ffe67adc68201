/*
 * Shows a layout of usage steps; its back button closes the activity, with no other state or
 * logic.
 */
package ej.easyjoy.easysender;

import android.os.Bundle;
import android.view.View;

import ej.easyjoy.easysender.cn.R;

/**
 * Shows the steps of using the app.
 */
public class UsePromptActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold a view with id btnBack, or the lookup below returns null.
        setContentView(R.layout.activity_use_prompt);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
