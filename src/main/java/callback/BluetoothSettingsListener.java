/*
 * Confirm handler for the Bluetooth prompt shown through SettingsDialog: confirming starts the
 * system Bluetooth settings screen from the stored activity.
 */
package callback;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import dialog.SettingsDialog;

/**
 * Confirming the "turn on Bluetooth" dialog opens Android's Bluetooth settings.
 */
public final class BluetoothSettingsListener implements SettingsDialog.Listener {
    public final Activity activity;

    public BluetoothSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
