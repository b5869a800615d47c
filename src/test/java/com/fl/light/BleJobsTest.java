/*
 * Exercises the control screen and BleDeviceManager against lights simulated by Lights: scanning
 * and saving, notify setup, the query, resend and time-sync sequence, reconnects, on/off and
 * broadcast frames, keep-alive, advertised commands, record parsing and frame builders. Simulated
 * time moves only when a test idles the main looper, but frames reach a light from the app's
 * writing threads. Waits for an expected frame therefore use Lights.awaitWritten, and checks that
 * no frame arrived use settled. start builds the screen and waits out its scan start; found and
 * connect bring a light to a fixed write count that later index-based assertions count from.
 */
package com.fl.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.clj.fastble.data.BleDevice;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.BleNotifyHandler;
import com.fl.light.utils.CommandResender;
import com.fl.light.utils.PreferenceFLUtil;
import com.fl.light.service.ScanResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import dialog.PasswordDialog;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * Five addresses that differ only in the last byte, so each gets its own shadow device and
     * list of gatts.
     */
    private static final String A = "11:22:33:44:55:01";
    private static final String B = "11:22:33:44:55:02";
    private static final String C = "11:22:33:44:55:03";
    private static final String D = "11:22:33:44:55:04";
    private static final String E = "11:22:33:44:55:05";
    /**
     * The first frame written after each connection, and the one resent while the light stays
     * silent.
     */
    private static final String QUERY = "ef 01 77";
    /**
     * A status answer ending f8; unlike an f9 frame ending 00, it cancels the pending resend, as
     * notifyHandlerDispatchesReplies shows.
     */
    private static final byte[] STATUS = bytes("f9 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 f8");

    private ActivityController<ControleFLActivity> screen;
    private ControleFLActivity activity;

    @Before
    public void setUp() {
        Lights.setUp();
    }

    @Test
    public void scanAddsSavesAndConnectsQStarLightsOnly() {
        start();
        Lights.advertise("QStar~A", A, Lights.record("QStar~A"));
        // The advertised device name differs from the record's name field, and the row shows
        // QStar~B, so rows take their name from the record.
        Lights.advertise("noName", B, Lights.record("QStar~B"));
        // C and D carry valid records yet get no row and no gatt, so these names are refused apart
        // from the mark check.
        Lights.advertise("QStar~AIStar", C, Lights.record("QStar~AIStar"));
        Lights.advertise("QStar~TRI", D, Lights.record("QStar~TRI"));
        byte[] foreign = Lights.record("QStar~E");
        foreign[6] = 0; // no ff 07 d7 mark
        Lights.advertise("QStar~E", E, foreign);

        // Rows appear in advertising order, and only the two accepted lights reach the list stored
        // under QStar~.
        assertEquals(Arrays.asList(A + " QStar~A", B + " QStar~B"), rows(activity.deviceAdapter.groups.get(0)));
        assertEquals(Arrays.asList(A + " QStar~A", B + " QStar~B"), rows(saved().get(0)));
        assertTrue(row(A).isConnecting && row(B).isConnecting);
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), Arrays.asList(gatts(A), gatts(B), gatts(C), gatts(D), gatts(E)));
    }

    @Test
    public void knownLightIsShownAgainAndReconnected() {
        DmFLGroup group = new DmFLGroup();
        group.name = "Stage";
        group.myDevices.add(new MyDeviceFL(false, A, "QStar~A", 0, 0));
        Hashtable<String, List<DmFLGroup>> table = new Hashtable<>();
        table.put("QStar~", new ArrayList<>(Arrays.asList(group)));
        PreferenceFLUtil.saveAllDevices(table);
        start();
        // A saved light is not shown at startup; it gets a row only once it is advertised again.
        assertTrue(activity.deviceAdapter.groups.get(0).myDevices.isEmpty());
        // A row without a MAC is passed over.
        activity.deviceAdapter.groups.get(0).myDevices.add(new MyDeviceFL(false, null, "Lamp", 0, 0));

        Lights.advertise("QStar~A", A, Lights.record("QStar~A"));
        // The found light is appended after the existing row; the stored list holds it once and
        // has no Lamp row.
        assertEquals(Arrays.asList("null Lamp", A + " QStar~A"), rows(activity.deviceAdapter.groups.get(0)));
        assertEquals(Arrays.asList(A + " QStar~A"), rows(saved().get(0)));
        assertTrue(row(A).isConnecting);
        assertEquals(1, gatts(A));
    }

    @Test
    public void connectedLightGetsNotifyQueryAndTimeSyncUntilItAnswers() throws Exception {
        start();
        Lights.advertise("QStar~A", A, Lights.record("QStar~A"));
        Lights.accept(A, "QStar~A");
        assertTrue(row(A).isSucceed);
        assertTrue(BleDeviceManager.getInstance().isDeviceConnected(A));
        // The enable-notification value must be in ffd4's client configuration, or replies could
        // not arrive.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config(A, "ffd0", "ffd4"));
        idle(50);
        assertEquals(QUERY, hex(Lights.awaitWritten(A, 1).get(0)));
        idle(250);
        // By 300 ms after connecting, the time sync has followed the query as the second frame.
        assertEquals("c5 f0 5c", hex(Lights.awaitWritten(A, 2).get(1)));
        idle(1000);
        // With no answer for a further second, the query is resent as the third frame.
        assertEquals(QUERY, hex(Lights.awaitWritten(A, 3).get(2)));
        Lights.reply(A, STATUS);
        // D36_ lights notify on ffe0/ffe1 and are written on ffd5/ffd9 as the others.
        Lights.advertise("D36_B", B, Lights.record("D36_B"));
        BluetoothGattService ffe0 = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ffe1.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        ffe0.addCharacteristic(ffe1);
        // Added before accept, so discovery finds ffe0 beside the services accept adds; allowing
        // notification lets the app's enable call on ffe1 succeed.
        shadowOf(gatt(B)).addDiscoverableService(ffe0);
        shadowOf(gatt(B)).allowCharacteristicNotification(ffe1);
        Lights.accept(B, "D36_B");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config(B, "ffe0", "ffe1"));
        // ffd0 is discoverable on B too, but its descriptor has no value, so the app wrote no
        // configuration there.
        assertNull(config(B, "ffd0", "ffd4"));
        idle(50);
        assertEquals(QUERY, hex(Lights.awaitWritten(B, 1).get(0)));
        // Five more seconds bring A no new frame, which shows the STATUS reply stopped its
        // resends.
        idle(5000);
        assertEquals(3, settled(A).size());
    }

    @Test
    public void silentLightIsDroppedAfterFourTriesAndReconnects() throws Exception {
        start();
        found(A, "QStar~A");
        // Each unanswered second adds a resent query as the third to fifth frames, while the row
        // still counts as succeeded.
        for (int i = 1; i <= 3; i++) {
            idle(1000);
            assertEquals(QUERY, hex(Lights.awaitWritten(A, 2 + i).get(1 + i)));
        }
        assertTrue(row(A).isSucceed);
        // The second after the third resend passes without an answer, and the app disconnects A.
        idle(1000);
        assertFalse(BleDeviceManager.getInstance().isDeviceConnected(A));
        // The row is auto, so the drop is followed by a new connection.
        assertEquals(2, gatts(A));
        assertTrue(row(A).isConnecting);
    }

    @Test
    public void failedAndLostLightsUpdateRowsAndAutoRowsReconnect() throws Exception {
        start();
        Lights.advertise("QStar~C", C, Lights.record("QStar~C"));
        connect(A, "QStar~A");
        connect(B, "QStar~B");
        // Clearing isAuto on B's row is what keeps B from reconnecting after its drop.
        row(B).isAuto = false;
        Lights.drop(A);
        Lights.drop(B);
        assertFalse(BleDeviceManager.getInstance().isDeviceConnected(A));
        assertFalse(BleDeviceManager.getInstance().isDeviceConnected(B));
        assertTrue(row(A).isConnecting);
        assertEquals(2, gatts(A));
        assertTrue(row(B).isDisConnect && !row(B).isSucceed);
        assertEquals(1, gatts(B));

        // C never answers: connect timeout 5 s, two retries 3 s apart, then the row fails.
        assertTrue(row(C).isConnecting);
        // Per the note above, three 5 s attempts with two 3 s gaps take 21 s, so 22 s leaves a
        // second of margin.
        idle(22000);
        assertTrue(row(C).isFail && !row(C).isConnecting);
        assertEquals(3, gatts(C));
    }

    @Test
    public void repliesSetOnOffStateAndHandlePasswords() throws Exception {
        start();
        connect(A, "QStar~A");
        // 66 00 23 sets open and 66 00 24 clears it; the row's icon follows, showing onff while
        // open and on while not.
        Lights.reply(A, bytes("66 00 23"));
        assertTrue(BleDeviceManager.getInstance().devices.get(A).open);
        assertEquals(R.drawable.lowpower_btn_switch_onff, shadowOf(switchIcon().getDrawable()).getCreatedFromResId());
        Lights.reply(A, bytes("66 00 24"));
        assertFalse(BleDeviceManager.getInstance().devices.get(A).open);
        assertEquals(R.drawable.lowpower_btn_switch_on, shadowOf(switchIcon().getDrawable()).getCreatedFromResId());

        // A 2f frame whose byte 8 is 1 sets connect_need_pwd.
        Lights.reply(A, bytes("2f 00 00 00 00 00 00 00 01 00 00 f2"));
        assertTrue(BleDeviceManager.getInstance().devices.get(A).connect_need_pwd);
        // Idling 499 ms and then 1 ms pins the follow-up cf…fc frame to exactly 500 ms after that
        // reply.
        idle(499);
        assertEquals(2, settled(A).size());
        idle(1);
        assertEquals("cf 01 02 03 04 fc", hex(Lights.awaitWritten(A, 3).get(2)));

        // An a0 frame with f0 in byte 1 opens no password dialog; one with 01 does, and that
        // dialog is showing.
        Lights.reply(A, bytes("a0 f0 00 00"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        Lights.reply(A, bytes("a0 01 00 00"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onOffFramesReachOneOrAllUnblockedLights() throws Exception {
        start();
        connect(A, "QStar~A");
        connect(B, "QStar~B");
        // The first row is A, so its switch writes only to A. B is checked with settled because
        // its count should stay at 2, and awaiting a frame would just run to the timeout.
        switchIcon().performClick();
        assertEquals("dd 23 33", hex(Lights.awaitWritten(A, 3).get(2)));
        assertEquals(2, settled(B).size());

        // Select-all writes to every connected light; successive clicks alternate between dd 24 33
        // and dd 23 33.
        activity.findViewById(R.id.cb_select_all).performClick();
        assertEquals("dd 24 33", hex(Lights.awaitWritten(A, 4).get(3)));
        assertEquals("dd 24 33", hex(Lights.awaitWritten(B, 3).get(2)));

        // blockedDevices is keyed by MAC; the entry keeps B out of the broadcast, so B stays at
        // three frames.
        BleDeviceManager.getInstance().blockedDevices.put(B, B);
        activity.findViewById(R.id.cb_select_all).performClick();
        assertEquals("dd 23 33", hex(Lights.awaitWritten(A, 5).get(4)));
        assertEquals(3, settled(B).size());

        // A lost light keeps its table entry, without a device; the others still get broadcasts.
        row(B).isAuto = false;
        // B is dropped without reconnecting, and the broadcast must pass over its entry and still
        // reach A.
        Lights.drop(B);
        activity.findViewById(R.id.cb_select_all).performClick();
        assertEquals("dd 24 33", hex(Lights.awaitWritten(A, 6).get(5)));
    }

    @Test
    public void keepAliveBroadcastsEveryFifteenSecondsWhileStopped() throws Exception {
        start();
        connect(A, "QStar~A");
        // Read from the manager, so the test follows whatever keep-alive bytes it sends.
        String keepAlive = hex(BleDeviceManager.getInstance().keepAliveCommand);
        // Keep-alive runs while the screen is stopped; two 15 s idles give exactly two frames, the
        // third and fourth.
        screen.pause().stop();
        idle(15000);
        assertEquals(keepAlive, hex(Lights.awaitWritten(A, 3).get(2)));
        idle(15000);
        assertEquals(keepAlive, hex(Lights.awaitWritten(A, 4).get(3)));
        screen.restart().resume();
        // If resuming did not end keep-alive, this minute would add four more frames.
        idle(60000);
        // A run already posted when the screen came back still goes out once.
        assertTrue(settled(A).size() <= 5);
    }

    @Test
    @Config(shadows = Lights.Advertiser.class)
    public void aiStarCommandsAreAdvertised() throws Exception {
        start();
        // The service drops advertisements in the first second after its creation.
        Thread.sleep(1100);
        BluetoothDevice light = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(C);
        // With this name, the command is sent by advertising: the frame shows up as manufacturer
        // data under id 0x4567.
        shadowOf(light).setName("AIStar-C");
        byte[] on = bytes("dd 23 33");
        BleDeviceManager.getInstance().sendToDevice(new BleDevice(light), on);
        Lights.Advertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        assertArrayEquals(on, advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x4567));
        // A later command replaces the advertisement; the service stops it when it ends.
        Thread.sleep(1100);
        BleDeviceManager.getInstance().sendToDevice(new BleDevice(light), bytes("dd 24 33"));
        // One running advertisement after two commands means the first was stopped when the second
        // started.
        assertEquals(1, advertiser.running.size());
        activity.app.scanService.onDestroy();
        assertEquals(0, advertiser.running.size());
    }

    @Test
    public void parseDeviceNameWalksLengthTypeValueFields() {
        // Each field is a length byte counting its type byte and data, so 05 09 covers the type
        // plus four name bytes.
        assertEquals("ABCD", ScanResultCallback.parseDeviceName(bytes("05 09 41 42 43 44")));
        assertEquals("CD", ScanResultCallback.parseDeviceName(bytes("03 09 41 42 02 01 06 03 02 43 44 00 03 09 45 46")));
        // The second name field claims four bytes but only one remains, so the earlier complete
        // name AB is returned.
        assertEquals("AB", ScanResultCallback.parseDeviceName(bytes("03 09 41 42 05 09 43")));
        assertNull(ScanResultCallback.parseDeviceName(bytes("02 01 06")));
    }

    @Test
    public void parseManufacturerNameNeedsHeaderAndMark() {
        byte[] good = Lights.record("QStar~A");
        // A good record yields the bytes from offset 20 to the end as a string, length and type
        // bytes included.
        assertEquals(new String(Arrays.copyOfRange(good, 20, good.length)), ScanResultCallback.parseManufacturerName(good));
        // Cut to 19 bytes, the record still has its header and mark, so the null comes from the
        // length alone.
        assertNull(ScanResultCallback.parseManufacturerName(Arrays.copyOf(good, 19)));
        byte[] header = good.clone();
        header[2] = 5;
        assertNull(ScanResultCallback.parseManufacturerName(header));
        // The mark must start at least 5 bytes before the end.
        assertEquals("", ScanResultCallback.parseManufacturerName(bytes("02 01 06 00 00 00 00 00 00 00 00 00 00 00 00 ff 07 d7 00 00")));
        assertNull(ScanResultCallback.parseManufacturerName(bytes("02 01 06 00 00 00 00 00 00 00 00 00 00 00 00 00 ff 07 d7 00")));
    }

    @Test
    public void frameBuilders() throws Exception {
        assertEquals("78 7f 40 05 93 f0 ee", hex(BleDeviceManager.buildColorCommand(Color.rgb(255, 128, 10), 25, 50)));
        assertEquals("78 10 05 05 00 f0 ee", hex(BleDeviceManager.buildColorCommand(Color.rgb(1, 1, 1), 0, 50)));
        assertEquals("78 ff ff ff 8c f0 ee", hex(BleDeviceManager.buildColorCommand(Color.WHITE, 12.7, 100)));

        // Four digits give one byte each; with five, the first two form one number (12 = 0c);
        // non-digits give null.
        assertEquals("cf 00 09 03 00 fc", hex(BleDeviceManager.buildTimeCommand("0930")));
        assertEquals("cf 0c 03 04 05 fc", hex(BleDeviceManager.buildTimeCommand("12345")));
        assertNull(BleDeviceManager.buildTimeCommand("pass"));

        BleDeviceManager manager = BleDeviceManager.getInstance();
        // Mirrors the 2f…f2 reply, with byte 8 carrying the flag; for an unknown MAC the frame is
        // still built, but no entry is added.
        assertEquals("f2 00 00 00 00 00 00 00 01 00 00 2f", hex(manager.updateNeedPwd(A, true)));
        assertFalse(manager.devices.containsKey(A));
        manager.devices.put(A, new DeviceInfoFLBean(null));
        manager.updateNeedPwd(A, true);
        assertTrue(manager.devices.get(A).connect_need_pwd);
        assertEquals("f2 00 00 00 00 00 00 00 00 00 00 2f", hex(manager.updateNeedPwd(A, false)));
        assertFalse(manager.devices.get(A).connect_need_pwd);

        manager.devices.clear();
        manager.connectDevice(B);
        Lights.accept(B, "QStar~B");
        manager.sendEffect(30, 3, 2);
        // The first argument lands in byte 1 (30 = 1e, 120 = 78), and each call also sets
        // commandDelay to the value asserted.
        assertEquals("56 1e 46 05 02 00 aa", hex(Lights.awaitWritten(B, 1).get(0)));
        assertEquals(30, manager.commandDelay);
        manager.sendEffect(120, 9, 3);
        assertEquals("56 78 ec 09 03 00 aa", hex(Lights.awaitWritten(B, 2).get(1)));
        assertEquals(20, manager.commandDelay);
    }

    @Test
    public void notifyHandlerDispatchesReplies() {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        Handler app = new Handler(Looper.getMainLooper());
        // Replacing the application's handler lets the test see the messages the notify handler
        // sends it.
        MyApplication.instance.handler = app;
        BleDevice device = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A));
        CommandResender resender = new CommandResender(manager, new int[]{0}, device);
        BleNotifyHandler notify = new BleNotifyHandler(manager, resender, device);

        // Posted a second ahead, so hasCallbacks shows whether a reply removed it: the frame
        // ending 00 does not, STATUS does.
        manager.handler.postDelayed(resender, 1000);
        notify.onDataReceived(bytes("f9 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
        assertTrue(manager.handler.hasCallbacks(resender));
        notify.onDataReceived(STATUS);
        assertFalse(manager.handler.hasCallbacks(resender));

        // 23/24 and 2f with byte 8 = 1 are played through the screen; here the other values.
        DeviceInfoFLBean info = new DeviceInfoFLBean(null);
        info.open = true;
        info.connect_need_pwd = true;
        manager.devices.put(A, info);
        // 66 00 25 leaves open unchanged and posts message 1 to the application handler.
        notify.onDataReceived(bytes("66 00 25"));
        assertTrue(info.open);
        assertTrue(app.hasMessages(1));
        notify.onDataReceived(bytes("2f 00 00 00 00 00 00 00 02 00 00 f2"));
        assertFalse(info.connect_need_pwd);

        // Each frame maps to message 3 plus its index, so 3 to 8; clearing the handler first keeps
        // an earlier frame's message from passing the check.
        String[] frames = {"a0 f0", "a0 01", "b0 f0", "b0 01", "b0 ee", "70 f0"};
        for (int i = 0; i < frames.length; i++) {
            app.removeCallbacksAndMessages(null);
            notify.onDataReceived(bytes(frames[i]));
            assertTrue(frames[i], app.hasMessages(3 + i));
        }

        // An 8-byte frame starting with a magic key byte ('0') fills the key's 14-byte slots; the last is checked.
        byte[] slots = new byte[85];
        manager.connectingDevices.put(A, slots);
        notify.onDataReceived(bytes("31 01 02 03 04 05 06 07"));
        assertArrayEquals(new byte[85], manager.connectingDevices.get(A));
        notify.onDataReceived(bytes("30 01 02 03 04 05 06 07"));
        byte[] filled = manager.connectingDevices.get(A);
        // The last slot spans offsets 71 to 84; its offsets 0, 4, 5, 7 and 13 hold 01, 02, 03, 05
        // and 06 from the frame, while a 31 frame changed nothing.
        assertEquals("01 02 03 05 06", hex(new byte[]{filled[71], filled[75], filled[76], filled[78], filled[84]}));
    }

    @Test
    public void connectIfAllowedHoldsInFactoryMode() {
        start();
        // With the preference on, connectIfAllowed opens no gatt and the screen's
        // factoryModeDialog is showing; with it off, the same call connects.
        PreferenceFLUtil.putPreference(true, "FactoryMode");
        activity.findViewById(R.id.left_iv).performClick();
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.connectIfAllowed(A);
        assertEquals(0, gatts(A));
        assertTrue(activity.factoryModeDialog.isShowing());
        PreferenceFLUtil.putPreference(false, "FactoryMode");
        manager.connectIfAllowed(A);
        assertEquals(1, gatts(A));
    }

    @Test
    public void connectIfAllowedHoldsAtHundredLights() {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        for (int i = 0; i < 100; i++) {
            // %02X gives 00 to 63, so the loop makes 100 distinct addresses, each accepted so that
            // it counts as connected.
            String mac = String.format("AA:00:00:00:00:%02X", i);
            manager.connectDevice(mac);
            Lights.accept(mac, "QStar~" + i);
        }
        // At 100 connected lights the call sets limitReached and opens no gatt, and the repeated
        // call opens none either.
        manager.connectIfAllowed(A);
        assertTrue(manager.limitReached);
        manager.connectIfAllowed(A);
        assertEquals(0, gatts(A));
        // Dropping one light brings the count to 99, and the same call then connects A.
        Lights.drop("AA:00:00:00:00:00");
        manager.connectIfAllowed(A);
        assertEquals(1, gatts(A));
    }

    private void start() {
        screen = Robolectric.buildActivity(ControleFLActivity.class).setup();
        activity = screen.get();
        // The permission flow starts the bound service's scan 5 s later.
        idle(5000);
    }

    // Found, connected, sent the status query and the time sync.
    private void found(String mac, String name) throws InterruptedException {
        Lights.advertise(name, mac, Lights.record(name));
        Lights.accept(mac, name);
        idle(50);
        Lights.awaitWritten(mac, 1);
        idle(250);
        Lights.awaitWritten(mac, 2);
    }

    // As found, and answering the query, so nothing is resent.
    private void connect(String mac, String name) throws InterruptedException {
        found(mac, name);
        Lights.reply(mac, STATUS);
    }

    /** Passes parseManufacturerName (02 01 06, ff 07 d7 from offset 3); the name field starts at offset 20. */
    @SuppressWarnings("unchecked")
    private static List<DmFLGroup> saved() {
        return (List<DmFLGroup>) PreferenceFLUtil.getAllDevices().get("QStar~");
    }

    private static List<String> rows(DmFLGroup group) {
        List<String> rows = new ArrayList<>();
        for (MyDeviceFL device : group.myDevices) {
            rows.add(device.MAC + " " + device.NAME);
        }
        return rows;
    }

    private MyDeviceFL row(String mac) {
        for (DmFLGroup group : activity.deviceAdapter.groups) {
            for (MyDeviceFL device : group.myDevices) {
                // mac.equals tolerates rows whose MAC is null; the first match across all groups
                // wins.
                if (mac.equals(device.MAC)) {
                    return device;
                }
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    // The first row's switch, as the drawer draws it now.
    private ImageView switchIcon() {
        // A null convertView makes the adapter build a fresh child view, so the icon reflects the
        // current state of row 0 in group 0.
        return activity.deviceAdapter.getChildView(0, 0, false, null, new FrameLayout(activity)).findViewById(R.id.switch_icon);
    }

    private static int gatts(String mac) {
        // Counts every gatt ever opened for the address, closed ones included, so each reconnect
        // raises it by one.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().size();
    }

    private static BluetoothGatt gatt(String mac) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(0);
    }

    // The client configuration the app wrote for a characteristic, null if none.
    private static byte[] config(String mac, String service, String characteristic) {
        BluetoothGattService s = gatt(mac).getService(uuid(service));
        // Null when the service is missing or when the app never wrote the descriptor.
        return s == null ? null : s.getCharacteristic(uuid(characteristic)).getDescriptor(uuid("2902")).getValue();
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit id into the Bluetooth base UUID, so ffd4 becomes
        // 0000ffd4-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    // Gives writing threads a moment, then reads what the light got.
    private static List<byte[]> settled(String mac) throws InterruptedException {
        // Gives writer threads a real 200 ms; idle(0) then runs main-looper tasks already due
        // without moving simulated time.
        Thread.sleep(200);
        idle(0);
        return Lights.written(mac);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The int is cast to a byte, so ff becomes -1; frames are written and compared as raw
            // bytes.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a negative byte prints its unsigned two-digit value, so -1 shows as ff.
            text.append(String.format(" %02x", b));
        }
        return text.toString().trim();
    }
}
