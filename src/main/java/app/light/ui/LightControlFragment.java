/*
 * Builds the light control screen in one of two layouts, chosen by the stored "arcMode" preference
 * each time the view is created. onCreateView either inflates the classic layout with two SeekBars
 * or hands off to createArcView, which inflates the arc layout with two ArcSeekBars. Both paths
 * fill the same public view fields, build the same eight option lists from the parallel arrays
 * below, wrap them in adapters and attach listener objects that each receive this fragment.
 * applyLightSettings reads whichever pair of bars the current layout holds and sends the values
 * through BleDeviceManager, so it only works after a view has been created.
 */
package app.light.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.list2.ChooseAdapter;
import app.device.list2.DeviceOptionAdapter;

import base.BaseLightFragment;

import com.fl.light.R;
import com.fl.light.bean.ChooseFLBean;
import com.fl.light.ui.views.ArcSeekBar;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

import java.util.ArrayList;

import listener.ArcBrightnessListener;
import listener.ArcTemperatureListener;
import listener.BrightnessSeekListener;
import listener.ColorSelectListener;
import listener.ModeSelectListener;
import listener.PresetSelectListener;
import listener.TemperatureSeekListener;
import listener.ViewLayoutListener;
import listener.WarmthSelectListener;

/**
 * The fields are public and every listener is constructed with this fragment, so the listeners in
 * the listener package can read and change these views, adapters and the arcMode flag directly.
 */
public class LightControlFragment extends BaseLightFragment implements View.OnClickListener {

    /**
     * Found by id in both layouts, so these are set whichever layout is active.
     */
    public RecyclerView modeRecycler;
    public RecyclerView cctRecycler;
    public RecyclerView lightRecycler;
    public RecyclerView coolRecycler;
    public RecyclerView warmRecycler;
    public RecyclerView brightnessRecycler;
    public RecyclerView colorRecycler;

    /**
     * The two layouts give this view the same id, so the same field is assigned on either path.
     */
    public RecyclerView temperatureRecycler;

    // 普通滑块模式的 SeekBar
    public SeekBar brightnessSeekBar;
    public SeekBar temperatureSeekBar;

    // Arc 模式的 ArcSeekBar
    public ArcSeekBar arcBrightnessBar;
    public ArcSeekBar arcTemperatureBar;

    public TextView titleText;
    public TextView subtitleText;

    public TextView brightnessText;
    public TextView coolPercentText;
    public TextView temperaturePercentText;

    // UI 开关状态（false = 经典 SeekBar，true = Arc 模式）
    public boolean arcMode = false;

    /**
     * Each list ends in a distinct negative number (-1, -2, -3) while the first three entries
     * match; the value is copied into both the bean's name text and its num.
     */
    public final int values[] = {100, 75, 50, -1};
    public final int values2[] = {100, 75, 50, -2};
    public final int values3[] = {100, 75, 50, -3};

    /**
     * Parallel to the temperoption and coolOption string arrays and to warmcolors and lightcolors
     * by index, so those string arrays must hold at most four entries or the build loops index
     * past these arrays.
     */
    public final int warmValues[] = {0, 67, 100, 82};
    public final int coolValues[] = {20, 33, 0, 50};
    /**
     * Feeds the type 7 list, where each value also becomes its label with a percent sign, e.g. 75
     * becomes "75%".
     */
    public final int percentValues[] = {100, 75, 50, 25};

    /**
     * Paired by index with effectnames, so effects and effectcolors must stay the same length as
     * effectnames.
     */
    public final int effects[] = {10, -5};
    public final int effectcolors[] = {10, -5};
    /**
     * Mipmap resource ids rather than resolved colors; the warm and cool loops store them in the
     * bean's color field.
     */
    public final int warmcolors[] = {R.mipmap.warmlight1, R.mipmap.warmlight2, R.mipmap.warmlight3, R.mipmap.warmlight4};
    public final int lightcolors[] = {R.mipmap.coollight1, R.mipmap.coollight2, R.mipmap.coollight3, R.mipmap.coollight4};
    public final int effectnames[] = {R.string.flash, R.string.music};
    /**
     * Paired by index with cctmodes, so index 2 (schedule) gets num 0 and index 3 gets -6.
     */
    public final int modenames[] = {R.string.preset, R.string.custom1, R.string.schedule, R.string.cool};
    public final int cctmodes[] = {100, 50, 0, -6};
    public ArrayList<ChooseFLBean> mData = new ArrayList<>();
    /**
     * Replaced with new instances every time a view is built, so references taken before a rebuild
     * point at the old adapters.
     */
    public ChooseAdapter modeAdapter;
    public ChooseAdapter brightnessAdapter;
    public ChooseAdapter presetAdapter;
    public DeviceOptionAdapter warmthAdapter;
    public DeviceOptionAdapter coolAdapter;
    public DeviceOptionAdapter cctModeAdapter;
    public ChooseAdapter modeAdapter2;
    public ChooseAdapter brightnessAdapter2;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference is read again on each view creation, so changing it only takes effect the
        // next time the fragment builds its view.
        arcMode = PreferenceFLUtil.getBooleanPref("arcMode", false);
        if (arcMode) {
            return createArcView(inflater);
        }

        // No parent is passed, so the inflated root is returned unattached and is handed back to
        // the fragment as its view.
        View view = inflater.inflate(R.layout.fragment_lightcontrol, null);

        modeRecycler = view.findViewById(R.id.modeRecycler);
        cctRecycler = view.findViewById(R.id.cctRecycler);
        lightRecycler = view.findViewById(R.id.lightRecycler);
        coolRecycler = view.findViewById(R.id.coolRecycler);
        warmRecycler = view.findViewById(R.id.warmRecycler);
        brightnessRecycler = view.findViewById(R.id.brightnessRecycler);
        colorRecycler = view.findViewById(R.id.colorRecycler);
        brightnessSeekBar = view.findViewById(R.id.brightnessSeekBar);
        temperatureRecycler = view.findViewById(R.id.temperatureRecycler);
        temperatureSeekBar = view.findViewById(R.id.temperatureSeekBar);
        titleText = view.findViewById(R.id.titleText);
        subtitleText = view.findViewById(R.id.subtitleText);
        brightnessText = view.findViewById(R.id.brightnessText);
        coolPercentText = view.findViewById(R.id.coolPercentText);
        temperaturePercentText = view.findViewById(R.id.temperaturePercentText);


        // The starting texts come from the progress values set in the layout; the cool figure is
        // the complement of brightness, so a progress of 80 shows 80% brightness and 20% cool.
        brightnessText.setText(getString(R.string.brightness) + " : " + brightnessSeekBar.getProgress() + "%");
        coolPercentText.setText(getString(R.string.cool) + " : " + (100 - brightnessSeekBar.getProgress()) + "%");
        temperaturePercentText.setText(temperatureSeekBar.getProgress() + "%");

        // These lists are rebuilt on every call, each tagged with its own type from 0 to 7.
        ArrayList<ChooseFLBean> modeItems = new ArrayList<>();
        ArrayList<ChooseFLBean> brightnessItems = new ArrayList<>();
        ArrayList<ChooseFLBean> presetItems = new ArrayList<>();
        ArrayList<ChooseFLBean> warmthItems = new ArrayList<>();
        ArrayList<ChooseFLBean> coolItems = new ArrayList<>();
        ArrayList<ChooseFLBean> cctModeItems = new ArrayList<>();
        ArrayList<ChooseFLBean> percentItems = new ArrayList<>();
        ArrayList<ChooseFLBean> modeNameItems = new ArrayList<>();


        // Type 0 beans start from primarycolor and their label is the number as text, so the last
        // item reads "-1".
        for (int i = 0; i < values.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = "" + values[i];
            bean.num = values[i];
            bean.type = 0;
            modeItems.add(bean);
        }
        // Same pattern as the loop above but type 1 and warmoffcolor, ending in -2.
        for (int i = 0; i < values2.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.warmoffcolor));
            bean.name = "" + values2[i];
            bean.num = values2[i];
            bean.type = 1;
            brightnessItems.add(bean);
        }
        // Type 2 with cooloffcolor, ending in -3.
        for (int i = 0; i < values3.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.cooloffcolor));
            bean.name = "" + values3[i];
            bean.num = values3[i];
            bean.type = 2;
            presetItems.add(bean);
        }
        String[] warmarray;
        // The loop is bounded by the string array, not by warmValues, so label i is paired with
        // warmValues[i] and warmcolors[i].
        warmarray = getResources().getStringArray(R.array.temperoption);
        for (int i = 0; i < warmarray.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = warmarray[i];
            bean.num = warmValues[i];
            bean.color = warmcolors[i];
            bean.type = 3;
            warmthItems.add(bean);
        }
        String[] coolarray;
        // Same pairing as the warm list: label i takes coolValues[i] and lightcolors[i], type 4.
        coolarray = getResources().getStringArray(R.array.coolOption);
        for (int i = 0; i < coolarray.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = coolarray[i];
            bean.num = coolValues[i];
            bean.color = lightcolors[i];
            bean.type = 4;
            coolItems.add(bean);
        }
        // Type 5 beans take their label from the string resource in effectnames and store the raw
        // effectcolors entry in color.
        for (int i = 0; i < effects.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = getResources().getString(effectnames[i]);
            bean.num = effects[i];
            bean.color = effectcolors[i];
            bean.type = 5;
            cctModeItems.add(bean);
        }

        // Each bean is built with cooloffcolor and then has color set by position: index 0 uses
        // primarycolor, index 2 uses warmoffcolor and the rest keep cooloffcolor.
        for (int i = 0; i < modenames.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.cooloffcolor));
            bean.name = getResources().getString(modenames[i]);
            bean.num = cctmodes[i];
            if (i == 0) {
                bean.color = getResources().getColor(R.color.primarycolor);
            } else if (i == 2) {
                bean.color = getResources().getColor(R.color.warmoffcolor);
            } else {
                bean.color = getResources().getColor(R.color.cooloffcolor);
            }
            bean.type = 6;
            modeNameItems.add(bean);
        }

        // Type 7 labels append a percent sign, so 25 becomes "25%" with num 25.
        for (int i = 0; i < percentValues.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = "" + percentValues[i] + "%";
            bean.num = percentValues[i];
            bean.type = 7;
            percentItems.add(bean);
        }
        // Three lists go to DeviceOptionAdapter and five to ChooseAdapter; only modeAdapter2,
        // brightnessAdapter2, warmthAdapter and cctModeAdapter receive listeners below.
        modeAdapter = new ChooseAdapter(modeItems);
        brightnessAdapter = new ChooseAdapter(brightnessItems);
        presetAdapter = new ChooseAdapter(presetItems);
        warmthAdapter = new DeviceOptionAdapter(warmthItems);
        coolAdapter = new DeviceOptionAdapter(coolItems);
        cctModeAdapter = new DeviceOptionAdapter(cctModeItems);
        modeAdapter2 = new ChooseAdapter(modeNameItems);
        brightnessAdapter2 = new ChooseAdapter(percentItems);
        // A global layout listener is called on every layout pass of the view tree until it is
        // removed, and a new one is added each time a view is built.
        colorRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewLayoutListener(this));
        modeAdapter2.setOnChooseSelectedListener(new PresetSelectListener(this));
        brightnessAdapter2.setOnChooseSelectedListener(new ColorSelectListener(this));
        warmthAdapter.setSelectListener(new WarmthSelectListener(this));
        cctModeAdapter.setOptionListener(new ModeSelectListener(this));
        // In the classic layout the two SeekBars drive updates through these listeners; the arc
        // path attaches ArcBrightnessListener and ArcTemperatureListener instead.
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        temperatureSeekBar.setOnSeekBarChangeListener(new TemperatureSeekListener(this));

        return view;
    }


    @Override
    public final void onClick(View view) {

    }


    /**
     * Sends the inverse of the brightness bar plus the raw temperature bar, so a brightness of 70
     * and temperature of 40 send 30 and 40 along with useEffect.
     */
    public final void applyLightSettings(int useEffect) {

        // cctModeAdapter is created during view building, so this method must not run before
        // onCreateView.
        cctModeAdapter.setShowName(true);

        // Each layout only assigns its own pair of bars, so the arcMode flag picks the pair that
        // was actually found; in arc mode brightnessSeekBar and temperatureSeekBar are never
        // assigned.
        if (!arcMode) {
            BleDeviceManager.getInstance().sendEffect(100 - brightnessSeekBar.getProgress(),
                    temperatureSeekBar.getProgress(), useEffect);
        } else {
            BleDeviceManager.getInstance().sendEffect(100 - arcBrightnessBar.getProgress(),
                    arcTemperatureBar.getProgress(), useEffect);
        }
    }

    /**
     * Builds the arc layout on the same lines as onCreateView, except that the two bars are
     * ArcSeekBars that are configured and given fixed starting values here rather than taking them
     * from the layout.
     */
    public View createArcView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_lightcontrol_arc, null);

        modeRecycler = view.findViewById(R.id.modeRecycler);
        cctRecycler = view.findViewById(R.id.cctRecycler);
        lightRecycler = view.findViewById(R.id.lightRecycler);
        coolRecycler = view.findViewById(R.id.coolRecycler);
        warmRecycler = view.findViewById(R.id.warmRecycler);
        brightnessRecycler = view.findViewById(R.id.brightnessRecycler);
        colorRecycler = view.findViewById(R.id.colorRecycler);
        temperatureRecycler = view.findViewById(R.id.temperatureRecycler);
        arcBrightnessBar = view.findViewById(R.id.arcBrightnessBar);
        arcTemperatureBar = view.findViewById(R.id.arcTemperatureBar);

        // Ticks and percent text are turned on for both arc bars before any progress is set.
        arcBrightnessBar.setShowTick(true);
        arcTemperatureBar.setShowTick(true);
        arcBrightnessBar.setShowPercentText(true);
        arcTemperatureBar.setShowPercentText(true);

        // Each bar gets its own three colors, the last of them white.
        arcBrightnessBar.setProgressColor(0xFFFFBB00, 0xFFFFFFBB, Color.WHITE);
        arcTemperatureBar.setProgressColor(0xFF382828, 0xFFC8C8C8, Color.WHITE);

        // Fixed starting values, so the texts below read 50% brightness, 50% cool and 90%
        // temperature on every arc view creation.
        arcBrightnessBar.setProgress(50);
        arcTemperatureBar.setProgress(90);

        // These text views are looked up after the bars are set up, and must exist in the arc
        // layout or the setText calls below fail.
        titleText = view.findViewById(R.id.titleText);
        subtitleText = view.findViewById(R.id.subtitleText);
        brightnessText = view.findViewById(R.id.brightnessText);
        coolPercentText = view.findViewById(R.id.coolPercentText);
        temperaturePercentText = view.findViewById(R.id.temperaturePercentText);

        // The same complement rule as the classic path: cool shows 100 minus the arc brightness,
        // 50 giving 50.
        brightnessText.setText(getString(R.string.brightness) + " : " + arcBrightnessBar.getProgress() + "%");
        coolPercentText.setText(getString(R.string.cool) + " : " + (100 - arcBrightnessBar.getProgress()) + "%");
        temperaturePercentText.setText(arcTemperatureBar.getProgress() + "%");

        // The lists are rebuilt from the same arrays with the same types, so both layouts offer
        // identical options.
        ArrayList<ChooseFLBean> modeItems = new ArrayList<>();
        ArrayList<ChooseFLBean> brightnessItems = new ArrayList<>();
        ArrayList<ChooseFLBean> presetItems = new ArrayList<>();
        ArrayList<ChooseFLBean> warmthItems = new ArrayList<>();
        ArrayList<ChooseFLBean> coolItems = new ArrayList<>();
        ArrayList<ChooseFLBean> cctModeItems = new ArrayList<>();
        ArrayList<ChooseFLBean> percentItems = new ArrayList<>();
        ArrayList<ChooseFLBean> modeNameItems = new ArrayList<>();

        for (int i = 0; i < values.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = "" + values[i];
            bean.num = values[i];
            bean.type = 0;
            modeItems.add(bean);
        }
        for (int i = 0; i < values2.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.warmoffcolor));
            bean.name = "" + values2[i];
            bean.num = values2[i];
            bean.type = 1;
            brightnessItems.add(bean);
        }
        for (int i = 0; i < values3.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.cooloffcolor));
            bean.name = "" + values3[i];
            bean.num = values3[i];
            bean.type = 2;
            presetItems.add(bean);
        }
        String[] warmarray;
        warmarray = getResources().getStringArray(R.array.temperoption);
        // As in the classic path, the temperoption array decides how many warm entries are built
        // and must not exceed the four entries in warmValues and warmcolors.
        for (int i = 0; i < warmarray.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = warmarray[i];
            bean.num = warmValues[i];
            bean.color = warmcolors[i];
            bean.type = 3;
            warmthItems.add(bean);
        }
        String[] coolarray;
        coolarray = getResources().getStringArray(R.array.coolOption);
        for (int i = 0; i < coolarray.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = coolarray[i];
            bean.num = coolValues[i];
            bean.color = lightcolors[i];
            bean.type = 4;
            coolItems.add(bean);
        }
        for (int i = 0; i < effects.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = getResources().getString(effectnames[i]);
            bean.num = effects[i];
            bean.color = effectcolors[i];
            bean.type = 5;
            cctModeItems.add(bean);
        }

        // Colors are chosen by position exactly as in the classic path: index 0 primary, index 2
        // warm, others cool.
        for (int i = 0; i < modenames.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.cooloffcolor));

            bean.name = getResources().getString(modenames[i]);
            bean.num = cctmodes[i];

            if (i == 0) {
                bean.color = getResources().getColor(R.color.primarycolor);
            } else if (i == 2) {
                bean.color = getResources().getColor(R.color.warmoffcolor);
            } else {
                bean.color = getResources().getColor(R.color.cooloffcolor);
            }
            bean.type = 6;
            modeNameItems.add(bean);
        }

        for (int i = 0; i < percentValues.length; i++) {
            ChooseFLBean bean = new ChooseFLBean(getResources().getColor(R.color.primarycolor));
            bean.name = "" + percentValues[i] + "%";
            bean.num = percentValues[i];
            bean.type = 7;
            percentItems.add(bean);
        }
        // All eight adapters are replaced, the same as on the classic path.
        modeAdapter = new ChooseAdapter(modeItems);
        brightnessAdapter = new ChooseAdapter(brightnessItems);
        presetAdapter = new ChooseAdapter(presetItems);
        warmthAdapter = new DeviceOptionAdapter(warmthItems);
        coolAdapter = new DeviceOptionAdapter(coolItems);
        cctModeAdapter = new DeviceOptionAdapter(cctModeItems);
        modeAdapter2 = new ChooseAdapter(modeNameItems);
        brightnessAdapter2 = new ChooseAdapter(percentItems);
        // This registers another global layout listener on the arc layout's colorRecycler.
        colorRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewLayoutListener(this));
        modeAdapter2.setOnChooseSelectedListener(new PresetSelectListener(this));
        brightnessAdapter2.setOnChooseSelectedListener(new ColorSelectListener(this));
        warmthAdapter.setSelectListener(new WarmthSelectListener(this));
        cctModeAdapter.setOptionListener(new ModeSelectListener(this));

        // These take the place of the two SeekBar listeners from the classic path; the arc bars
        // report changes through setOnChangeListener.
        arcBrightnessBar.setOnChangeListener(new ArcBrightnessListener(this));
        arcTemperatureBar.setOnChangeListener(new ArcTemperatureListener(this));

        return view;
    }
}
