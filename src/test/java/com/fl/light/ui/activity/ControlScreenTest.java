/*
 * Robolectric tests for ControleFLActivity, the main control screen. They cover its drawers and
 * drawer links, the Bluetooth and permission dialogs with their request codes, the delayed start
 * of BLE scanning, the frames written to a fake light, and the device groups kept in preferences.
 * Each test starts with Lights.setUp(). start() replaces the shared controller, and tests later
 * drive the lifecycle of the most recent screen through it. Helpers advance the main looper clock
 * by hand, because dialogs, scans and drawer slides run from posted tasks. Writes to the fake
 * light at address A are read back as hex strings.
 */
package com.fl.light.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.light.ui.LightControlFragment;
import ble.Hex;

import com.clj.fastble.data.BleDevice;
import com.fl.light.Lights;
import com.fl.light.MyApplication;
import com.fl.light.R;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.service.ScanResultCallback;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

import dialog.FactoryDialog;
import dialog.PermissionDialog;
import dialog.SettingsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * Address of the fake light that tests advertise and accept; B is only used as a second row
     * that never appears in the connected list.
     */
    static final String A = "11:22:33:44:55:01";
    static final String B = "11:22:33:44:55:02";
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller from the most recent start(); pause/stop/destroy/restart calls act on
     * that screen only.
     */
    ActivityController<ControleFLActivity> controller;

    @Before
    public void setUp() throws Exception {
        Lights.setUp();
    }

    private ControleFLActivity start() {
        // setup() runs create, start and resume and makes the screen visible, so its dialogs and
        // posted tasks are already queued.
        controller = Robolectric.buildActivity(ControleFLActivity.class).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // Moves the paused main looper clock forward and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog dialog() {
        // Casts the most recently shown dialog; this throws ClassCastException if it is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // The 10 ms idle lets work posted by the button's click handler run before the caller
        // asserts.
        idle(10);
    }

    private static Set<ScanCallback> scans() {
        // Copied into a HashSet so a snapshot taken before idling can be diffed against a later
        // one with removeAll.
        return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    // Nothing new scans for 5 s, then a scan starts that feeds the bound scan service.
    private static void assertScanIn5s(ControleFLActivity activity) {
        Set<ScanCallback> before = scans();
        // 4900 ms then 200 ms brackets the 5 s mark, so a scan that starts early or late fails one
        // of the two checks.
        idle(4900);
        assertEquals(before, scans());
        idle(200);
        Set<ScanCallback> now = scans();
        now.removeAll(before);
        assertEquals(1, now.size());
        // Reads the private "callback" field of the new scan callback by reflection to reach the
        // ScanResultCallback that wraps it.
        ScanResultCallback callback = ReflectionHelpers.getField(now.iterator().next(), "callback");
        assertSame(activity.app.scanService, callback.service);
    }

    // The drawer slides when the screen is drawn; run its animation to the end.
    private static void settle(ControleFLActivity activity) {
        idle(1000);
        // computeScroll moves the drawer's slide forward once the clock has jumped, and the short
        // idle that follows runs whatever that posts.
        activity.drawerLayout.computeScroll();
        idle(10);
    }

    private static void denyScanPermissions() {
        // With these two denied, start() shows a PermissionDialog instead of scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static List<String> framesAfter(int count, int more) throws InterruptedException {
        List<String> hex = new ArrayList<>();
        // Waits for count + more frames on A and keeps only the ones after the first count. For
        // example, count 5 and more 1 returns the frames from index 5 onwards.
        List<byte[]> frames = Lights.awaitWritten(A, count + more);
        for (byte[] f : frames.subList(count, frames.size())) hex.add(Hex.format(f, true));
        return hex;
    }

    private ControleFLActivity startWithLight() {
        ControleFLActivity activity = start();
        // The light is advertised after the screen is up, then accepted, so it arrives through the
        // running screen's scan and connect path.
        Lights.advertise("QStar~A1", A, Lights.record("QStar~A1"));
        Lights.accept(A, "QStar~A1");
        return activity;
    }

    /**
     * Groups are named G0 to G(count-1) and hold no devices.
     */
    private static List<DmFLGroup> groups(int count) {
        List<DmFLGroup> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DmFLGroup group = new DmFLGroup();
            group.name = "G" + i;
            list.add(group);
        }
        return list;
    }

    private static void store(String key, List<DmFLGroup> groups) {
        Hashtable<String, List<DmFLGroup>> table = new Hashtable<>();
        table.put(key, groups);
        // Saves a table with exactly one key; the screen reads the "QStar~" key, so any other key
        // acts as a foreign table.
        PreferenceFLUtil.saveAllDevices(table);
    }

    private static List<DmFLGroup> stored() {
        // Unchecked cast; returns null if the stored table has no "QStar~" key.
        return (List<DmFLGroup>) PreferenceFLUtil.getAllDevices().get("QStar~");
    }

    // ---- jobs ----

    @Test
    public void opensWithTitleVersionPagerDrawersAndSeededGroup() {
        ControleFLActivity activity = start();
        ArrayList<View> title = new ArrayList<>();
        activity.findViewById(R.id.id_add_navigation_layout).findViewsWithText(title, "AI TRICOLOR", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.appVersionCode)).getText().toString());
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        assertTrue(activity.fragments.get(0) instanceof LightControlFragment);
        assertTrue(activity.fragments.get(0).isAdded());
        // Integer division runs first, so a 1080-pixel screen gives 1080 / 4 * 3 = 810 for both
        // drawer panels.
        int width = MyApplication.screenWidth / 4 * 3;
        assertTrue(width > 0);
        assertEquals(width, activity.leftDrawerPanel.getLayoutParams().width);
        assertEquals(width, activity.rightDrawerPanel.getLayoutParams().width);
        assertEquals(1, activity.deviceAdapter.getGroupCount());
        assertTrue(activity.deviceList.isGroupExpanded(0));
        // With nothing stored, the screen seeds and saves a single "AI TRICOLOR" group.
        assertEquals(1, stored().size());
        assertEquals("AI TRICOLOR", stored().get(0).name);
        // Tapping the factory-mode control stores the "FactoryMode" preference that a later start
        // reads.
        activity.findViewById(R.id.factoryMode).performClick();
        assertTrue(PreferenceFLUtil.getBooleanPref("FactoryMode", false));
    }

    @Test
    public void drawerIconsOpenAndCloseTheDrawers() {
        ControleFLActivity activity = start();
        activity.findViewById(R.id.left_iv).performClick();
        // Each click is followed by settle() because the drawer state only changes once its slide
        // animation has finished.
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.left_drawer_btn_manager).performClick();
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.right_iv).performClick();
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.RIGHT));
        activity.findViewById(R.id.right_drawer_btn_manager).performClick();
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void drawerLinksOpenScreensAndDmResultFillsTheDrawer() {
        ControleFLActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.change_password).performClick();
        assertEquals(PwdFLActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.home_page).performClick();
        assertEquals(AboutFLActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.privacy_policy).performClick();
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(PrivacyFLActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("privacy", privacy.getStringExtra("key"));
        activity.findViewById(R.id.preview_agreement).performClick();
        assertEquals("user", shadow.getNextStartedActivity().getStringExtra("key"));

        activity.findViewById(R.id.tv_dm).performClick();
        ShadowActivity.IntentForResult dm = shadow.getNextStartedActivityForResult();
        assertEquals(DmActivity.class.getName(), dm.intent.getComponent().getClassName());
        // The DM screen receives the adapter's own group list inside the "data" bundle under
        // "list".
        assertEquals(activity.deviceAdapter.groups, dm.intent.getBundleExtra("data").getSerializable("list"));

        Bundle back = new Bundle();
        back.putSerializable("data", new ArrayList<>(groups(2)));
        // Sends the result back with result code 100 and a "list" bundle whose "data" holds two
        // groups. The adapter then replaces its groups and expands the new group 1.
        shadow.receiveResult(dm.intent, 100, new Intent().putExtra("list", back));
        assertEquals(2, activity.deviceAdapter.getGroupCount());
        assertEquals("G1", ((DmFLGroup) activity.deviceAdapter.getGroup(1)).name);
        assertTrue(activity.deviceList.isGroupExpanded(1));
    }

    @Test
    public void bluetoothOffConfirmOpensBluetoothSettings() {
        // With Bluetooth off, start() asks the user to turn it on before anything else.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ControleFLActivity activity = start();
        assertTrue(dialog() instanceof SettingsDialog);
        assertEquals(activity.getString(R.string.turnOnBlue), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void allowRequestsPermissionsAndGrantScansFiveSecondsLater() {
        denyScanPermissions();
        ControleFLActivity activity = start();
        assertTrue(dialog() instanceof PermissionDialog);
        // The permission request is sent only after the positive button is pressed, and it uses
        // request code 1009.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1009, request.requestCode);
        assertEquals(Arrays.asList(activity.bluetoothPermissions), Arrays.asList(request.requestedPermissions));

        // The permissions are granted in the shadow app before the callback, so any check the
        // activity makes against the app also passes.
        shadowOf(app).grantPermissions(activity.bluetoothPermissions);
        activity.onRequestPermissionsResult(1009, request.requestedPermissions, new int[]{GRANTED, GRANTED, GRANTED, GRANTED});
        assertFalse(activity.permissionDenied);
        assertScanIn5s(activity);
        // Closing the screen stops every scan it started.
        controller.pause().stop().destroy();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void deniedPermissionShowsSettingsDialogThatOpensAppSettings() {
        denyScanPermissions();
        ControleFLActivity activity = start();
        press(DialogInterface.BUTTON_POSITIVE);
        // A partial denial, with the first two permissions denied, is enough to show the
        // background-location settings dialog and store "forbid_pos".
        activity.onRequestPermissionsResult(1009, activity.bluetoothPermissions, new int[]{DENIED, DENIED, GRANTED, GRANTED});
        assertTrue(dialog() instanceof SettingsDialog);
        assertEquals(activity.getString(R.string.reg_need_bg_pos), shadowOf(dialog()).getMessage().toString());
        assertTrue(PreferenceFLUtil.getBooleanPref("forbid_pos", false));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app-details intent targets this package through a "package:" URI.
        assertEquals("package:com.fl.light", settings.getDataString());
    }

    @Test
    public void denyStoresForbidPosAndLaterStartsDoNotAsk() {
        denyScanPermissions();
        start();
        // The negative button stores "forbid_pos". The second start then adds no dialog, so the
        // total stays at the one from the first start.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceFLUtil.getBooleanPref("forbid_pos", false));
        controller.pause().stop().destroy();
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void selectAllAndTopToggleSwitchAllLights() throws Exception {
        ControleFLActivity activity = startWithLight();
        // Counts the frames already sent so that only frames caused by the next click are checked.
        int sent = Lights.written(A).size();
        activity.selectAllCheckBox.performClick();
        // The select-all box starts checked, so one click unchecks it and sends a frame containing
        // "dd 24 33".
        assertFalse(activity.selectAllCheckBox.isChecked());
        assertTrue(framesAfter(sent, 1).contains("dd 24 33"));
        sent = Lights.written(A).size();
        activity.scanCheckBox.performClick();
        assertTrue(framesAfter(sent, 1).contains("dd 23 33"));
    }

    @Test
    public void rowSwitchGroupAndConnectIconsActOnTheLight() throws Exception {
        ControleFLActivity activity = startWithLight();
        // Builds a fresh child row with a null convertView so the row's own click listeners are
        // attached.
        View row = activity.deviceAdapter.getChildView(0, 0, true, null, activity.deviceList);
        int sent = Lights.written(A).size();
        row.findViewById(R.id.switch_icon).performClick();
        assertTrue(framesAfter(sent, 1).contains("dd 23 33"));
        // Passes the row back as convertView to rebind it before the group header's switch is
        // tested.
        activity.deviceAdapter.getChildView(0, 0, true, row, activity.deviceList);
        sent = Lights.written(A).size();
        activity.deviceAdapter.getGroupView(0, true, null, activity.deviceList).findViewById(R.id.switch_icon).performClick();
        assertTrue(framesAfter(sent, 1).contains("dd 24 33"));
        row.findViewById(R.id.connect_icon).performClick();
        idle(10);
        // The connect icon on a connected row disconnects the light and clears its isAuto flag.
        assertFalse(ble.ConnectionManager.getInstance().isConnected(A));
        assertFalse(activity.deviceAdapter.groups.get(0).myDevices.get(0).isAuto);
        // An empty slot in the group is passed over when its header is drawn.
        activity.deviceAdapter.groups.get(0).myDevices.add(null);
        activity.deviceAdapter.getGroupView(0, true, null, activity.deviceList);
    }

    @Test
    public void factoryModeLeftIconListsDevicesAndTapConnects() {
        // Factory mode must be stored before start(), because the left icon's behaviour depends on
        // it.
        PreferenceFLUtil.putPreference(true, "FactoryMode");
        ControleFLActivity activity = start();
        Lights.advertise("QStar~A1", A, Lights.record("QStar~A1"));
        // No GATT exists before the tap; tapping the dialog row opens exactly one connection to A.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).getBluetoothGatts().size());
        activity.findViewById(R.id.left_iv).performClick();
        FactoryDialog factory = activity.factoryModeDialog;
        assertTrue(factory.isShowing());
        // In factory mode the left icon shows the device dialog and leaves the drawer closed.
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals(1, factory.rows.getCount());
        assertTrue(factory.rows.getItem(0).contains(A));
        ListView list = (ListView) shadowOf(factory).getView();
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).getBluetoothGatts().size());
        Lights.accept(A, "QStar~A1");
        // Accepting the connection updates the row text so that it ends with "connected".
        assertTrue(factory.rows.getItem(0).endsWith("connected"));
    }

    @Test
    public void pausedGroupsComeBackOnResumeOfTheNextScreen() {
        start();
        Lights.advertise("QStar~A1", A, Lights.record("QStar~A1"));
        // The first screen is destroyed while a light is known; the next screen picks that light
        // up and empties the cached groups.
        controller.pause().stop().destroy();
        ControleFLActivity next = start();
        assertEquals(1, next.deviceAdapter.getChildrenCount(0));
        assertEquals(A, next.deviceAdapter.groups.get(0).myDevices.get(0).MAC);
        assertTrue(MyApplication.instance.cachedGroups.isEmpty());
        // A pause and resume after the cache is used up must not duplicate the group or its
        // device.
        controller.pause().resume();
        assertEquals(1, next.deviceAdapter.getGroupCount());
        assertEquals(1, next.deviceAdapter.getChildrenCount(0));
    }

    // ---- branches ----

    @Test
    public void result1011GrantedAsksAgainDeniedShowsSettingsAndRestartAsks() {
        denyScanPermissions();
        ControleFLActivity activity = start();
        // A grant for 1011 shows a second PermissionDialog, on top of the one from start(), for a
        // total of two.
        activity.onRequestPermissionsResult(1011, activity.recordAudioPermissions, new int[]{GRANTED});
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog() instanceof PermissionDialog);
        activity.onRequestPermissionsResult(1011, activity.recordAudioPermissions, new int[]{DENIED});
        assertTrue(activity.permissionDenied);
        assertTrue(dialog() instanceof SettingsDialog);
        // After a denial for 1011, restarting the screen asks again and brings the shown-dialog
        // total to four.
        controller.pause().stop().restart();
        assertTrue(dialog() instanceof PermissionDialog);
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void results1018And10191AskForBackgroundLocationThenScan() {
        denyScanPermissions();
        ControleFLActivity activity = start();
        // With background location still granted, a 1018 result with all four granted goes
        // straight to scanning.
        activity.onRequestPermissionsResult(1018, activity.bluetoothPermissions, new int[]{GRANTED, GRANTED, GRANTED, GRANTED});
        assertScanIn5s(activity);

        // Denying background location makes the same 1018 result ask for it first. Confirming
        // stores "forbid_pos" and sends request 10191.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(1018, activity.bluetoothPermissions, new int[]{GRANTED, GRANTED, GRANTED, GRANTED});
        assertEquals(activity.getString(R.string.reg_need_bg_pos), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceFLUtil.getBooleanPref("forbid_pos", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10191, request.requestCode);
        assertEquals(Arrays.asList(activity.backgroundLocationPermissions), Arrays.asList(request.requestedPermissions));

        // Even when 10191 is denied, the screen still starts scanning after 5 s.
        activity.onRequestPermissionsResult(10191, request.requestedPermissions, new int[]{DENIED});
        assertScanIn5s(activity);
    }

    @Test
    public void updateConnectedDevicesMarksRowsWhoseMacIsNamed() {
        ControleFLActivity activity = start();
        MyDeviceFL a = new MyDeviceFL(false, A, "QStar~A1", 0, 0);
        MyDeviceFL b = new MyDeviceFL(false, B, "QStar~B2", 0, 0);
        // Row a starts as failed so the test can show that being connected clears isFail.
        a.isFail = true;
        activity.deviceAdapter.groups.get(0).myDevices.addAll(Arrays.asList(a, b));
        DeviceInfoFLBean info = new DeviceInfoFLBean(null);
        info.open = true;
        // A device entry marked open for A is registered in the shared manager, next to the
        // connected list.
        info.bleDevice = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A));
        BleDeviceManager.getInstance().devices.put(A, info);
        activity.selectAll = false;
        // The argument is a bracketed, comma-separated list of addresses. Only rows whose MAC
        // appears in it are changed, and selectAll ends up true even though row b stays unchecked.
        activity.updateConnectedDevices("[" + A + ", 00:00:00:00:00:00]");
        assertTrue(a.isSucceed && a.isChecked && !a.isFail && !a.isConnecting);
        assertFalse(b.isSucceed || b.isChecked);
        assertTrue(activity.selectAll);
    }

    @Test
    public void storedGroupsShowWithoutDevicesAndForeignTableIsReplaced() {
        List<DmFLGroup> saved = groups(2);
        // G1 is saved with one device, but the screen shows it with no children, so stored groups
        // come back without their devices.
        saved.get(1).myDevices.add(new MyDeviceFL(false, A, "QStar~A1", 0, 0));
        store("QStar~", saved);
        ControleFLActivity activity = start();
        assertEquals(2, activity.deviceAdapter.getGroupCount());
        assertEquals("G1", activity.deviceAdapter.groups.get(1).name);
        assertEquals(0, activity.deviceAdapter.getChildrenCount(1));
        controller.pause().stop().destroy();

        // A table saved under another key is replaced: no groups are shown, and only the seeded
        // "AI TRICOLOR" group is stored.
        store("other", groups(1));
        ControleFLActivity second = start();
        assertEquals(0, second.deviceAdapter.getGroupCount());
        assertEquals(1, stored().size());
        assertEquals("AI TRICOLOR", stored().get(0).name);
    }

    @Test
    public void onDestroyResetsMoreThanHundredStoredGroups() {
        // 101 stored groups exceeds a hundred, so destroying the screen resets storage to the
        // single seeded group.
        store("QStar~", groups(101));
        start();
        controller.pause().stop().destroy();
        assertEquals(1, stored().size());
        assertEquals("AI TRICOLOR", stored().get(0).name);
    }
}
