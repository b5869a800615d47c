package com.fl.light.base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fl.light.MyApplication;

import dialog.SettingsDialog;
import ui.listener.BackClickListener;

/**
 * Base of the app's screens. It fills their title bars, shows the confirm dialog and records the
 * resumed screen as MyApplication's currentActivity.
 */
public class BaseActivity extends FragmentActivity {
    public ImageView backView;

    /**
     * Puts the title and a back icon into head. Type 1 shows the back icon, which closes the screen.
     */
    public void initTitle(int type, String title, RelativeLayout head) {
        backView = new ImageView(this);
        backView.setImageResource(android.R.drawable.ic_media_previous);
        backView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(new BackClickListener(this));
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        head.addView(backView, backParams);
        initTitleBar(type, title, head);
        setTitle(head);
    }

    /**
     * Adds the centred title text to a bar whose other views come from the layout.
     */
    public void initTitleBar(int type, String title, RelativeLayout bar) {
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleView, titleParams);
    }

    public void showConfirmDialog(String message, String confirmText, String cancelText, SettingsDialog.Listener listener) {
        new SettingsDialog(this, message, confirmText, cancelText, listener).show();
    }

    /**
     * The screens draw under a translucent status bar, so the title bar gets its height as top
     * padding.
     */
    public void setTitle(View view) {
        int statusBar = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        view.setPadding(view.getPaddingLeft(), statusBar, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.instance.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MyApplication.instance.currentActivity == this) {
            MyApplication.instance.currentActivity = null;
        }
    }
}
