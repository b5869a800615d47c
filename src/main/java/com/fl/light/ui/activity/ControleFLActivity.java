/*
 * Main control screen for BLE devices. onCreate checks the Bluetooth adapter, leads the user
 * through Bluetooth or location permission prompts and binds the scan service; once permissions
 * allow, it starts ConnectionManager scans after a 5 second delay. Saved device groups fill an
 * expandable list in the left drawer. They are carried across other screens through
 * MyApplication.cachedGroups, which onPause fills and onResume replays. onRequestPermissionsResult
 * routes permission results by request code, and a stored forbid_pos flag, once true, stops
 * requestBlePermissions from prompting. RssiHandler turns sound level messages into a color that
 * it sends through BleDeviceManager.
 */
package com.fl.light.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.data.BleDevice;
import com.fl.light.MyApplication;
import com.fl.light.R;
import com.fl.light.base.BaseActivity;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.service.BluetoothScanFLService;
import com.fl.light.service.ScanResultCallback;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;
import com.fl.light.utils.SoundLevelMeter;

import app.device.list.DeviceListAdapter;
import ble.ConnectionManager;
import callback.BluetoothSettingsListener;
import callback.ScanServiceConnection;
import dialog.PermissionDialog;
import dialog.SettingsDialog;
import dialog.FactoryDialog;
import app.light.ui.LightControlFragment;
import ui.listener.ControlPageListener;
import ui.listener.ControlToggleListener;
import ui.listener.EmptyItemClickListener;
import pager.ControlPagerAdapter;
import permission.PermissionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves as BleDeviceManager's UI host and state listener. onCreate registers it with the
 * singleton, and onDestroy clears uiHost so the manager no longer holds the activity.
 */
public class ControleFLActivity extends BaseActivity implements View.OnClickListener, BleDeviceManager.UiHost, BleDeviceManager.StateListener {

    public RelativeLayout titleLeft, titleRight;
    public RelativeLayout leftDrawerPanel, rightDrawerPanel;
    public ControlPagerAdapter pagerAdapter = null;
    public CheckBox scanCheckBox;
    public DrawerLayout drawerLayout;
    public ExpandableListView deviceList;
    public DeviceListAdapter deviceAdapter;
    public ViewPager viewPager;
    public CheckBox selectAllCheckBox;
    public TextView dmButton;
    /**
     * bluetoothPermissions is used both by the Android 12+ prompt and by checkLocationPermission's
     * 1018 request. locationPermissions replaces it below Android 12.
     */
    public final String[] recordAudioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    public final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public final String[] backgroundLocationPermissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    public final String[] fullBluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    public final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    public ImageView headerImage;
    public FactoryDialog factoryModeDialog;
    /**
     * Taken from the default adapter when the activity is constructed. checkBluetoothState falls
     * back to BluetoothManager when this is null.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set when a 1011 or 1009 request is refused. onRestart re-runs requestBlePermissions while it
     * is true, and confirming SettingsOpenListener clears it.
     */
    public boolean permissionDenied;
    public MyApplication app;
    public ScanServiceConnection serviceConnection;
    /**
     * Both handlers are built in the constructor, so they attach to the Looper of the thread that
     * creates the activity.
     */
    public final Handler rssiHandler;
    public final Handler scanRestartHandler;
    /**
     * Stopped in onPause. A granted 1020 request calls start on it directly, so it must already be
     * set by then.
     */
    public SoundLevelMeter soundLevelMeter;
    // The LE scan that a granted Bluetooth permission starts directly; onDestroy stops it.
    public ScanCallback leScanCallback;

    /**
     * serviceListener is final but declared further down, so the constructor assigns it along with
     * the two final handlers.
     */
    public ControleFLActivity() {
        scanRestartHandler = new Handler(new ScanRestartHandler());
        serviceListener = new ServiceListener();
        rssiHandler = new Handler(new RssiHandler());
    }

    /**
     * On message 0x01 it points the scan service at serviceListener and starts a ConnectionManager
     * scan; every other message code is ignored. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    public class ScanRestartHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0x01) {
                BluetoothScanFLService service = app.scanService;
                // The service lives on MyApplication and may still be null, in which case the
                // message is simply dropped.
                if (service == null) return false;

                service.listener = serviceListener;

                if (service.listener != null) {
                    try {
                        // Exceptions thrown while starting the scan are caught and dropped.
                        ConnectionManager.getInstance().scan(new ScanResultCallback(service));
                    } catch (Exception e) {

                    }
                }

            }

            return false;
        }
    }

    /**
     * Foreground-then-background location flow, used when the package name matches the one checked
     * in requestBlePermissions. If fine location is missing and no rationale is due, it requests
     * bluetoothPermissions under 1018, at most once per activity instance. If a rationale is due,
     * it shows a dialog instead, and dismissing that dialog opens this app's settings page. With
     * fine location held, it checks background location and starts the delayed scan only when that
     * is held too.
     */
    private void checkLocationPermission() {
        // 1. 检查前台权限
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 只自动请求一次
                if (rationaleCount >= 1) return;

                rationaleCount++;
                // The 1018 result scans if background location is granted and otherwise calls this
                // method again; rationaleCount keeps that second call from requesting again.
                PermissionHelper.requestPermissions(this, bluetoothPermissions, 1018);
                return;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Functionality limited");
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.  Please go to Settings -> Applications -> Permissions and grant location access to this app.");
                builder.setPositiveButton(R.string.textClose, null);
                // Dismiss fires for the close button as well as for back or outside taps, so every
                // way out of this dialog leads to the settings page.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", ControleFLActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }

                });
                builder.show();
                return;
            }


        }

        // 2. 检查后台权限（Android 10+）

        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // 显示解释（可选）
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs background location access");
                builder.setMessage("Please grant location access so this app can detect beacons in the background.");
                builder.setPositiveButton(R.string.allow_access, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing forbid_pos before the request makes later requestBlePermissions
                        // calls return early instead of prompting.
                        PreferenceFLUtil.putPreference(true, "forbid_pos");
                        PermissionHelper.requestPermissions(
                                ControleFLActivity.this,
                                backgroundLocationPermissions,
                                10191
                        );


                    }

                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                });
                builder.show();
            } else {
                // Below Android 10 (Q), this path shows no dialog and starts no scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage(getString(R.string.reg_need_bg_pos));
                    builder.setPositiveButton(R.string.allow_access, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceFLUtil.putPreference(true, "forbid_pos");
                            PermissionHelper.requestPermissions(
                                    ControleFLActivity.this,
                                    backgroundLocationPermissions,
                                    10191
                            );
                        }
                    });
                    // The negative button only stores forbid_pos and requests nothing.
                    builder.setNegativeButton(R.string.access_reason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceFLUtil.putPreference(true, "forbid_pos");

                        }
                    });
                    builder.show();
                }
            }
        } else {
            // Both fine and background location are held, so scanning starts after the 5 second
            // delay.
            startDelayedScan();
        }
    }

    /**
     * Counts automatic 1018 requests. Compared against 1 in checkLocationPermission.
     */
    private Integer rationaleCount = 0;

    /**
     * onCreate runs checkBluetoothState first, which may start the permission flow before anything
     * else is set up.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_fl);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // This runs before app is assigned further down. Any scan it leads to goes through
        // startDelayedScan, whose 5 second delay reads app only after onCreate has returned.
        checkBluetoothState();
        serviceConnection = new ScanServiceConnection(this);
        Intent serviceIntent = new Intent(this, BluetoothScanFLService.class);
        // BIND_AUTO_CREATE starts the service if needed. The scan code reads the service from
        // app.scanService rather than from this binding.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stored globally; the drawer widths below are derived from it.
        MyApplication.screenWidth = dm.widthPixels;

        initTitleBar(0x00, "AI TRICOLOR", findViewById(R.id.id_add_navigation_layout));
        BleDeviceManager.getInstance().setListener(this);
        BleDeviceManager.getInstance().uiHost = this;

        viewPager = findViewById(R.id.pager);

        scanCheckBox = findViewById(R.id.cbBleCtrl);
        titleLeft = findViewById(R.id.icon_group);
        leftDrawerPanel = findViewById(R.id.left_drawer_panel);
        rightDrawerPanel = findViewById(R.id.right_drawer_panel);
        titleRight = findViewById(R.id.right_group);
        selectAllCheckBox = findViewById(R.id.cb_select_all);
        dmButton = findViewById(R.id.tv_dm);
        headerImage = findViewById(R.id.header_image);
        TextView appVersionCodeTextView = findViewById(R.id.appVersionCode);
        String version = "";
        try {
            String pkName = getPackageName();
            version = "V " + this.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVersionCodeTextView.setText(version);
        View change_password = findViewById(R.id.change_password);
        change_password.setOnClickListener(this);
        View home_page = findViewById(R.id.home_page);
        home_page.setOnClickListener(this);
        View privacy_policy = findViewById(R.id.privacy_policy);
        privacy_policy.setOnClickListener(this);
        View preview_agreement = findViewById(R.id.preview_agreement);
        preview_agreement.setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        ImageView closeLeftDrawerIm = findViewById(R.id.left_drawer_btn_manager);
        ImageView closeRightDrawerIm = findViewById(R.id.right_drawer_btn_manager);
        closeLeftDrawerIm.setOnClickListener(this);
        closeRightDrawerIm.setOnClickListener(this);
        drawerLayout = findViewById(R.id.drawerLayout);
        deviceList = findViewById(R.id.lv_main);

        // Index 0 must stay a LightControlFragment, because updateConnectedDevices casts
        // fragments.get(0) to that type; onRequestPermissionsResult forwards results to every
        // entry.
        fragments.add(new LightControlFragment());

        // The null check keeps an adapter that already exists instead of replacing it.
        if (pagerAdapter == null) {
            pagerAdapter = new ControlPagerAdapter(this, getSupportFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
        }
        //设置抽屉布局参数
        setTitle(titleLeft);
        // setTitle first moves the title group below the translucent status bar. The width uses
        // integer math: a 1080 px screen gives 1080 / 4 = 270, times 3 = 810 px. The height is
        // forced to MATCH_PARENT, and params are written back only when either value differs.
        int leftWidth = MyApplication.screenWidth / 4 * 3;
        ViewGroup.LayoutParams leftParams = leftDrawerPanel.getLayoutParams();
        if (leftParams.height != ViewGroup.LayoutParams.MATCH_PARENT || leftParams.width != leftWidth) {
            leftParams.width = leftWidth;
            leftParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            leftDrawerPanel.setLayoutParams(leftParams);
        }
        setTitle(titleRight);
        int rightWidth = MyApplication.screenWidth / 4 * 3;
        ViewGroup.LayoutParams rightParams = rightDrawerPanel.getLayoutParams();
        if (rightParams.height != ViewGroup.LayoutParams.MATCH_PARENT || rightParams.width != rightWidth) {
            rightParams.width = rightWidth;
            rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rightDrawerPanel.setLayoutParams(rightParams);
        }


        deviceAdapter = new DeviceListAdapter(this);
        deviceList.setAdapter(deviceAdapter);
        selectAllCheckBox.setOnClickListener(this);
        dmButton.setOnClickListener(this);
        headerImage.setOnClickListener(this);
        findViewById(R.id.left_iv).setOnClickListener(this);
        findViewById(R.id.right_iv).setOnClickListener(this);
        findViewById(R.id.appVersionCode).setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ControlPageListener(this));
        scanCheckBox.setOnClickListener(new ControlToggleListener(this));
        deviceList.setOnItemClickListener(new EmptyItemClickListener());
        // The saved group table is a raw Hashtable under a fixed group key. Each lookup below
        // casts its value to List<DmFLGroup>.
        Hashtable hashtable = PreferenceFLUtil.getAllDevices();

        // On first run nothing is saved, so a table holding one empty group, named from
        // product_nmae, is built and saved and then used by the branch below.
        if (hashtable == null) {
            hashtable = new Hashtable();
            List<DmFLGroup> classList = new ArrayList<>();
            DmFLGroup zhuanQu = new DmFLGroup();
            zhuanQu.name = getString(R.string.product_nmae);
            classList.add(zhuanQu);
            hashtable.put("QStar~", classList);
            PreferenceFLUtil.saveAllDevices(hashtable);
        }

        if (hashtable.get("QStar~") != null) {
            // Saved groups keep their names but lose their device lists, so the list starts with
            // empty groups, and every group is expanded.
            for (int i = 0; i < ((List<DmFLGroup>) hashtable.get("QStar~")).size(); i++) {
                if (((List<DmFLGroup>) hashtable.get("QStar~")).get(i).myDevices != null)
                    ((List<DmFLGroup>) hashtable.get("QStar~")).get(i).myDevices.clear();
            }
            deviceAdapter.updateGroups((List<DmFLGroup>) hashtable.get("QStar~"));
            for (int i = 0; i < ((List<DmFLGroup>) hashtable.get("QStar~")).size(); i++) {
                deviceList.expandGroup(i);
            }

        } else {
            // A saved table without the group key is replaced on disk by the default single group,
            // but in this case the adapter is given no groups.
            hashtable.clear();
            Hashtable<String, List<DmFLGroup>> ht = new Hashtable<>();
            List<DmFLGroup> classList = new ArrayList<>();
            DmFLGroup zhuanQu = new DmFLGroup();
            zhuanQu.name = getString(R.string.product_nmae);

            classList.add(zhuanQu);
            ht.put("QStar~", classList);
            PreferenceFLUtil.saveAllDevices(ht);

        }
        // app is assigned only here. startDelayedScan and both handlers read app.scanService, so
        // app must be set before they run.
        app = MyApplication.instance;
        // If the service is already available, the scan starts at once rather than after the delay
        // used elsewhere.
        BluetoothScanFLService service = app.scanService;
        if (service != null) {
            service.listener = serviceListener;
            if (service.listener != null) {
                try {
                    ConnectionManager.getInstance().scan(new ScanResultCallback(service));
                } catch (Exception e) {

                }
            }
        }

        // The switch mirrors the FactoryMode preference, which onClick reads when the left icon is
        // tapped.
        Switch factoryMode = findViewById(R.id.factoryMode);
        factoryMode.setChecked(PreferenceFLUtil.getBooleanPref("FactoryMode", false));
        factoryMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceFLUtil.putPreference(isChecked, "FactoryMode");

            }
        });


    }

    public final ServiceListener serviceListener;

    /**
     * Coming back from another screen cancels the keep-alive that onStop scheduled. The permission
     * flow is retried only if a request was refused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        bleDeviceManager.stopKeepAlive();
        if (permissionDenied) requestBlePermissions();
    }

    /**
     * Waits 5 seconds on a Handler bound to the calling thread, then attaches serviceListener and
     * starts a ConnectionManager scan. If the service is still null at that moment, the scan is
     * skipped and not retried. Each call posts its own runnable and starts its own scan.
     */
    private void startDelayedScan() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothScanFLService service = app.scanService;
                if (service == null) return;

                service.listener = serviceListener;

                if (service.listener != null) {
                    try {
                        ConnectionManager.getInstance().scan(new ScanResultCallback(service));
                    } catch (Exception e) {

                    }
                }
            }
        }, 5000); // 延迟 5 秒执行 (5000 毫秒)
    }

    /**
     * Going on needs an enabled adapter and the LE feature.
     */
    private void checkBluetoothState() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // A present but disabled adapter only gets the go-to-settings dialog; the permission flow
        // is not started from this branch.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            showConfirmDialog(getString(R.string.turnOnBlue), getString(R.string.go2Setting), getString(R.string.textCancel), new BluetoothSettingsListener(this));
        } else if (bluetoothAdapter != null
                //判断是否支持BLE
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothLeScanner mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                Log.i("openBlueToothAlert", "设备支持BLE且可以扫描BLE设备");
            } else {
                Log.i("openBlueToothAlert", "设备支持BLE但是不能扫描BLE设备");
            }
            // The permission flow runs whether or not a scanner was available.
            requestBlePermissions();

        } else {
            // Reached both when no adapter exists and when the LE feature is missing.
            Log.i("openBlueToothAlert", "设备不支持BLE");
            Toast.makeText(ControleFLActivity.this, "This Device is not supported BLE", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 检查并请求必要的权限
     */
    public final void requestBlePermissions() {
        int androidVersion = Build.VERSION.SDK_INT;
        String[] permissions = bluetoothPermissions;


        // Once forbid_pos is true, this method never shows a dialog. It only starts the delayed
        // scan when both location permissions are granted, and otherwise returns.
        boolean forbid_pos = PreferenceFLUtil.getBooleanPref("forbid_pos", false);
        Log.i("myForbidPos", "myForbidPosLog:  " + forbid_pos);
        if (forbid_pos) {
            // 检查精确定位权限

            int fineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            int coarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                PreferenceFLUtil.getBooleanPref("forbid_pos", true);

                startDelayedScan();
            }
            return;
        }
        // For the package name checked here, checkLocationPermission replaces the rest of this
        // method.
        if (this.getPackageName().equals("com.lcsx.light")) {
            checkLocationPermission();
        } else {

            // Android 12 (S) and up need BLUETOOTH_SCAN and BLUETOOTH_CONNECT. If either is
            // missing, the rationale dialog appears, and its allow button requests
            // bluetoothPermissions under 1009.
            if (androidVersion >= Build.VERSION_CODES.S) {
                int scanPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);

                int connectPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);

                if (scanPermission != PackageManager.PERMISSION_GRANTED || connectPermission != PackageManager.PERMISSION_GRANTED) {
                    new PermissionDialog(ControleFLActivity.this, getString(R.string.allow_access), getString(R.string.access_reason),
                            getString(R.string.textAllow), getString(R.string.textDeny), new ScanPermissionRationaleFirst(ControleFLActivity.this, permissions)).show();

                } else {
                    startDelayedScan();

                }
            } else {
                // Below Android 12, scanning depends on the two location permissions, so the
                // dialogs request locationPermissions instead.
                permissions = locationPermissions;

                int fineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

                int coarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    startDelayedScan();
                } else {

                    // Reflection probe of a vendor OS brand. Where the class or method is absent,
                    // the lookup throws; the throw is caught and leaves the flag false.
                    boolean isHuawei = false;
                    try {
                        Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                        Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                        if ("Harmony".equalsIgnoreCase(osBrand.toString())) {
                            isHuawei = true;
                        }
                    } catch (Throwable e) {
                    }
                    if (isHuawei) {
                        new PermissionDialog(ControleFLActivity.this, getString(R.string.allow_access), getString(R.string.access_reason),
                                getString(R.string.textAllow), getString(R.string.textDeny), new ScanPermissionRationaleSecond(ControleFLActivity.this, permissions)).show();
                    } else {
                        // This branch passes an empty string as the dialog's positive label.
                        new PermissionDialog(ControleFLActivity.this, getString(R.string.allow_access), getString(R.string.access_reason),
                                "", getString(R.string.textDeny), new ScanPermissionRationaleThird(ControleFLActivity.this, permissions)).show();
                    }
                }
            }
        }

    }


    /**
     * Each branch is chosen by the id of the tapped view; ids with no case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_iv:
                // In factory mode, the left icon opens FactoryDialog instead of the drawer. The
                // dialog is created once with the adapter's groups and then reused, and onResume
                // refreshes its groups.
                if (PreferenceFLUtil.getBooleanPref("FactoryMode", false)) {
                    if (factoryModeDialog == null) {
                        factoryModeDialog = new FactoryDialog(ControleFLActivity.this, deviceAdapter.groups);

                    }
                    factoryModeDialog.show();
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.right_iv:
                drawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case R.id.left_drawer_btn_manager:
                drawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.right_drawer_btn_manager:
                drawerLayout.closeDrawer(Gravity.RIGHT);
                break;
            case R.id.preview_agreement: {

                Intent intent = new Intent(ControleFLActivity.this, PrivacyFLActivity.class);

                intent.putExtra("key", "user");

                startActivity(intent);
                break;
            }
            case R.id.privacy_policy: {
                Intent intent = new Intent(ControleFLActivity.this, PrivacyFLActivity.class);

                intent.putExtra("key", "privacy");

                startActivity(intent);
                break;
            }
            case R.id.change_password:
                Intent intent2 = new Intent(ControleFLActivity.this, PwdFLActivity.class);

                startActivity(intent2);
                break;
            case R.id.cb_select_all:
                // Flips the selectAll field rather than reading the checkbox, then forces the
                // checkbox to match. The field, not the box, decides what setAllOpen receives.
                selectAll = !selectAll;
                selectAllCheckBox.setChecked(selectAll);
                BleDeviceManager.getInstance().setAllOpen(selectAll);
                break;
            case R.id.tv_dm:

                // The groups go to DmActivity as a Serializable stored under key list inside a
                // Bundle extra named data. onActivityResult reads the reply with these two keys
                // swapped.
                List<DmFLGroup> mData = deviceAdapter.groups;

                Bundle bundle = new Bundle();
                bundle.putSerializable("list", (Serializable) mData);
                Intent intent = new Intent(ControleFLActivity.this, DmActivity.class);
                intent.putExtra("data", bundle);

                // Request code 100; onActivityResult does not check the code.
                startActivityForResult(intent, 100);
                break;
            case R.id.home_page:
                startActivity(new Intent(ControleFLActivity.this, AboutFLActivity.class));
                break;
        }
    }

    /**
     * Marks as connected each device whose MAC occurs anywhere in deviceName, so a name containing
     * several addresses marks several devices. It then refreshes the fragment's CCT adapter and
     * copies its showName into selectAll. A null or empty name skips all of this and only redraws
     * the list.
     */
    public final void updateConnectedDevices(String deviceName) {
        DeviceListAdapter adapter = deviceAdapter;
        if (!TextUtils.isEmpty(deviceName)) {
            // 标记 MAC 出现在 deviceName 中的设备为已连接
            for (DmFLGroup group : adapter.groups) {
                for (MyDeviceFL device : group.myDevices) {
                    if (device.MAC != null && deviceName.contains(device.MAC)) {
                        device.isSucceed = true;
                        device.isFail = false;
                        device.isConnecting = false;
                        device.isDisConnect = false;
                        device.isAuto = true;
                        device.isChecked = true;
                        device.mTimestampNanos = System.currentTimeMillis();
                    }
                }
            }

            // selectAll follows the fragment adapter's showName after its selection state is
            // refreshed, so the next select-all tap toggles from that value.
            if (this.fragments.get(0) != null) {
                ((LightControlFragment) this.fragments.get(0)).cctModeAdapter
                        .refreshSelectState();
                selectAll = ((LightControlFragment) this.fragments.get(0)).cctModeAdapter.showName;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts true, so the first select-all tap sends setAllOpen(false).
     */
    public boolean selectAll = true;


    /**
     * Pager pages; onCreate adds the single LightControlFragment at index 0.
     */
    public final ArrayList<Fragment> fragments = new ArrayList<>();


    /**
     * Adds the status bar height to the view's top margin once. Tag key -123 marks a view that has
     * already been shifted, so a second call on the same view does not stack the margin. Example:
     * a 10 px top margin with a 63 px status bar becomes 73 px.
     */
    @Override
    public void setTitle(View viewGroup) {
        Object tag = viewGroup.getTag(-123);
        if (tag == null || !(Boolean) tag) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewGroup.getLayoutParams();
            // Move the view below the status bar
            params.setMargins(params.leftMargin, params.topMargin + getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android")),
                    params.rightMargin, params.bottomMargin);

            viewGroup.setTag(-123, true);
        }
    }

    /**
     * Replays groups cached by onPause only when both the cache and the adapter hold groups. It
     * then points FactoryDialog at the same list, re-initialises ConnectionManager and empties the
     * cache. If the adapter has no groups, the cache is left as it is. serviceListener is
     * reattached in every case where the service exists.
     */
    @Override
    public final void onResume() {
        if (MyApplication.instance.cachedGroups.size() > 0) {
            if (deviceAdapter.groups.size() > 0) {
                // Clearing and refilling keeps the adapter's own list object, so anything holding
                // that reference sees the cached groups.
                deviceAdapter.groups.clear();
                for (DmFLGroup dmFLGroup : MyApplication.instance.cachedGroups) {
                    deviceAdapter.groups.add(dmFLGroup);
                }
                if (factoryModeDialog != null)
                    factoryModeDialog.groups = deviceAdapter.groups;
                ConnectionManager.getInstance().init(MyApplication.instance);
                MyApplication.instance.cachedGroups.clear();
            }
        }
        BluetoothScanFLService service = app.scanService;
        if (service != null) {
            service.listener = serviceListener;

        }

        super.onResume();
    }

    /**
     * While the activity is hidden, the manager is marked running and a keep-alive is scheduled.
     * onRestart and onDestroy stop it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        bleDeviceManager.running = true;
        bleDeviceManager.scheduleKeepAlive();
    }

    /**
     * Tear-down order: drop the manager's UI reference, stop the scan service and its queued scan
     * runnable, then cancel the ConnectionManager scan and the direct LE scan. An exception in any
     * of these steps is caught, so the keep-alive stop and storage trim below still run.
     */
    @Override
    public final void onDestroy() {
        BleDeviceManager.getInstance().uiHost = null;
        try {
            BluetoothScanFLService service = app.scanService;
            if (service != null) {
                // 停止未来的扫描任务
                service.stopSelf();
                service.listener = null;
                // Removing scanRunnable from the service's handler keeps a queued scan from
                // running once this activity is gone.
                if (service.handler != null && service.scanRunnable != null) {
                    service.handler.removeCallbacks(service.scanRunnable);

                }

            }
            // 停止扫描操作
            ConnectionManager.getInstance().cancelScan();
            // Set only by a granted 1009 or 1015 request.
            if (leScanCallback != null) BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(leScanCallback);


        } catch (Exception e) {

        }
        BleDeviceManager.getInstance().stopKeepAlive();
        Hashtable hashtable = PreferenceFLUtil.getAllDevices();

        if (hashtable != null) {
            if (hashtable.get("QStar~") != null) {
                // More than 100 stored groups resets storage to the default single group; 100 or
                // fewer are kept. For example, 101 saved groups are replaced by one empty group.
                if (((List<DmFLGroup>) hashtable.get("QStar~")).size() > 100) {

                    hashtable.clear();
                    Hashtable<String, List<DmFLGroup>> ht = new Hashtable<>();
                    List<DmFLGroup> classList = new ArrayList<>();
                    DmFLGroup zhuanQu = new DmFLGroup();
                    zhuanQu.name = getString(R.string.product_nmae);

                    classList.add(zhuanQu);
                    ht.put("QStar~", classList);
                    PreferenceFLUtil.saveAllDevices(ht);

                }
            }
        }

        super.onDestroy();
    }

    /**
     * Caches the adapter's groups into MyApplication only when the first group has at least one
     * device, so onResume can restore them; the level meter is stopped first.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (soundLevelMeter != null) soundLevelMeter.stop();
        if (deviceAdapter.groups.size() > 0) {

            DmFLGroup dmFLGroup = deviceAdapter.groups.get(0);
            Log.e("mainDevice", " onPause: " + dmFLGroup.myDevices.size());
            if (dmFLGroup.myDevices.size() > 0)
                MyApplication.instance.cachedGroups.addAll(deviceAdapter.groups);
        }
    }

    /**
     * Every result is first forwarded to each fragment, then handled by request code. 1020 starts
     * the level meter, 1011 and 1009 retry or record a refusal, 1009 and 1015 start a direct LE
     * scan, and 1018 and 10191 continue the location flow. Only grantResults[0] is read, so for
     * multi-permission requests the first permission decides; for bluetoothPermissions that is
     * BLUETOOTH_SCAN.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 先分发给各个 Fragment
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // 1020 comes from the music choice, which made soundLevelMeter before asking.
        if (requestCode == 1020) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundLevelMeter.start();
            }
            return;
        }
        if (requestCode == 1011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false;
                // After a grant, re-running the flow lets it move on to the next check or start
                // the delayed scan.
                requestBlePermissions();
            } else {
                permissionDenied = true;
                showConfirmDialog(getString(R.string.permission_refused), getString(R.string.go2Setting), getString(R.string.textClose), new SettingsOpenListener());
            }
            return;
        }
        if (requestCode == 1009) {
            // An empty result array falls to the else branch here.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                // A refusal also stores forbid_pos, so later requestBlePermissions calls stop
                // prompting.
                PreferenceFLUtil.putPreference(true, "forbid_pos");
                showConfirmDialog(getString(R.string.reg_need_bg_pos), getString(R.string.go2Setting), getString(R.string.textClose), new SettingsOpenListener());
            } else {
                permissionDenied = false;
                // Starts an LE scan directly through the system scanner, alongside the service
                // scan. Each result is wrapped in a BleDevice with its raw scan record and handed
                // to ScanResultCallback as if the service had found it. The callback is kept in
                // leScanCallback so onDestroy can stop it.
                ScanCallback scanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice device = result.getDevice();
                        BleDevice bleDevice = new BleDevice(device);
                        bleDevice.setScanRecord(result.getScanRecord().getBytes());
                        new ScanResultCallback(MyApplication.instance.scanService).onDeviceFound(bleDevice);
                    }
                };
                leScanCallback = scanCallback;
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
                // Runs the flow again. Unless forbid_pos is set, on Android 12+ with both
                // Bluetooth grants held it reaches startDelayedScan.
                requestBlePermissions();
            }
            return;
        }
        if (requestCode == 1015) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Android 15 get bluetooth permission success!", Toast.LENGTH_LONG).show();
                // Starts the same direct scan as 1009 but does not re-run the permission flow
                // afterwards.
                ScanCallback scanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice device = result.getDevice();
                        BleDevice bleDevice = new BleDevice(device);
                        bleDevice.setScanRecord(result.getScanRecord().getBytes());
                        new ScanResultCallback(MyApplication.instance.scanService).onDeviceFound(bleDevice);
                    }
                };
                leScanCallback = scanCallback;
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
            } else {
                Toast.makeText(this, "Android 15 get bluetooth permission Fail!", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode == 1018) {
            // Background location decides the next step. If it is held, the delayed scan starts;
            // otherwise checkLocationPermission runs again, where rationaleCount keeps it from
            // requesting 1018 a second time.
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startDelayedScan();
                return;
            }
            checkLocationPermission();
        }
        // Follows the background-location request made from checkLocationPermission's dialogs; the
        // scan is started whatever the result.
        if (requestCode == 10191) {
            startDelayedScan();
        }
    }

    /**
     * Opens this app's system details page using the settings action string and a package: URI. A
     * failure to start it is caught and ignored.
     */
    public final void openAppSettings() {
        try {

            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(localIntent);
        } catch (Exception e) {

        }

    }


    /**
     * Accepts any result whose intent carries the list bundle, whatever its request or result
     * code, and replaces the adapter's groups with it.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getBundleExtra("list");

            if (bundle != null) {
                List<DmFLGroup> list = (List<DmFLGroup>) bundle.getSerializable("data");
                if (list != null) {
                    // The returned list replaces the copy onPause cached, so onResume keeps it.
                    MyApplication.instance.cachedGroups.clear();
                    deviceAdapter.updateGroups(list);
                    for (int i = 0; i < list.size(); i++) {
                        // Every returned group is expanded, as onCreate does.
                        deviceList.expandGroup(i);
                    }
                }
            }
        }

    }

    /**
     * Launching with request code 300 also re-runs the permission flow right after the launch call
     * returns, without waiting for a result. Other codes, such as 100 from the DmActivity button,
     * only launch.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (requestCode == 300) {
            requestBlePermissions();
        }
    }


    /**
     * Declares no members of its own. An instance is attached to the scan service before each scan
     * start and on every resume, and onDestroy detaches it.
     */
    public class ServiceListener implements BluetoothScanFLService.ServiceListener {
    }

    public class RssiHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Reads two doubles from the bundle: -db as the signed level named rssi, and db as
            // loudness; a missing key reads as 0.0. Example: db 60 gives zoom (60 - 50) * 0.5 = 5,
            // kept within 0..23, and newMode = ceil(5 / 3) = 2; db under 40 gives zoom 0. Only db
            // above 25 changes the color.
            Bundle messageBundle = msg.getData();
            if (messageBundle != null) {
                double rssi = messageBundle.getDouble("-db");
                double db = messageBundle.getDouble("db");
                double zoom = 0;
                if (db >= 40) {
                    zoom = db - 50;
                }
                zoom = zoom * 0.5;
                if (zoom > 23)
                    zoom = 23;
                // 模式检测和切换
                if (zoom <= 0) {
                    zoom = 0;
                }

                int newMode = (int) Math.ceil(zoom / 3);


                if (db > 25) {
                    // All color fields are read and written under the manager's lock, so another
                    // thread locking the manager sees whole updates.
                    BleDeviceManager manager = BleDeviceManager.getInstance();
                    synchronized (manager) {
                        manager.red = 0;
                        manager.green = 0;
                        manager.blue = 0;
                        Math.abs(rssi);
                        // Base color is the last sent channel divided by 5, times the level, plus
                        // the manager's base value. Example: lastRed 100, rssi 2 and baseRed 10
                        // give 100 / 5 * 2 + 10 = 50.
                        manager.red = (int) (manager.lastRed / 5 * rssi + manager.baseRed);
                        manager.green = (int) (manager.lastGreen / 5 * rssi + manager.baseGreen);
                        manager.blue = (int) (manager.lastBlue / 5 * rssi + manager.baseBlue);
                        // 声音较大时对电平做平滑
                        if (db > 30) {
                            // Above 30 dB, the level is averaged with the stored running level and
                            // stored back; for example, stored 1.0 and new 3.0 give 2.0. The bands
                            // below use this averaged value, while the base color above used the
                            // raw one.
                            rssi = (manager.averageLevel + rssi) / 2.0;
                            manager.averageLevel = rssi;
                            Math.abs(rssi);
                        }
                        // 按电平放大或减弱亮度
                        if (rssi >= 0) {
                            // Positive bands scale the color up: above 1.5 to 2.0 by 1.1, 2.0 to
                            // 3.0 by 1.2, 3.0 to 5.0 by 1.4, and 5.0 or more by 1.5. Levels from 0
                            // up to 1.5 keep the color. Example: red 50 at level 2.5 becomes 60.
                            if (rssi > 1.5 && rssi <= 2.0) {
                                manager.red = (int) (manager.red * 1.1);
                                manager.green = (int) (manager.green * 1.1);
                                manager.blue = (int) (manager.blue * 1.1);
                            } else if (rssi > 2.0 && rssi < 3.0) {
                                manager.red = (int) (manager.red * 1.2);
                                manager.green = (int) (manager.green * 1.2);
                                manager.blue = (int) (manager.blue * 1.2);
                            } else if (rssi > 3.0 && rssi < 5.0) {
                                manager.red = (int) (manager.red * 1.4);
                                manager.green = (int) (manager.green * 1.4);
                                manager.blue = (int) (manager.blue * 1.4);
                            } else if (rssi >= 5.0) {
                                manager.red = (int) (manager.red * 1.5);
                                manager.green = (int) (manager.green * 1.5);
                                manager.blue = (int) (manager.blue * 1.5);
                            }
                        } else if (rssi < -1.0 && rssi > -1.5) {
                            // Negative bands dim the color, from 0.7 for levels between -1.0 and
                            // -1.5 down to 0.3 for -4.0 to -5.0. A level of -5.0 or lower switches
                            // the color off, and -1.0 up to 0 leaves it unchanged.
                            manager.red = (int) (manager.red * 0.7);
                            manager.green = (int) (manager.green * 0.7);
                            manager.blue = (int) (manager.blue * 0.7);
                        } else if (rssi <= -1.5 && rssi > -2.0) {
                            manager.red = (int) (manager.red * 0.6);
                            manager.green = (int) (manager.green * 0.6);
                            manager.blue = (int) (manager.blue * 0.6);
                        } else if (rssi <= -2.0 && rssi > -3.0) {
                            manager.red = (int) (manager.red * 0.5);
                            manager.green = (int) (manager.green * 0.5);
                            manager.blue = (int) (manager.blue * 0.5);
                        } else if (rssi <= -3.0 && rssi > -4.0) {
                            manager.red = (int) (manager.red * 0.4);
                            manager.green = (int) (manager.green * 0.4);
                            manager.blue = (int) (manager.blue * 0.4);
                        } else if (rssi <= -4.0 && rssi > -5.0) {
                            manager.red = (int) (manager.red * 0.3);
                            manager.green = (int) (manager.green * 0.3);
                            manager.blue = (int) (manager.blue * 0.3);
                        } else if (rssi <= -5.0) {
                            manager.red = 0;
                            manager.green = 0;
                            manager.blue = 0;
                        }
                        // 限制在 0..255
                        int red = manager.red;
                        // Each channel is clamped to 0..255, so 300 becomes 255 and -12 becomes 0.
                        // The result is then saved as lastRed, lastGreen and lastBlue, so the next
                        // message's base color scales from what was just sent.
                        if (red > 255) {
                            red = 255;
                        }
                        if (red < 0) {
                            red = 0;
                        }
                        manager.red = red;
                        int green = manager.green;
                        if (green > 255) {
                            green = 255;
                        }
                        if (green < 0) {
                            green = 0;
                        }
                        manager.green = green;
                        int blue = manager.blue;
                        if (blue > 255) {
                            blue = 255;
                        }
                        if (blue < 0) {
                            blue = 0;
                        }
                        manager.blue = blue;
                        manager.lastRed = red;
                        manager.lastGreen = green;
                        manager.lastBlue = blue;
                        manager.refreshColor();
                        // Sends the clamped color as opaque ARGB, together with the level and the
                        // constant 100.
                        BleDeviceManager.sendColor(Color.argb(255, manager.red, manager.green, manager.blue), rssi, 100);
                    }
                }

            }

            return false;
        }
    }


    /**
     * Empty defaults for both PermissionDialog buttons. The three ScanPermissionRationale classes
     * extend it from outside the activity and override both, calling these first.
     */
    public abstract class PermissionRationaleCallback implements PermissionDialog.Callback {
        @Override
        public void onPositive() {

        }

        @Override
        public void onNegative() {

        }
    }

    /**
     * Confirming opens the app settings page and clears permissionDenied, so the next onRestart
     * does not re-run the permission flow.
     */
    public class SettingsOpenListener implements SettingsDialog.Listener {
        @Override
        public void onConfirm() {
            openAppSettings();
            permissionDenied = false;
        }
    }
}
