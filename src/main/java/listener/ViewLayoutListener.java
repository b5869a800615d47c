package listener;

import android.content.Context;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.light.ui.LightControlFragment;

/**
 * Once the page is laid out, puts each adapter built in onCreateView into the list of the same
 * name, then stops listening.
 */
public class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LightControlFragment fragment;

    public ViewLayoutListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onGlobalLayout() {
        Context context = fragment.colorRecycler.getContext();
        fragment.modeRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.modeRecycler.setAdapter(fragment.modeAdapter);
        fragment.brightnessRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.brightnessRecycler.setAdapter(fragment.brightnessAdapter);
        fragment.lightRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.lightRecycler.setAdapter(fragment.presetAdapter);
        fragment.warmRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.warmRecycler.setAdapter(fragment.warmthAdapter);
        fragment.coolRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.coolRecycler.setAdapter(fragment.coolAdapter);
        fragment.cctRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.cctRecycler.setAdapter(fragment.cctModeAdapter);
        // The cct mode values go to the temperature list and the percent entries to the colour list.
        fragment.temperatureRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.temperatureRecycler.setAdapter(fragment.modeAdapter2);
        fragment.colorRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fragment.colorRecycler.setAdapter(fragment.brightnessAdapter2);
        fragment.colorRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
