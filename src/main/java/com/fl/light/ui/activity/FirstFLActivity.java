/*
 * Entry screen that gates the app behind a one-time consent dialog. On first launch it shows a
 * TipDialog. Agreeing stores the "enterFirst" flag and posts a FirstToControlRunnable 100 ms
 * later, which is also what every later launch does at once. Disagreeing finishes the activity.
 * finish() always replaces the default exit animation with a top/bottom slide.
 */
package com.fl.light.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.fl.light.R;
import com.fl.light.utils.PreferenceFLUtil;

import dialogs.TipDialog;

import ui.listener.FirstToControlRunnable;

public class FirstFLActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    public final void finish() {
        super.finish();
        // overridePendingTransition must come right after finish() to take effect for this exit.
        overridePendingTransition(R.anim.in_from_top, R.anim.out_from_bottom);
    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_first_fl);

        findViewById(R.id.btn_control).setOnClickListener(this);
        findViewById(R.id.btn_music).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_presets).setOnClickListener(this);

        findViewById(R.id.btn_group_lights).setOnClickListener(this);


        // Defaults to false, so a missing preference counts as the first launch.
        boolean entered = PreferenceFLUtil.getBooleanPref("enterFirst",false);

        if(entered){
            // A new Handler created here posts to the main thread's looper. The runnable therefore
            // runs after onCreate has returned, 100 ms later.
            new Handler().postDelayed(new FirstToControlRunnable(this), 100);
        } else {
            final TipDialog tipDialog = new TipDialog(this);
            tipDialog.setTitle(getString(R.string.pri_p));
            tipDialog.setMessage(getString(R.string.pri_p_tip));
            tipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is stored before moving on, so the next launch skips the dialog
                    // even if this one is interrupted.
                    PreferenceFLUtil.putPreference(true, "enterFirst");
                    new Handler().postDelayed(new FirstToControlRunnable(FirstFLActivity.this), 100);
                }
            });
            tipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.disagree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes through the overridden finish(), so declining also plays the slide
                    // animation.
                    FirstFLActivity.this.finish();
                }
            });
            tipDialog.show();
            // The buttons are looked up only after show(); styling therefore follows the show
            // call.
            View btn_ok = tipDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            View btn_cancel = tipDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn_ok.setBackgroundResource(R.drawable.dialog_button_text);
            btn_cancel.setBackgroundResource(R.drawable.dialog_button_text);
            // The padding is mirrored: 60 on each button's outer side, 80 on the side facing the
            // other button.
            btn_ok.setPadding(60,60,80,60);
            btn_cancel.setPadding(80,60,60,60);
            WindowManager.LayoutParams attributes = tipDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
        }
    }


    @Override
    public void onClick(View v) {
    }
}
