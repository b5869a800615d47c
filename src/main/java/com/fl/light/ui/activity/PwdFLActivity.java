/*
 * Lets the user pick a device from the shared BLE device table on a wheel and manage its
 * connection password. refreshDevices fills the wheel with a prompt at index 0 followed by device
 * names, keeping their MAC addresses in a parallel list. WheelObserver maps the wheel index to
 * selectedAddress and shows that device's stored password and need-password state. While the
 * activity lives, its handler is published on MyApplication.instance so message codes 1 and 3–7
 * can refresh the list, store and send the password, open PasswordDialog or show toasts. onDestroy
 * unpublishes it.
 */
package com.fl.light.ui.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fl.light.MyApplication;
import com.fl.light.R;
import com.fl.light.base.BaseActivity;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.ui.views.wh.WheelView;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;
import com.fl.light.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import dialog.PasswordDialog;

import ui.listener.PasswordCallback;
import ui.listener.PwdBackListener;
import ui.listener.PwdConfirmListener;
import ui.listener.PwdToggleListener;
import ui.listener.PwdWheelListener;

public class PwdFLActivity extends BaseActivity {


    public WheelView wheelView;

    public CheckBox pwdSwitch;

    public TextView pwdText;
    public LinearLayout pwdLayout;
    public PwdFLActivity.WheelObserver deviceAdapter;
    /**
     * Empty until a device is chosen on the wheel; the handler ignores codes 3–7 while it is
     * empty.
     */
    public String selectedAddress = "";

    /**
     * The callback is an inner class, so it reads this activity's fields when a message arrives.
     */
    public final Handler handler = new Handler(new PwdFLActivity.HandlerCallback());

    /**
     * Parallel to wheel entries 1..n: the address at position i-1 belongs to wheel entry i.
     */
    public final ArrayList addresses = new ArrayList();

    /**
     * The password that message codes 3 and 5 persist under "pwd" plus the selected address and
     * show in pwdText.
     */
    public String pwdValue;

    /**
     * Rebuilds the wheel from the current device table. Entries with a null bleDevice or getName() are
     * skipped in both lists. For example, three devices with one skipped give three wheel entries
     * (the prompt plus two) and two addresses.
     */
    public final void refreshDevices() {
        // Cleared first so no address from an earlier refresh survives to misalign the indices.
        addresses.clear();

        Hashtable<String, DeviceInfoFLBean> savedValues = BleDeviceManager.getInstance().devices;
        ArrayList items = new ArrayList();

        // The wheel adapter is created once and reused; later refreshes only replace its items.
        if (deviceAdapter == null) {

            deviceAdapter = new PwdFLActivity.WheelObserver();
            wheelView.setAdapter(deviceAdapter);

        }
        items.add(getResources().getString(R.string.select_device));



        // Hashtable iteration order is unspecified, so the device order on the wheel may differ
        // between refreshes.
        for (String key : savedValues.keySet()) {
            if (savedValues.get(key).bleDevice != null && savedValues.get(key).bleDevice.getName() != null) {
                items.add(savedValues.get(key).bleDevice.getName());

                addresses.add(savedValues.get(key).bleDevice.getMac());
            }

        }

        deviceAdapter.items.clear();
        deviceAdapter.items.addAll(items);
        wheelView.adapter.notifyDataSetChanged();

        // Every refresh moves the wheel back to the prompt, so after each resume the password
        // panel starts hidden.
        wheelView.setCurrentItem(0);

        int index = wheelView.getCurrentItem();

        if (index <= 0) {

            pwdLayout.setVisibility(View.GONE);
            Log.i("this.pwFixView: 1111", Thread.currentThread().getName());
        }

    }

    protected void onResume() {
        super.onResume();
        // Picks up changes to the device table made while the screen was paused.
        refreshDevices();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_device_pwd);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Paired with the null assignment in onDestroy, so the application stops holding a handler
        // for this screen once it is destroyed.
        MyApplication.instance.handler = this.handler;


        initTitle(1, getString(R.string.device_pwd), findViewById(R.id.head_layout));

        backView.setOnClickListener(new PwdBackListener(this));

        wheelView = findViewById(R.id.pwd_pick_view);

        pwdSwitch = findViewById(R.id.pwd_need_switch);
        pwdText = findViewById(R.id.pw_text);
        pwdLayout = findViewById(R.id.pw_view);
        wheelView.setOnItemSelectedListener(new PwdWheelListener(this));

        pwdSwitch.setOnClickListener(new PwdToggleListener(this));

        pwdText.setOnClickListener(new PwdConfirmListener(this));

    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
        MyApplication.instance.handler = null;

    }

    /**
     * The name stays empty when the selected address has no entry or no bleDevice. add true gives
     * the commit string as title and false the add-password string; the flag is also passed on to
     * PasswordCallback.
     */
    public static void showPwdDialog(final PwdFLActivity activity, boolean add) {

        DeviceInfoFLBean item = BleDeviceManager.getInstance().devices.get(activity.selectedAddress);
        String name = "";
        if (item != null && item.bleDevice != null) {
            name = item.bleDevice.getName();
        }

        String positive = activity.getString(R.string.comit);
        String title = add ? positive : activity.getString(R.string.add_pw);
        PasswordDialog dialog = new PasswordDialog(activity, title, name, new PasswordCallback(activity, add));
        dialog.show();
    }

    public class WheelObserver extends DataSetObserver {

        /**
         * Display strings for the wheel; entry 0 is always the select-device prompt after a
         * refresh.
         */
        public ArrayList items = new ArrayList();

        @Override
        public final void onChanged() {

            int index = wheelView.getCurrentItem();
            // Index 0 is the prompt, so no device is selected and the panel is hidden.
            if (index <= 0) {
                pwdLayout.setVisibility(View.GONE);
            } else {
                pwdLayout.setVisibility(View.VISIBLE);
            }

            pwdLayout.requestLayout();

            // Wheel entry 0 is the "select device" prompt, so device entries are shifted by one.
            if (addresses.size() <= 0 || index <= 0 || index > addresses.size()) {
                pwdLayout.requestLayout();
                return;
            }

            // Example: with two addresses, wheel index 2 maps to addresses.get(1), and index 3 was
            // rejected by the check above.
            selectedAddress = (String) addresses.get(index - 1);

            // Shows "1234" when no password has been stored for this address.
            pwdText.setText((String) PreferenceFLUtil.getPreference("1234", "pwd" + selectedAddress));

            DeviceInfoFLBean saved = BleDeviceManager.getInstance().devices.get(selectedAddress);


            // A device no longer in the table is shown as not needing a password.
            if (saved == null) {
                pwdSwitch.setChecked(false);
                pwdText.setVisibility(View.GONE);
            } else if (saved.connect_need_pwd) {


                pwdSwitch.setChecked(true);
                pwdText.setVisibility(View.VISIBLE);

            } else {
                pwdSwitch.setChecked(false);
                pwdText.setVisibility(View.GONE);
            }
            pwdLayout.requestLayout();
        }

        @Override
        public final void onInvalidated() {

        }
    }

    /**
     * Each code is tested by its own if, so one message runs at most the block for its code.
     * Returning false lets Handler's own handleMessage run as well.
     */
    public class HandlerCallback implements Handler.Callback {

        @Override
        public final boolean handleMessage(Message msg) {


            if (msg.what == 1) {
                // Code 1 refreshes even with no selection, because it comes before the
                // empty-address check.
                refreshDevices();
            }
            if (TextUtils.isEmpty(selectedAddress)) {
                return false;
            }
            if (msg.what == 3) {

                PreferenceFLUtil.putPreference(pwdValue, "pwd" + selectedAddress);
                pwdText.setText(pwdValue);

                // After storing locally, sends the device a command built from the switch's
                // current need-password state.
                BleDeviceManager.getInstance().sendToMac(selectedAddress, BleDeviceManager.getInstance().updateNeedPwd(selectedAddress, pwdSwitch.isChecked()));

            }

            if (msg.what == 4) {

                BleDeviceManager.getInstance().devices.get(selectedAddress);
                // Passes add=false, which gives the add-password title.
                PwdFLActivity.showPwdDialog(PwdFLActivity.this, false);

            }

            if (msg.what == 5) {

                PreferenceFLUtil.putPreference(pwdValue, "pwd" + selectedAddress);
                pwdText.setText(pwdValue);

            }
            if (msg.what == 6) {

                ToastUtils.showToast(getString(R.string.change_pw_ok));
            }

            if (msg.what == 7) {

                ToastUtils.showToast(getString(R.string.change_pw));

            }

            return false;
        }
    }

}
