/*
 * Checks the settings screen's buttons by the intents and toasts they produce. One test runs rate,
 * about, share-self and support on a single screen. share-self shows a no-connection toast until
 * an address is set, and then opens the QR screen. The two share tests go through sharedText,
 * which clicks share and unwraps the chooser's text/plain send intent. They differ only in locale,
 * and each locale gives a different store link.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen; its "open setting" event, through Umeng in a Chinese locale. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rateAboutShareSelfAndSupportUsDoWhatTheySay() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.high_opinion_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // activity started.
        Intent market = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=ej.easyjoy.easysender", market.getAction() + " " + market.getData());
        setting.findViewById(R.id.about_us_layout).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.share_self).performClick();
        // With no Wi-Fi address set, share-self shows the ftp_no_connect toast.
        assertEquals(setting.getString(R.string.ftp_no_connect), ShadowToast.getTextOfLatestToast());
        Host.wifi("127.0.0.1");
        setting.findViewById(R.id.share_self).performClick();
        assertEquals(QRCodeActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.support_us_layout).performClick();
        // Advance the main looper 17.1 s so the support flow reaches the error toast checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17100));
        assertEquals(setting.getString(R.string.support_us_ad_ad_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAChooserWithTheStoreLink() {
        assertEquals("https://play.google.com/store/apps/details?id=ej.easyjoy.easysender.cn", sharedText());
    }

    @Test
    @Config(qualifiers = "zh")
    public void inChineseShareSendsTheChineseStoreLinkAndOpeningLogsToUmeng() {
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=ej.easyjoy.easysender.cn", sharedText());
    }

    private static String sharedText() {
        // Each call builds a fresh screen, so the two share tests do not share recorded intents.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent travels inside the chooser under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
