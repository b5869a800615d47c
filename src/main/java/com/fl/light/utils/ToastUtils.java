/*
 * Shows short messages in a custom layout through one shared Toast, whose view is replaced on each
 * call, so every message reuses the same Toast object.
 */
package com.fl.light.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fl.light.MyApplication;
import com.fl.light.R;

public abstract class ToastUtils {

    /**
     * Set when the class loads, so MyApplication.instance must exist by then.
     */
    public static final Context appContext = MyApplication.instance.getApplicationContext();
    public static Toast toast = null;

    public static void showToast(String show) {
        View view = LayoutInflater.from(appContext).inflate(R.layout.customtoast, null);
        TextView textView = view.findViewById(R.id.tv_softname);
        textView.setText(show);
        if (toast != null) {
            toast.setView(view);
        } else {
            toast = new Toast(appContext);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
