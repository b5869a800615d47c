package com.fl.light;

import android.app.Application;
import android.os.Handler;

import com.fl.light.base.BaseActivity;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.service.AiController;
import com.fl.light.service.BluetoothScanFLService;

import java.util.ArrayList;
import java.util.List;

import ble.ConnectionManager;

/**
 * Holds the state the screens and the BLE classes share: the bound scan service, the handler of the
 * password screen, the resumed activity and the groups cached across onPause/onResume.
 */
public class MyApplication extends Application {
    public static MyApplication instance;
    public static int screenWidth;
    public BluetoothScanFLService scanService;
    public Handler handler;
    public BaseActivity currentActivity;
    public final List<DmFLGroup> cachedGroups = new ArrayList<>();
    public AiController aiController;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        aiController = new AiController(this);
        ConnectionManager.getInstance().init(this);
    }
}
