package listener;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

    private static void show(RecyclerView list, RecyclerView.Adapter<?> adapter) {
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    @Override
    public void onGlobalLayout() {
        show(fragment.modeRecycler, fragment.modeAdapter);
        show(fragment.brightnessRecycler, fragment.brightnessAdapter);
        show(fragment.lightRecycler, fragment.presetAdapter);
        show(fragment.warmRecycler, fragment.warmthAdapter);
        show(fragment.coolRecycler, fragment.coolAdapter);
        show(fragment.cctRecycler, fragment.cctModeAdapter);
        // The cct mode values go to the temperature list and the percent entries to the colour list.
        show(fragment.temperatureRecycler, fragment.modeAdapter2);
        show(fragment.colorRecycler, fragment.brightnessAdapter2);
        fragment.colorRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
