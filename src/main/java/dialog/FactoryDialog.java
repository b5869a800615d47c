package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory mode's device list: every device of every group with its connection state. Tapping one
 * connects it whatever factory mode says.
 */
public class FactoryDialog extends AlertDialog {
    public List<DmFLGroup> groups;
    public final List<MyDeviceFL> devices = new ArrayList<>();
    public final ArrayAdapter<String> rows;

    public FactoryDialog(Activity activity, List<DmFLGroup> groups) {
        super(activity);
        this.groups = groups;
        rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(rows);
        list.setOnItemClickListener(new FactoryItemClickListener(this));
        setView(list);
    }

    /**
     * Rebuilds the rows from groups, which onResume may have repointed.
     */
    public void refresh() {
        devices.clear();
        rows.clear();
        for (DmFLGroup group : groups) {
            for (MyDeviceFL device : group.myDevices) {
                String state = device.isSucceed ? "connected" : device.isConnecting ? "connecting"
                        : device.isFail ? "failed" : "disconnected";
                devices.add(device);
                rows.add(device.NAME + "  " + device.MAC + "  " + state);
            }
        }
        rows.notifyDataSetChanged();
    }

    @Override
    public void show() {
        refresh();
        super.show();
    }
}
