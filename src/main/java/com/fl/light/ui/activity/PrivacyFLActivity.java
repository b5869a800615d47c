/*
 * Displays a bundled HTML asset in a WebView, chosen by the "key" string extra. A key containing
 * "privacy" loads the privacy policy and one containing "user" loads the user agreement. Each uses
 * the _en asset when the device's first locale is English and the _cn asset otherwise. A missing
 * or unmatched key closes the screen.
 */
package com.fl.light.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fl.light.R;
import com.fl.light.base.BaseActivity;

import java.util.Locale;

public class PrivacyFLActivity extends BaseActivity {



    /**
     * Only the language of the first configured locale is compared, so en-US and en-GB both count
     * as English. Any other first language, even with English further down the list, does not.
     */
    public static boolean isEnglish(Context context) {

        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {

            return true;

        } else {
            return false;
        }

    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_fl);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Intent intent = getIntent();
        String extra = intent.getStringExtra("key");
        // finish() here only schedules the close, so the return is needed to stop the rest of
        // onCreate running.
        if(extra==null){
            finish();
            return;
        }
        // The checks run in order, so a key containing both "privacy" and "user" shows the privacy
        // policy.
        if(extra.contains("privacy")) {
            RelativeLayout head = findViewById(R.id.head_layout);
            initTitle(1, getString(R.string.pri_p), head);

            WebView webView = findViewById(R.id.webview);
            if(isEnglish(PrivacyFLActivity.this)) {
                webView.loadUrl("file:///android_asset/privacy_policy_en.html");
            } else {
                webView.loadUrl("file:///android_asset/privacy_policy_cn.html");
            }
            // Returning false lets this WebView load clicked links itself instead of handing them
            // to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        } else if(extra.contains("user")) {
            RelativeLayout head = findViewById(R.id.head_layout);
            initTitle(1, getString(R.string.user_agreement), head);

            WebView webView = findViewById(R.id.webview);
            if(isEnglish(PrivacyFLActivity.this)) {
                webView.loadUrl("file:///android_asset/user_agreement_en.html");
            } else {
                webView.loadUrl("file:///android_asset/user_agreement_cn.html");
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        } else {
            // The layout is already set, but the screen closes with nothing loaded.
            finish();
        }
    }
}
