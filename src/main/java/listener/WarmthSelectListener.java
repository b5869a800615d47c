package listener;

import app.device.list2.DeviceOptionAdapter;
import app.light.ui.LightControlFragment;

/**
 * Warm tiles (warmthAdapter): sends the chosen tile's num as the effect.
 */
public class WarmthSelectListener implements DeviceOptionAdapter.OnDeviceSelectListener {
    public final LightControlFragment fragment;

    public WarmthSelectListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onItemSelected(int index) {
        fragment.applyLightSettings(fragment.warmthAdapter.items.get(index).num);
    }

    @Override
    public void onSelectionCleared() {
        // A cleared tile leaves the lights as they are.
    }
}
