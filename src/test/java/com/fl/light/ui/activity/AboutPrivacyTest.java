/*
 * Robolectric tests for the About and Privacy screens: ten taps on the version text switch on the
 * shared BleDeviceManager debug-toast flag, and each "key" extra loads its own bundled page. The
 * page is read back from the WebView shadow's last loaded URL. English and zh locales each get
 * their own page, and a missing or unknown key closes the screen.
 */
package com.fl.light.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fl.light.R;
import com.fl.light.utils.BleDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutPrivacyTest {

    @Test
    public void tenTapsOnVersionTurnOnDebugToastsOnce() {
        // Clearing the singleton makes getInstance() build a new manager, so debugToasts starts
        // false whatever earlier tests set.
        BleDeviceManager.instance = null;
        AboutFLActivity about = Robolectric.buildActivity(AboutFLActivity.class).setup().get();
        TextView version = about.findViewById(R.id.txt_version);
        assertEquals("Version : 1.0-", version.getText().toString());
        // Nine taps stay below the threshold: the flag is still false and no toast has appeared.
        for (int i = 0; i < 9; i++) version.performClick();
        assertFalse(BleDeviceManager.getInstance().debugToasts);
        assertEquals(0, ShadowToast.shownToastCount());
        version.performClick();
        // The eleventh tap checks that tapping past ten does not show a second toast; the count
        // stays at 1.
        version.performClick();
        assertTrue(BleDeviceManager.getInstance().debugToasts);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Open toast view ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the Privacy screen through setup(); a null key leaves the "key" extra off the intent.
     */
    private PrivacyFLActivity open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyFLActivity.class);
        if (key != null) intent.putExtra("key", key);
        return Robolectric.buildActivity(PrivacyFLActivity.class, intent).setup().get();
    }

    private String page(PrivacyFLActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void eachKeyLoadsItsPage() throws Exception {
        assertEquals("file:///android_asset/privacy_policy_en.html", page(open("privacy")));
        assertEquals("file:///android_asset/user_agreement_en.html", page(open("user")));
        assertTrue(open(null).isFinishing());
        assertTrue(open("other").isFinishing());
        // AssetManager.open throws if a file is absent, so this loop fails the test unless all
        // four pages are in the assets.
        for (String name : new String[]{"privacy_policy_en", "privacy_policy_cn", "user_agreement_en", "user_agreement_cn"}) {
            RuntimeEnvironment.getApplication().getAssets().open(name + ".html").close();
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void otherLanguagesGetTheChinesePages() {
        assertEquals("file:///android_asset/privacy_policy_cn.html", page(open("privacy")));
        assertEquals("file:///android_asset/user_agreement_cn.html", page(open("user")));
    }
}
