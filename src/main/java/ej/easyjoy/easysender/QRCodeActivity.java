/*
 * Shows the address returned by `EasyHttp.getURL()` as underlined text and starts the HTTP service
 * behind a progress dialog. When the service's callback fires, the dialog closes and a QR code of
 * the same address appears. The service is stopped in `onDestroy`.
 */
package ej.easyjoy.easysender;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ej.easyjoy.dialog.CustomProgressDialog;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.http.EasyHttp;

public class QRCodeActivity extends BaseActivity {

    private ImageView mQRImg;
    private TextView mUrl;
    private EasyHttp mHttp;
    CustomProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        mHttp = EasyHttp.getInstance(this);
        mUrl = (TextView) findViewById(R.id.url);
        mQRImg = (ImageView) findViewById(R.id.qrcode);

        String url = EasyHttp.getInstance(this).getURL();
        mUrl.setText(url);
        mUrl.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG ); //下划线

        // `onFinish` closes the wait dialog and draws `Tools.createQRBitmap(url)` into the image
        // view. The `result` code is not consulted, so the QR code appears whenever the callback
        // runs.
        mHttp.startHttp(this, new EasyHttp.Callback() {
            @Override
            public void onFinish(int result) {
                closeWait();
                mQRImg = (ImageView) findViewById(R.id.qrcode);
                Bitmap bmp = Tools.createQRBitmap(url);
                mQRImg.setImageBitmap(bmp);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showWait();
    }

    /**
     * Stops the HTTP service started in `onCreate` so it does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttp != null) {
            mHttp.stopHttp();
        }
    }

    /**
     * Nulling the field after `cancel` makes a repeated call do nothing.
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
