package listener;

import app.device.list2.ChooseAdapter;
import app.light.ui.LightControlFragment;

/**
 * Percent list (brightnessAdapter2): sends the chosen entry's num as the effect.
 */
public class ColorSelectListener implements ChooseAdapter.OnChooseSelectedListener {
    public final LightControlFragment fragment;

    public ColorSelectListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onSelected() {
        fragment.applyLightSettings(fragment.brightnessAdapter2.getSelectedNum());
    }
}
