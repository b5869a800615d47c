package listener;

import android.widget.SeekBar;

import app.light.ui.LightControlFragment;

/**
 * Classic temperature bar. The setting is sent with the current effect when the user lets go.
 */
public class TemperatureSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final LightControlFragment fragment;

    public TemperatureSeekListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        fragment.temperaturePercentText.setText(progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The current effect is the selected flash/music option, -3 when none is selected.
        fragment.applyLightSettings(fragment.cctModeAdapter.getSelectedNum());
    }
}
