/*
 * Activity holding UDP endpoint, progress dialog and multicast lock fields. refreshDialog replaces
 * the dialog's message and needs mDialog assigned first.
 */
package ej.easyjoy.easysender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.wifi.WifiManager;

public class DataImportExportActivity extends Activity {
    private ServerUdp mServerUdp = null;
    private ClientUdp mClientUdp = null;

    private ProgressDialog mDialog = null;

    WifiManager.MulticastLock mLock;

    public void refreshDialog(CharSequence strMessage) {
        mDialog.setMessage(strMessage);
    }
}
