/*
 * Toggles the shared EasyFtp server on and off from one button. Starting needs Wi-Fi and shows a
 * spinner until the server's callback reports a result. Result 0 shows the server URL, and any
 * other result shows an error text. showState keeps the button label and the URL line in step with
 * the server state, both on entry and after each change.
 */
package ej.easyjoy.easysender;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ej.easyjoy.dialog.CustomProgressDialog;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.ftp.EasyFtp;

/**
 * Starts and stops the FTP server rooted at the storage, and shows its URL while it runs.
 */
public class FtpActivity extends BaseActivity {

    private Button mButton;
    private TextView mUrl;
    private EasyFtp mFtp;
    CustomProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp);
        mFtp = EasyFtp.getInstance();
        mUrl = (TextView) findViewById(R.id.ftp_url);
        mButton = (Button) findViewById(R.id.ftp_button);
        // The server is a shared instance, so it may already be running when the screen opens, and
        // the first drawing must match that.
        showState(mFtp.isConnected());

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the server runs, the tap stops it. Otherwise the tap starts it only on
                // Wi-Fi, and without Wi-Fi it only shows a toast.
                if (mFtp.isConnected()) {
                    mFtp.stopFtp();
                    showState(false);
                } else if (Tools.isWifi(FtpActivity.this)) {
                    showWait();
                    mFtp.startFtpServer(FtpActivity.this, new EasyFtp.Callback() {
                        @Override
                        public void onFinish(int result) {
                            // Each callback closes the spinner first, whether the start worked or
                            // failed.
                            closeWait();
                            if (result == 0) {
                                showState(true);
                            } else {
                                mUrl.setText(R.string.ftp_screen_error);
                                mUrl.setVisibility(View.VISIBLE);
                            }
                        }
                    }, Tools.getSDCardPath());
                } else {
                    Toast.makeText(FtpActivity.this, R.string.ftp_no_connect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Stops the server so it does not run on after this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFtp.isConnected()) {
            mFtp.stopFtp();
        }
    }

    /**
     * A running server shows its URL. A stopped one empties the URL line and hides it with GONE,
     * so it takes no space.
     */
    private void showState(boolean connected) {
        mButton.setText(connected ? R.string.ftp_screen_stop : R.string.ftp_screen_start);
        mUrl.setText(connected ? mFtp.getURL() : "");
        mUrl.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void closeWait() {
        if (m_pDialog != null) {
            m_pDialog.cancel();
            m_pDialog = null;
        }
    }

    private void showWait() {
        m_pDialog = CustomProgressDialog.createDialog(this);

        m_pDialog.show();
    }
}
