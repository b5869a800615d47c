/*
 * Filters BLE scan results by advertised name and merges accepted devices into both the saved
 * device groups and the list adapter of ControleFLActivity, connecting where allowed. A device
 * whose MAC is already saved is re-added to the adapter's matching group if missing and connected
 * unless manual, busy or in factory mode; any other accepted device is appended to the first group
 * of both lists, connected and saved. The static parsers read the raw advertising record as
 * length-type-value structures.
 */
package com.fl.light.service;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.fl.light.MyApplication;
import com.fl.light.R;
import com.fl.light.base.BaseActivity;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

import app.device.list.DeviceListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import ble.DeviceScanCallback;

public class ScanResultCallback extends DeviceScanCallback {
    public final BluetoothScanFLService service;

    /**
     * Throws ArrayIndexOutOfBoundsException when start+length runs past the end of data;
     * parseDeviceName catches it.
     */
    private static byte[] copyBytes(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /**
     * Walks structures where a length byte counts the type byte plus data: 04 09 'A' 'b' 'c' gives
     * length 3, type 9 and name "Abc", then moves to index 5. Types 9 and 2 both set the name and
     * the last match wins; a length running past the end throws, is logged, and the name found
     * before it is returned.
     */
    public static String parseDeviceName(byte[] scanRecord) {
        String deviceName = null;
        try {
            int index = 0;

            while (index < scanRecord.length) {
                // 获取长度
                int lengthByte = scanRecord[index] & 0xFF;
                // 如果长度字段为0，表示数据段结束
                if (lengthByte == 0) {
                    break;
                }

                int length = lengthByte - 1;
                index++; // 移动到类型字段

                // 获取类型字段并增加index以跳过类型字段
                int type = scanRecord[index++] & 0xFF;

                if ((9 == type) || (2 == type)) {
                    deviceName = (new String(copyBytes(scanRecord, index, length)));
                }
                // 移动到下一个数据段
                index += length;

            }

        } catch (Exception e) {
            Log.e("parseScanRecord", "无法解析的扫描记录: " + Arrays.toString(scanRecord));

        }
        return deviceName;
    }

    /**
     * Needs at least 20 bytes starting with 02 01 06, else null; the text returned is every byte
     * from offset 20 to the end, decoded with the default charset, but only if a 0xFF byte at
     * index 3 or later is followed by 0x07 0xD7.
     */
    public static String parseManufacturerName(byte[] scanRecord) {
        if (scanRecord.length < 20) {
            return null;
        }
        String deviceName = null;


        boolean isTurn = false;
        try {
            int index = 3;

            int valueL = scanRecord[0] & 0xFF;
            int valueM = scanRecord[1] & 0xFF;
            int valueH = scanRecord[2] & 0xFF;
            if ((valueL == 0x02) && (valueM == 0x01) && (valueH == 0x06)) {
                deviceName = (new String(copyBytes(scanRecord, 20, scanRecord.length - 20)));
            } else return null;
            while (index < scanRecord.length) {

                if ((scanRecord[index] & 0xFF) == 0xFF) {
                    // 查找 0x07 0xD7
                    int index2 = index + 3;
                    // The check requires a byte at index+4: in a 30-byte record a 0xFF at 25 is
                    // tested (28 < 29) but one at 26 is not.
                    if (index2 < scanRecord.length - 1) {
                        int value7 = scanRecord[index + 1] & 0xFF;
                        int valueD7 = scanRecord[index + 2] & 0xFF;
                        if ((value7 == 0x07) && (valueD7 == 0xD7)) {
                            isTurn = true;
                            break;
                        }
                    }
                }

                index++; // 增加index并继续循环
            }
            if (!isTurn)
                return null;

        } catch (Exception e) {
            Log.e("parseScanRecord", "无法解析的扫描记录: " + Arrays.toString(scanRecord));

        }
        return deviceName;
    }

    /**
     * Read once per instance; since the service makes a new callback for each scan, a changed
     * preference applies from the next scan.
     */
    public boolean factoryMode = false;

    public ScanResultCallback(BluetoothScanFLService service) {
        this.service = service;
        factoryMode = PreferenceFLUtil.getBooleanPref("FactoryMode", false);
    }

    @Override
    public void onDeviceFound(BleDevice result) {
        super.onDeviceFound(result);
        if (service == null)
            return;
        if (service.listener == null) {
            return;
        }
        // The value of result.getName() is preferred. The manufacturer text is used only when it is
        // null, and a record that fails parseManufacturerName is dropped.
        String sName = result.getName();
        String manufacturerName = parseManufacturerName(result.getScanRecord());
        if (manufacturerName == null)
            return;
        if (sName == null) {
            sName = manufacturerName;
        }
        // Checked before the accepted markers, so a name such as "QStar~TRI" is dropped.
        if (sName.contains("AIStar") || sName.contains("TRI")) {
            return;
        }
        // A "noName" name is replaced by the local name parsed from the record and kept only if it
        // contains QStar~ or Lcsx; the debug toast can show null.
        if (sName.equals("noName")) {
            sName = parseDeviceName(result.getScanRecord());
            if (BleDeviceManager.getInstance().debugToasts) {
                Toast.makeText(service.getApplicationContext(), "Scan Name:" + sName + "  Mac:" + result.getMac(), Toast.LENGTH_SHORT).show();
            }
            if (sName == null)
                return;

            if (!sName.contains("QStar~") && !sName.contains("Lcsx")) {
                return;
            }

        }

        if (sName.contains("QStar~") || sName.contains("Lcsx") || sName.contains("Ka0") || sName.contains("D36_")) {
            // Results are handled only while ControleFLActivity is the current activity, since its
            // adapter is the list being updated.
            BaseActivity currentActivity = MyApplication.instance.currentActivity;
            if (currentActivity == null) {
                return;
            }
            if (!(currentActivity instanceof ControleFLActivity)) {
                return;
            }

            DeviceListAdapter adapter = ((ControleFLActivity) currentActivity).deviceAdapter;
            Hashtable dmHashtable = PreferenceFLUtil.getAllDevices();
            if (dmHashtable == null)
                return;

            // Saved groups live under the key "QStar~" whatever marker the name matched.
            List<DmFLGroup> savedGroups = (List<DmFLGroup>) dmHashtable.get("QStar~");
            if (savedGroups == null)
                return;
            boolean isSame = false;
            // Index i in the saved list is reused as the index into adapter.groups, so both
            // lists must keep the same group order.
            for (int i = 0; i < savedGroups.size(); i++) {
                if (savedGroups.get(i) == null) continue;
                DmFLGroup savedGroup = savedGroups.get(i);
                for (MyDeviceFL savedDevice : savedGroup.myDevices) {
                    if (savedDevice == null || TextUtils.isEmpty(savedDevice.MAC)) {
                        continue;
                    }
                    // A MAC saved in several groups is handled once per match. With no matching
                    // entry in the adapter, the saved entry is reset and added to adapter group i
                    // before connecting; an existing entry is connected only if isAuto is true, it
                    // is not connecting and factory mode is off.
                    if (result.getMac().equals(savedDevice.MAC)) {
                        isSame = true;
                        MyDeviceFL device = adapter.findDevice(savedDevice);
                        if (adapter.groups != null && device == null) {

                            savedDevice.isConnecting = false;
                            savedDevice.isSucceed = false;
                            DmFLGroup group = adapter.groups.get(i);
                            group.myDevices.add(savedDevice);
                            BleDeviceManager.getInstance().connectIfAllowed(result.getMac());
                        } else if (!device.isAuto || device.isConnecting || factoryMode) {
                            Log.i("Connected", "之前存在过设备，不发起连接： " + result.getMac());
                        } else {
                            BleDeviceManager.getInstance().connectIfAllowed(result.getMac());
                        }
                        // The new name is set on the saved object only; this path returns before
                        // saveAllDevices.
                        savedDevice.NAME = sName;
                        adapter.notifyDataSetChanged();
                    }
                }

            }
            if (isSame) {
                return;
            }
            // Unknown devices become non-group entries with id 0 and type 0.
            MyDeviceFL device = new MyDeviceFL(false, result.getMac(), sName, 0, 0);
            if (savedGroups != null && savedGroups.size() == 0) {
                DmFLGroup group = new DmFLGroup();
                group.name = service.getString(R.string.active_device);
                savedGroups.add(group);
            }
            if (savedGroups != null && savedGroups.get(0).myDevices == null) {
                savedGroups.get(0).myDevices = new ArrayList<>();
            }
            if (savedGroups != null) {
                savedGroups.get(0).myDevices.add(device);
            }

            // The same MyDeviceFL object goes into saved group 0 and adapter group 0, so flag
            // changes made through the adapter also reach the saved list.
            if (adapter.groups.size() == 0) {
                DmFLGroup group = new DmFLGroup();
                group.name = service.getString(R.string.active_device);
                adapter.groups.add(group);
            }
            DmFLGroup group = adapter.groups.get(0);
            group.myDevices.add(device);
            adapter.notifyDataSetChanged();
            // If connectIfAllowed throws, the exception is discarded and the device list is not
            // saved.
            try {
                BleDeviceManager.getInstance().connectIfAllowed(result.getMac());

                dmHashtable.put("QStar~", savedGroups);
                PreferenceFLUtil.saveAllDevices(dmHashtable);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Raw results and scan start and finish events are ignored.
     */
    @Override
    public final void onRawResult(BleDevice result) {

    }

    @Override
    public final void onScanFinished(List results) {

    }

    @Override
    public final void onScanStarted(boolean isActive) {

    }
}
