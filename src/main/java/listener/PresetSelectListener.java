package listener;

import app.device.list2.ChooseAdapter;
import app.light.ui.LightControlFragment;

/**
 * Mode list (modeAdapter2): sends the chosen mode's num as the effect.
 */
public class PresetSelectListener implements ChooseAdapter.OnChooseSelectedListener {
    public final LightControlFragment fragment;

    public PresetSelectListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onSelected() {
        fragment.applyLightSettings(fragment.modeAdapter2.getSelectedNum());
    }
}
