/*
 * Keeps one shared manager for Bluetooth LE lights. Connect callbacks fill the devices table,
 * keyed by MAC, with a DeviceInfoFLBean whose bleDevice is set on success and cleared on
 * disconnect or failure, and every send path reads that table to reach a light. broadcast writes
 * one frame to all entries that hold a device, released together through a barrier. sendToDevice
 * instead chains per-device writes on short-lived threads, so each waits briefly for the one
 * before. Frame builders such as buildColorCommand, buildTimeCommand and updateNeedPwd only return
 * byte arrays; randomizeColor and refreshColor step the colour fields, and scheduleKeepAlive
 * repeats a keep-alive frame until stopKeepAlive clears running.
 */
package com.fl.light.utils;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.fl.light.MyApplication;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.ui.activity.ControleFLActivity;

import app.device.list.DeviceListAdapter;
import dialog.FactoryDialog;
import app.ble.exception.BleException;
import ble.ConnectionManager;
import ble.GattConnectCallback;
import ble.Hex;
import ble.WriteCallback;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reached through getInstance, but the constructor is public, so another manager with its own
 * table and handler can still be built.
 */
public final class BleDeviceManager {
    public static final byte[] magicKey = {'0', '0', '0', '0', '0', '0'};
    // 保活指令
    public final byte[] keepAliveCommand;
    public final boolean enabled;
    /**
     * Keyed by MAC. An entry whose bleDevice is null marks a light that disconnected or failed;
     * isDeviceConnected, sendToMac and broadcast all treat such an entry as absent.
     */
    public final Hashtable<String, DeviceInfoFLBean> devices;
    /**
     * Any MAC present as a key is skipped by sendToDevice and writeToDevice on their
     * non-AIStar/TRI path; the stored value is not read here.
     */
    public final Hashtable<String, String> blockedDevices;
    /**
     * Bound to the looper of the thread that built the instance, which is where
     * scheduleKeepAlive's runnables run.
     */
    public Handler handler;
    public int retryCount;
    public static BleDeviceManager instance;
    public StateListener listener;
    public UiHost uiHost;
    /**
     * Set by connectIfAllowed once 100 or more connections exist; nothing in this class clears it.
     */
    public boolean limitReached;
    /**
     * Divisor used by refreshColor: with 5, a walking channel of 150 gives a base of 30.
     */
    public double fadeRate;
    /**
     * Current colour stepped by randomizeColor; starts at (150, 50, 0).
     */
    public int red;
    public int green;
    public int blue;
    /**
     * Walking colour for music mode; refreshColor swaps it into red/green/blue for one
     * randomizeColor step and copies the result back.
     */
    public int dimRed;
    public int dimGreen;
    public int dimBlue;
    private long lastActivityTime;
    /**
     * Longest wait in ms a DelayedWriteTask spends on the previous send thread. Starts at 35;
     * sendEffect sets it to 20 for type 3 and 30 otherwise.
     */
    public int commandDelay;
    public final Hashtable<String, byte[]> connectingDevices;
    public int failCount;
    public int scanRound;
    /**
     * sendToDevice moves sendThread here before starting the next thread, and the new
     * DelayedWriteTask captures this value when it is built.
     */
    private Thread sendThread;
    private Thread previousSendThread;
    /**
     * Cleared by stopKeepAlive; the keep-alive runnable checks it only after sending.
     */
    public boolean running;
    /**
     * When true, each connect callback also shows a long toast.
     */
    public boolean debugToasts;
    // The command that CommandResender repeats until the light answers.
    public byte[] pendingCommand;
    // Music mode: the last clamped colour and the base that the next reading adds to it.
    public int lastRed;
    public int lastGreen;
    public int lastBlue;
    public int baseRed;
    public int baseGreen;
    public int baseBlue;
    public double averageLevel;

    /**
     * Sets starting values only; nothing is connected or scheduled until a connect method and
     * scheduleKeepAlive are called.
     */
    public BleDeviceManager() {
        // 18-byte frame that scheduleKeepAlive broadcasts every 15 s.
        this.keepAliveCommand = new byte[]{(byte) 0xfb, 2, 5, 5, 16, 8, 35, 1, 2, 0, 5, 85, 34, 1, 18, 19, 20, (byte) 0xfa};
        this.enabled = true;
        this.devices = new Hashtable<>();
        this.blockedDevices = new Hashtable<>();
        this.handler = new Handler(Looper.myLooper());
        this.retryCount = 0;
        this.failCount = 0;
        this.scanRound = 0;
        this.fadeRate = 5;
        this.red = 150;
        this.green = 50;
        this.blue = 0;
        this.dimRed = 150;
        this.dimGreen = 50;
        this.dimBlue = 0;
        this.limitReached = false;
        this.lastActivityTime = System.currentTimeMillis();
        this.commandDelay = 35;
        this.connectingDevices = new Hashtable<>();
        this.debugToasts = false;
        this.sendThread = null;
        this.previousSendThread = null;
        this.running = true;
    }

    /**
     * Creates the instance on the first call with no lock, so its Handler binds to the looper of
     * that first caller's thread.
     */
    public static BleDeviceManager getInstance() {
        if (instance == null) {
            instance = new BleDeviceManager();
        }
        return instance;
    }

    /**
     * Picks one of six hue edges at random, pins two channels and moves the third by 5, so
     * repeated calls walk the colour around the hue wheel in small steps. Example: from (150, 50,
     * 0) with pick 0, red becomes 254, blue 0 and green 55.
     */
    public void randomizeColor() {
        int COLOR_NUM = 6;
        // Math.random() is below 1, so the floor lands in 0..5; the two clamps below only hold
        // that range.
        double randomPollFloat = Math.floor(Math.random() * COLOR_NUM);
        int randomPoll = (int) randomPollFloat;
        if (randomPoll < 0) {
            randomPoll = 0;
        }
        if (randomPoll > COLOR_NUM - 1) {
            randomPoll = COLOR_NUM - 1;
        }
        int delta = 5;
        if (randomPoll == 0) {
            // towards FFFF00
            this.red = 254;
            this.blue = 0;
            this.green += delta;
            if (this.green >= 254) {
                this.green = 254;
            }
        } else if (randomPoll == 1) {
            // towards 00FF00
            this.green = 254;
            this.red -= delta;
            this.blue = 0;
            if (this.red <= 0) {
                this.red = 0;
            }
        } else if (randomPoll == 2) {
            // towards 00FFC8
            this.green = 254;
            this.blue += delta;
            this.red = 0;
            if (this.blue >= 254) {
                this.blue = 200;
            }
        } else if (randomPoll == 3) {
            // towards 0000FF
            this.blue = 254;
            this.green -= delta;
            this.red = 0;
            if (this.green <= 0) {
                this.green = 0;
            }
        } else if (randomPoll == 4) {
            // towards FF00FF
            this.blue = 254;
            this.red += delta;
            this.green = 0;
            if (this.red >= 254) {
                this.red = 254;
            }
        } else if (randomPoll == 5) {
            // towards FF0000
            this.red = 254;
            this.blue -= delta;
            this.green = 0;
            if (this.blue <= 0) {
                this.blue = 0;
            }
        } else if (randomPoll == 6) {
            // 5F5F5F
            this.red = 95;
            this.blue = 95;
            this.green = red;
        }
    }

    /**
     * Music mode, after each reading: the walking colour (dimRed, dimGreen, dimBlue) takes one
     * randomizeColor step and a fadeRate-th of it becomes the base of the next reading, so the light
     * follows the sound without staying at black. Channels the reading left below the base are
     * raised to it.
     */
    public void refreshColor() {
        // The colour the reading just produced; it is only raised to the base at the end.
        int r = red;
        int g = green;
        int b = blue;
        // randomizeColor works on red/green/blue, so the walking colour is loaded there for one
        // step and copied back after it.
        red = dimRed;
        green = dimGreen;
        blue = dimBlue;
        randomizeColor();
        dimRed = red;
        dimGreen = green;
        dimBlue = blue;
        // Example: with fadeRate 5 and a walking colour of (254, 55, 0) the base is (50, 11, 0); a
        // reading of (0, 30, 0) then ends as (50, 30, 0).
        baseRed = (int) (dimRed / fadeRate);
        baseGreen = (int) (dimGreen / fadeRate);
        baseBlue = (int) (dimBlue / fadeRate);
        red = Math.max(r, baseRed);
        green = Math.max(g, baseGreen);
        blue = Math.max(b, baseBlue);
    }

    /**
     * Sends buildColorCommand's frame to every connected light.
     */
    public static void sendColor(int color, double brightness, int priority) {
        getInstance().broadcast(buildColorCommand(color, brightness, priority));
    }

    /**
     * Marks every entry that holds a device as open or closed, then broadcasts the on/off frame to
     * those same devices; on and off differ only in the second byte.
     */
    public void setAllOpen(boolean isopen) {
        for (String key : devices.keySet()) {
            DeviceInfoFLBean deviceInfo = devices.get(key);
            if (deviceInfo != null && deviceInfo.bleDevice != null) {
                deviceInfo.open = isopen;
            }
        }
        byte[] sendValue = new byte[]{(byte) 0xdd, 0x23, 0x33};
        if (!isopen) {
            sendValue[1] = 0x24;
        }
        broadcast(sendValue);
        // listener must be a ControleFLActivity here, or the cast throws.
        if (listener != null) {
            ((ControleFLActivity) listener).updateConnectedDevices(null);
        }
    }

    /**
     * Unlike connectIfAllowed, this ignores factory mode and the 100-device limit. It only logs
     * when ConnectionManager.getInstance().isConnected(mac) is true.
     */
    public void connectDevice(String mac) {
        if (ConnectionManager.getInstance().isConnected(mac)) {
            Log.i("connectFactoryGatt", "Mac：" + mac + "已经连接了。");
        } else {
            Log.i("connectFactoryGatt", "Mac：" + mac + "发起连接： " + mac);
            // A new ConnectCallback bound to this mac drives the table and device-list updates for
            // this attempt.
            ConnectionManager.getInstance().connect(mac, new ConnectCallback(mac));
        }
    }

    /**
     * No connection is started in factory mode, or once ConnectionManager.getInstance().getConnectedDevices() holds 100 or more entries.
     * In factory mode the current activity must be a ControleFLActivity, or the cast throws.
     */
    public final void connectIfAllowed(final String mac) {
        // Read on every call, so changing the preference takes effect at the next connect attempt.
        boolean isFactory = PreferenceFLUtil
                .getBooleanPref("FactoryMode", false);

        if (isFactory) {
            FactoryDialog factoryDialog = ((ControleFLActivity) MyApplication.instance.currentActivity).factoryModeDialog;
            if (factoryDialog != null) {
                // A dialog that is showing is shown again; one that is not is refreshed.
                if (factoryDialog.isShowing()) factoryDialog.show();
                else factoryDialog.refresh();
            }
        } else if (ConnectionManager.getInstance().getConnectedDevices().size() >= 100) {
            // At the limit the first call only sets the flag and later calls return at once;
            // neither path connects.
            if (limitReached) return;
            else limitReached = true;
        } else if (ConnectionManager.getInstance().isConnected(mac)) {
            Log.i("connectGatt", "Mac：" + mac + "已经连接了。");
        } else {
            Log.i("connectGatt", "Mac：" + mac + "发起连接： " + mac);
            ConnectionManager.getInstance().connect(mac, new ConnectCallback(mac));
        }
    }

    /**
     * 定时发送保活指令
     */
    public void scheduleKeepAlive() {
        // 每15s发送一次保活指令
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Goes through getInstance(), so the singleton's table and frame are used even
                // when this object is a different instance.
                getInstance().broadcast(getInstance().keepAliveCommand);
                if (running)
                    scheduleKeepAlive();
            }
        }, 15000);
    }

    /**
     * The runnable already posted is not removed: it still broadcasts once, then stops
     * rescheduling. Nothing here sets running back to true, so a later scheduleKeepAlive sends
     * only once.
     */
    public void stopKeepAlive() {
        this.running = false;
    }

    private static void onBarrierReached() { }

    /**
     * Builds a 7-byte frame: a marker byte, the colour scaled by priority percent, a brightness
     * byte and two closing bytes. Example: color 0xFF8000 at priority 50 gives r 127, g 64, b 0,
     * and brightness 10 gives the byte 0x8A.
     */
    public static byte[] buildColorCommand(int color, double brightness, int priority) {
        // Integer division per channel; a priority above 100 can give values past 255, which wrap
        // in the byte cast, e.g. 255 at 200 becomes 0xFE.
        byte r = (byte) (Color.red(color) * priority / 100);
        byte g = (byte) (Color.green(color) * priority / 100);
        byte b = (byte) (Color.blue(color) * priority / 100);
        // An all-zero colour is replaced by (16, 5, 5), so this frame never sets the light to pure
        // black.
        if (r == 0 && g == 0 && b == 0) {
            r = 16;
            g = 5;
            b = 5;
        }
        byte[] message = new byte[]{
                (byte) 'x',
                r,
                g,
                b,
                0x00,
                (byte) 0xf0,
                (byte) 0xee,
        };
        // Brightness is capped at 19. Only exactly 0 sends the off byte; any other value is
        // truncated and gets the top bit, so 0.5 becomes 0x80.
        if (brightness >= 19) brightness = 19;
        if (brightness == 0) message[4] = (byte) brightness; // turn off
        else message[4] = (byte) ((int) brightness | 0x80); // on
        return message;
    }

    /**
     * Splits a decimal number into single digits between two marker bytes: "1234" gives 0xcf, 1,
     * 2, 3, 4, 0xfc. From 10000 up the second byte holds the whole thousands count, e.g. 12 for
     * "12345".
     */
    public static byte[] buildTimeCommand(String time) {
        try {
            int timeInt = Integer.parseInt(time);
            return new byte[]{
                    (byte) 0xcf,
                    (byte) (timeInt / 1000),
                    (byte) (timeInt % 1000 / 100),
                    (byte) (timeInt % 100 / 10),
                    (byte) (timeInt % 10),
                    (byte) 0xfc
            };
        } catch (Exception exc) {
            // Any text parseInt rejects, including null or empty, gives null, which sendToMac
            // drops.
            return null;
        }
    }

    /**
     * 断开地址包含在 macs 中的已连接设备
     */
    public static void disconnectDevices(String macs) {
        // Uses a substring test, so macs may hold one address or several in one string; a null
        // macs throws as soon as one device is connected.
        for (BleDevice device : ConnectionManager.getInstance().getConnectedDevices()) {
            if (macs.contains(device.getMac())) {
                ConnectionManager.getInstance().disconnect(device);
            }
        }
    }

    /**
     * Devices whose name contains AIStar or TRI go to aiController, which is not given the device;
     * all others get an ordered write through DelayedWriteTask.
     */
    public void sendToDevice(BleDevice device, byte[] message) {
        if (device.getName() != null && !device.getName().isEmpty() &&
            (device.getName().contains("AIStar") || device.getName().contains("TRI"))) {
            MyApplication.instance.aiController.sendCommand(message, null);
        } else {
            // The blocked and null checks apply only on this path; the AIStar/TRI branch above
            // passes the message on even when it is null.
            if (blockedDevices.containsKey(device.getMac())) return;
            if (message == null) return;

            // Each send waits briefly for the previous one so writes keep their order
            try {
                // The new task takes previousSendThread when it is created and waits at most
                // commandDelay ms for it. A write slower than that can be overtaken, so ordering
                // holds only within that window.
                previousSendThread = sendThread;
                sendThread = new Thread(new DelayedWriteTask(device, message));
                sendThread.start();
            } catch (Exception ignored) { }
        }
    }

    /**
     * 给指定的设备发送指令
     */
    public void writeToDevice(BleDevice device, byte[] message) {
        //send to AIStar/TRI device
        if (device.getName() != null && !device.getName().isEmpty() &&
            (device.getName().contains("AIStar") || device.getName().contains("TRI"))) {
            MyApplication.instance.aiController.sendCommand(message, null);
        } else {
            if (blockedDevices.containsKey(device.getMac())) return;
            if (message == null) return;

            // The callback is empty, so a failed write is neither reported nor retried here.
            ConnectionManager.getInstance().write(device, "0000ffd5-0000-1000-8000-00805f9b34fb",
                "0000ffd9-0000-1000-8000-00805f9b34fb", message, false, new WriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) { }
                @Override
                public void onWriteFailure(BleException exception) { }
            });
        }
    }

    /**
     * Each call makes a new pool with one thread per entry that holds a device. A table without
     * one sends nothing and creates no pool.
     */
    public void broadcast(final byte[] message) {
        // Entries kept after a disconnect hold no device and start no task, so the barrier must
        // not wait for them.
        int totalDevices = 0;
        for (DeviceInfoFLBean deviceInfo : devices.values()) {
            if (deviceInfo != null && deviceInfo.bleDevice != null) totalDevices++;
        }
        if (totalDevices == 0) return;
        // Every task blocks at await until all totalDevices tasks arrive, so the writes are
        // released together; the count must equal the tasks submitted below, or the tasks wait
        // forever.
        final CyclicBarrier barrier = new CyclicBarrier(totalDevices, BleDeviceManager::onBarrierReached);

        // One pool thread per party lets every task reach the barrier at once; fewer threads would
        // leave parties queued and the barrier never tripped.
        ExecutorService executor = Executors.newFixedThreadPool(totalDevices);

        // Now, broadcast the message to all devices
        for (String key : devices.keySet()) {
            DeviceInfoFLBean deviceInfo = devices.get(key);
            if (deviceInfo == null) {
                continue;
            }

            final BleDevice device = deviceInfo.bleDevice;
            if (device == null) {
                continue;
            }
            executor.submit(() -> awaitAndSend(barrier, device, message));
        }
        // shutdown only refuses new tasks; the submitted ones still run and the threads end after
        // them.
        executor.shutdown();
    }

    /**
     * If the barrier breaks or the wait is interrupted, this task skips its write and sets the
     * interrupt flag again on its pool thread.
     */
    private void awaitAndSend(
            CyclicBarrier barrier,
            BleDevice bleDevice,
            byte[] message) {
        try {
            barrier.await();
            writeToDevice(bleDevice, message);
        } catch (Exception exc) {
            exc.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Frame: marker, cycles, 100 minus cycles, length raised to at least 5, type, a zero byte and
     * an end marker. Example: cycles 30, length 2, type 3 gives 'V', 30, 70, 5, 3, 0, 0xaa.
     */
    public void sendEffect(int cycles, int length, int type) {
        final byte H = (byte) 'V';
        final byte T = (byte) 0xaa;
        byte C = (byte) cycles;
        byte P = (byte) (100 - cycles);
        byte L = (byte) (length > 5 ? length : 5);
        byte E = (byte) type;
        byte[] message = new byte[]{H, C, P, L, E, 0, T};

        // Adjust command delay depending on effect type
        if (type == 3) commandDelay = 20;
        else commandDelay = 30;
        broadcast(message);
    }

    /**
     * Unlike setAllOpen this uses sendToDevice, so the frame is chained after earlier per-device
     * writes. An unknown or disconnected MAC is ignored with no state change.
     */
    public void setDeviceOpen(String mac, boolean isopen) {
        if (devices.get(mac) == null) return;
        DeviceInfoFLBean deviceInfo = devices.get(mac);
        if (deviceInfo == null) return;
        BleDevice device = deviceInfo.bleDevice;
        if (device == null) return;
        deviceInfo.open = isopen;
        byte[] sendValue = new byte[]{(byte) 0xdd, 0x23, 0x33};
        if (!isopen) {
            sendValue[1] = 0x24;
        }
        sendToDevice(device, sendValue);
        if (listener != null) {
            ((ControleFLActivity) listener).updateConnectedDevices(null);
        }
    }

    /**
     * 给指定的设备发送指令
     */
    public final void sendToMac(String mac, byte[] message) {
        if (message == null) return;
        // 存在这个连接
        if (devices == null) return;
        if (!devices.containsKey(mac)) return;
        // A Hashtable holds no null values, so in practice only an entry with a cleared bleDevice
        // stops the send below.
        DeviceInfoFLBean deviceInfo = devices.get(mac);
        if (deviceInfo == null) return;
        BleDevice device = deviceInfo.bleDevice;
        if (device == null) return;
        sendToDevice(device, message);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Records the flag on a known entry and returns a 12-byte frame with the flag at index 8;
     * nothing is sent, and the frame is built even for an unknown address.
     */
    public final byte[] updateNeedPwd(String address, boolean need_pwd){
        if(devices != null){
            DeviceInfoFLBean deviceInfo = devices.get(address);
            if(deviceInfo != null){
                deviceInfo.connect_need_pwd = need_pwd;
                devices.put(address,deviceInfo);
            }
        }

        byte[] command = new byte[]{
                (byte) 0xF2,
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x0,
                (byte) (  need_pwd ? 0x01 : 0x00),
                (byte) 0x0,
                (byte) 0x0,
                (byte) 0x2F,
        };
        return command;
    }

    /**
     * Bound to the MAC given at connect time. onDisconnected updates the table under this mac but
     * matches list rows by device.getMac().
     */
    public class ConnectCallback extends GattConnectCallback {
        public final String mac;
        public ConnectCallback(String mac) {
            this.mac = mac;
        }
        /**
         * Rows match when their MAC is a substring of mac, so an empty row MAC matches every
         * address.
         */
        @Override
        public final void onConnectStart() {
            Log.i("Connected", "开始连接:Mac:" + mac);
            if (listener != null) {
                DeviceListAdapter adapter = ((ControleFLActivity) listener).deviceAdapter;
                if (!TextUtils.isEmpty(mac)) {
                    Iterator<DmFLGroup> iterator = adapter.groups.iterator();
                    while (iterator.hasNext()) {
                        for (MyDeviceFL fl : iterator.next().myDevices) {
                            if (fl.MAC != null && mac.contains(fl.MAC)) {
                                fl.isConnecting = true;
                                fl.isSucceed = false;
                                fl.isFail = false;
                                fl.isDisConnect = false;
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        public final void onDisconnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
            Log.i("Connected", "断开连接:" + device.getName() + "  Mac:" + device.getMac());

            if (BleDeviceManager.getInstance().debugToasts) {
                Toast.makeText(
                        MyApplication.instance.getApplicationContext(),
                        "Disconnect:" + device.getName() + "  Mac:" + device.getMac(),
                        Toast.LENGTH_LONG
                ).show();
            }

            // 清除连接表中这个设备的连接
            DeviceInfoFLBean deviceInfo;
            // A mac not yet in the table gets a fresh entry, so a disconnect can grow the table.
            if (devices.containsKey(mac)) deviceInfo = devices.get(mac);
            else deviceInfo = new DeviceInfoFLBean(null);

            deviceInfo.bleDevice = null;
            devices.put(mac, deviceInfo);

            if (listener != null) {
                String address = device.getMac();
                DeviceListAdapter adapter = ((ControleFLActivity) listener).deviceAdapter;
                if (!TextUtils.isEmpty(address)) {
                    Iterator<DmFLGroup> iterator = adapter.groups.iterator();
                    while (iterator.hasNext()) {
                        for (MyDeviceFL fl : iterator.next().myDevices) {
                            if (fl.MAC != null && address.contains(fl.MAC)) {
                                fl.isDisConnect = true;
                                fl.isSucceed = false;
                                fl.isConnecting = false;
                                fl.isFail = false;
                                fl.isChecked = false;
                                // 自动重连
                                if (fl.isAuto) {
                                    // connectIfAllowed applies factory mode and the 100-device
                                    // limit, so an automatic reconnect can be skipped.
                                    connectIfAllowed(address);
                                }
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            if (MyApplication.instance.handler != null) MyApplication.instance.handler.sendEmptyMessage(1);

            boolean isFactory = PreferenceFLUtil
                    .getBooleanPref("FactoryMode", false);

            if (isFactory) {
                FactoryDialog factoryDialog = ((ControleFLActivity) MyApplication.instance.currentActivity).factoryModeDialog;
                if (factoryDialog != null) {
                    if (factoryDialog.isShowing()) factoryDialog.show();
                    else factoryDialog.refresh();
                }
            }
        }
        @Override
        public final void onConnectSuccess(final BleDevice device, BluetoothGatt gatt, int status) {
            Log.i("Connected", "连接成功:" + device.getName() + "  Mac:" + device.getMac());

            if (BleDeviceManager.getInstance().debugToasts) {
                Toast.makeText(
                        MyApplication.instance.getApplicationContext(),
                        "Connect Success:" + device.getName() + "  Mac:" + device.getMac(),
                        Toast.LENGTH_LONG
                ).show();
            }

            if (listener != null) {
                String address = device.getMac();
                DeviceListAdapter adapter = ((ControleFLActivity) listener).deviceAdapter;
                if (!TextUtils.isEmpty(address)) {
                    Iterator<DmFLGroup> iterator = adapter.groups.iterator();
                    // found breaks only the inner loop, so matching rows in later groups are
                    // updated too.
                    boolean found = false;
                    while (iterator.hasNext()) {
                        for (MyDeviceFL fl : iterator.next().myDevices) {
                            if (fl.MAC != null && address.contains(fl.MAC)) {
                                fl.isDisConnect = false;
                                fl.isSucceed = true;
                                fl.isConnecting = false;
                                fl.isFail = false;
                                String name = fl.NAME;
                                // A stored name that differs from the advertised name is replaced
                                // by the MAC address.
                                if (name != null && !name.equals(device.getName())) {
                                    fl.NAME = device.getMac();
                                }
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        MyDeviceFL fl = new MyDeviceFL(false, device.getMac(), device.getName(), 0, 0);
                        fl.isDisConnect = false;
                        fl.isSucceed = true;
                        fl.isConnecting = false;
                        fl.isFail = false;
                        String name = fl.NAME;
                        if (name != null && !name.equals(device.getName())) {
                            fl.NAME = device.getMac();
                        }
                        // The first group must exist, or get(0) throws.
                        adapter.groups.get(0).myDevices.add(fl);
                        Log.i("Connected", "设备不在表里，而且有连接成功了，需要添加列表");
                    }
                }
                adapter.notifyDataSetChanged();
            }

            // 保存连接到连接表
            String address = device.getMac();
            DeviceInfoFLBean deviceInfo;
            if (!devices.containsKey(address)) deviceInfo = new DeviceInfoFLBean(null);
            else deviceInfo = devices.get(address);

            // An existing entry keeps its other fields, such as connect_need_pwd, and only gets
            // the new device.
            deviceInfo.bleDevice = device;

            devices.put(address, deviceInfo);

            boolean isFactory = PreferenceFLUtil
                    .getBooleanPref("FactoryMode", false);

            if (isFactory) {
                FactoryDialog factoryDialog = ((ControleFLActivity) MyApplication.instance.currentActivity).factoryModeDialog;
                if (factoryDialog != null) {
                    if (factoryDialog.isShowing()) factoryDialog.show();
                    else factoryDialog.refresh();
                }
            }

            // D36_ 设备使用 ffe0 服务
            if (device.getName() != null && device.getName().contains("D36_")) {
                // Each connection gets its own CommandResender with a fresh one-element int array,
                // so state held there is not shared between devices.
                ConnectionManager.getInstance().notify(device,
                    "0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb",
                    new BleNotifyHandler(
                            BleDeviceManager.this,
                            new CommandResender(BleDeviceManager.this, new int[]{0}, device),
                            device
                ));
            } else {
                ConnectionManager.getInstance().notify(device, "0000ffd0-0000-1000-8000-00805f9b34fb",
                        "0000ffd4-0000-1000-8000-00805f9b34fb",
                        new BleNotifyHandler(
                                BleDeviceManager.this,
                                new CommandResender(BleDeviceManager.this, new int[]{0}, device),
                                device
                ));
            }
        }
        @Override
        public final void onConnectFail(BleDevice device, BleException exception) {
            Log.i("Connected", "连接失败:" + device.getName() + "  Mac:" + device.getMac());

            if (BleDeviceManager.getInstance().debugToasts) {
                Toast.makeText(
                        MyApplication.instance.getApplicationContext(),
                        "Connect Fail:" + device.getName() + "  Mac:" + device.getMac(),
                        Toast.LENGTH_LONG
                ).show();
            }

            String address = device.getMac();
            DeviceInfoFLBean deviceInfo;
            if (devices.containsKey(address)) deviceInfo = devices.get(address);
            else deviceInfo = new DeviceInfoFLBean(null);
            deviceInfo.bleDevice = null;
            if (devices.size() >= 4) {
                // 从连接表中移除这个设备
                devices.remove(address);
            } else {
                devices.put(address, deviceInfo);
            }
            ConnectionManager.getInstance().disconnect(device);
            if (listener != null) {
                DeviceListAdapter adapter = ((ControleFLActivity) listener).deviceAdapter;
                if (!TextUtils.isEmpty(address)) {
                    Iterator<DmFLGroup> iterator = adapter.groups.iterator();
                    while (iterator.hasNext()) {
                        for (MyDeviceFL fl : iterator.next().myDevices) {
                            // isDisConnect is left unchanged here, unlike the other callbacks,
                            // which set all four flags.
                            if (fl.MAC != null && address.contains(fl.MAC)) {
                                fl.isFail = true;
                                fl.isSucceed = false;
                                fl.isConnecting = false;
                                fl.isChecked = false;
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            boolean isFactory = PreferenceFLUtil
                    .getBooleanPref("FactoryMode", false);

            // Shown whether or not debugToasts is on, so with it on a failure in factory mode
            // shows two toasts.
            if (isFactory) {
                Toast.makeText(
                        MyApplication.instance.getApplicationContext(),
                        "Connect Fail:" + device.getName() + "  Mac:" + device.getMac(),
                        Toast.LENGTH_LONG
                ).show();

                FactoryDialog factoryDialog = ((ControleFLActivity) MyApplication.instance.currentActivity).factoryModeDialog;
                if (factoryDialog != null) {
                    if (factoryDialog.isShowing()) factoryDialog.show();
                    else factoryDialog.refresh();
                }
            }
        }
    }

    /**
     * Runs on its own thread started by sendToDevice. It waits on the send thread started before it,
     * then writes to the same UUID pair as writeToDevice.
     */
    public class DelayedWriteTask implements Runnable {
        public final BleDevice device;
        public final byte[] message;
        /**
         * Field initializers run in the constructor, after sendToDevice has moved the old
         * sendThread into previousSendThread, so this captures the thread started just before.
         */
        public final Thread previous = previousSendThread;
        public DelayedWriteTask(BleDevice device, byte[] message) {
            this.device = device;
            this.message = message;
        }
        @Override public final void run() {
            // Logged before the wait, so log order follows thread start order, not write order.
            Log.i("AICMD", device.getName() + " send cmd:  " + Hex.format(message, true));
            try {
                if (previous != null) {
                    // Wait up to commandDelay ms for the previous send to finish
                    previous.join(commandDelay);
                }
            } catch (InterruptedException ignored) { }
            // The write goes out whether the previous thread finished, the wait timed out or it
            // was interrupted.
            ConnectionManager.getInstance().write(device, "0000ffd5-0000-1000-8000-00805f9b34fb",
                    "0000ffd9-0000-1000-8000-00805f9b34fb", message, false,
                    new WriteResultCallback());
        }
        public class WriteResultCallback extends WriteCallback {
            @Override
            public final void onWriteSuccess(int current, int total, byte[] justWrite) { }
            @Override
            public final void onWriteFailure(BleException exception) { }
        }
    }

    /**
     * Declares no methods; the callbacks cast the listener to ControleFLActivity to reach the
     * device list.
     */
    public interface StateListener {
    }

    public interface UiHost {
    }
    /**
     * Reflects the table only: true while the entry's bleDevice is set, which onConnectSuccess
     * does and onDisconnected and onConnectFail undo. ConnectionManager is not consulted.
     */
    public boolean isDeviceConnected(String address){
        if (devices == null || devices.size() <= 0) return false;
        DeviceInfoFLBean deviceInfo = devices.get(address);
        if (deviceInfo == null) return false;
        BleDevice device = deviceInfo.bleDevice;
        return device != null;
    }
}
