package listener;

import app.light.ui.LightControlFragment;

import com.fl.light.R;
import com.fl.light.ui.views.ArcSeekBar;

/**
 * Arc brightness bar: the cool label is the complement of brightness. The setting is sent with
 * the current effect when the user lets go.
 */
public class ArcBrightnessListener implements ArcSeekBar.OnChangeListener {
    public final LightControlFragment fragment;

    public ArcBrightnessListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onProgressChanged(ArcSeekBar bar, int progress, boolean fromUser) {
        fragment.brightnessText.setText(fragment.getString(R.string.brightness) + " : " + progress + "%");
        fragment.coolPercentText.setText(fragment.getString(R.string.cool) + " : " + (100 - progress) + "%");
    }

    @Override
    public void onStartTrackingTouch(ArcSeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(ArcSeekBar bar) {
        // The current effect is the selected flash/music option, -3 when none is selected.
        fragment.applyLightSettings(fragment.cctModeAdapter.getSelectedNum());
    }
}
