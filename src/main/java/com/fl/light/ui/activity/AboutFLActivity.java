/*
 * Shows the app's About screen: a title header and a version line built from the installed
 * package's versionName plus a suffix. Tapping the version text ten times turns on debug toasts in
 * the shared BleDeviceManager singleton.
 */
package com.fl.light.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fl.light.R;
import com.fl.light.base.BaseActivity;
import com.fl.light.utils.BleDeviceManager;

public class AboutFLActivity extends BaseActivity {



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_fl);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        RelativeLayout head = findViewById(R.id.head_layout);
        initTitle(1, getString(R.string.about_app), head);

        TextView txtVersion = findViewById(R.id.txt_version);
        // The suffix stays empty unless the package name equals the one checked below, so the
        // shown text then ends in a bare hyphen, e.g. "Version : 1.2-".
        String suffix = "";
        if(getPackageName().equals("com.lcsx.light")) {
            suffix = "google";
        }
        String version = "";
        // If the package lookup throws, version stays empty and the text view is cleared rather
        // than showing a partial string.
        try {
            version = getString(R.string.version) + " : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "-" + suffix;
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtVersion.setText(version);
        // Ten taps on the version text turn on debug toasts.
        txtVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // Equality means the toast and flag fire only on exactly the tenth tap; later taps
                // keep counting but do nothing more.
                if(clickCount==10) {
                    Toast.makeText(AboutFLActivity.this, "Open toast view ", Toast.LENGTH_LONG).show();
                    BleDeviceManager.getInstance().debugToasts = true;
                }
            }
        });
    }
    /**
     * The counter belongs to this activity instance, so closing and reopening the screen starts
     * again from zero.
     */
    private int clickCount = 0;
}
