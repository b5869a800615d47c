package listener;

import app.light.ui.LightControlFragment;

import com.fl.light.ui.views.ArcSeekBar;

/**
 * Arc temperature bar. The setting is sent with the current effect when the user lets go.
 */
public class ArcTemperatureListener implements ArcSeekBar.OnChangeListener {
    public final LightControlFragment fragment;

    public ArcTemperatureListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onProgressChanged(ArcSeekBar bar, int progress, boolean fromUser) {
        fragment.temperaturePercentText.setText(progress + "%");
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
