/*
 * Binding callbacks for BluetoothScanFLService: on connect, the service is unwrapped from its
 * local binder, given the control screen's serviceListener and published as
 * MyApplication.instance.scanService; on disconnect, that field is cleared.
 */
package callback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fl.light.MyApplication;
import com.fl.light.service.BluetoothScanFLService;
import com.fl.light.ui.activity.ControleFLActivity;

/**
 * Publishes the bound scan service in MyApplication and hands it the control screen's listener.
 */
public final class ScanServiceConnection implements ServiceConnection {
    public final ControleFLActivity activity;

    public ScanServiceConnection(ControleFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // This cast holds only for the LocalBinder that the service returns within the same
        // process.
        BluetoothScanFLService service = ((BluetoothScanFLService.LocalBinder) binder).getService();
        service.listener = activity.serviceListener;
        // The listener is set before the service is published, so code that reads scanService
        // finds it already wired.
        MyApplication.instance.scanService = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // While this field is null, AiController.sendCommand sends nothing, until the next
        // connect.
        MyApplication.instance.scanService = null;
    }
}
