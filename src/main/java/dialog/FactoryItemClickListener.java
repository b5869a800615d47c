/*
 * Tapping a row in the factory dialog's list asks BleDeviceManager to connect the device at that
 * position, using its MAC.
 */
package dialog;

import android.view.View;
import android.widget.AdapterView;

import com.fl.light.utils.BleDeviceManager;

public final class FactoryItemClickListener implements AdapterView.OnItemClickListener {
    public final FactoryDialog dialog;

    public FactoryItemClickListener(FactoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes dialog.devices, which refresh fills in the same order as the rows.
        BleDeviceManager.getInstance().connectDevice(dialog.devices.get(position).MAC);
    }
}
