/*
 * Shows saved device groups in a list and hands edited groups back to the screen that opened it.
 * onCreate reads a list from the launching intent's "data" bundle, loads all saved devices, and
 * builds a DeviceGroupAdapter over both. finish() then returns the adapter's groups with result
 * code 100, but only when the adapter reports itself dirty.
 */
package com.fl.light.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.list2.DeviceGroupAdapter;

import com.fl.light.R;
import com.fl.light.base.BaseActivity;
import com.fl.light.utils.PreferenceFLUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

import ui.listener.AddGroupListener;
import ui.listener.DmFinishListener;

public class DmActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public DeviceGroupAdapter adapter;
    public List items;

    public ImageView actionView;

    public Hashtable savedValues;
    public String dataPrefix;

    @Override
    public final void finish() {

        // adapter is still null when onCreate returned early, because there were no saved devices
        // or no list. In that case no result is set and the caller gets the default result.
        if (adapter != null && adapter.groups != null) {

            if (adapter.dirty) {
                Intent data = new Intent();
                Bundle b = new Bundle();
                // The cast throws ClassCastException if the groups list is not Serializable, so
                // the adapter must keep a serializable list type.
                b.putSerializable("data", (Serializable) adapter.groups);
                data.putExtra("list", b);
                // The result must be set before super.finish() for the caller to receive it.
                setResult(100, data);
            }
        }

        super.finish();

    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_light_device);

        // The prefix is handed unchanged to the adapter below.
        dataPrefix = "QStar~";
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getBundleExtra("data");
            if (b != null) {
                items = (List) b.getSerializable("list");
            }

        }

        initTitle(1, "", findViewById(R.id.head_layout));

        actionView = findViewById(R.id.img_right);
        backView.setColorFilter(getResources().getColor(R.color.colorWhite));

        savedValues = PreferenceFLUtil.getAllDevices();

        // The close button is wired before the early returns, so it works even when the list
        // cannot be built.
        findViewById(R.id.img_close).setOnClickListener(new DmFinishListener(this));


        // With no saved devices, the list gets no adapter and the add button gets no listener.
        if (savedValues == null) {
            return;
        }


        recyclerView = findViewById(R.id.device_group_list);

        // The same happens when the launching intent carried no list.
        if (items == null) return;

        adapter = new DeviceGroupAdapter(items, dataPrefix, savedValues);

        recyclerView.setAdapter(adapter);

        // The add button is wired only after the adapter exists.
        actionView.setOnClickListener(new AddGroupListener(this));

    }
}
