package listener;

import android.widget.SeekBar;

import app.light.ui.LightControlFragment;

import com.fl.light.R;

/**
 * Classic brightness bar: the cool label is the complement of brightness. The setting is sent
 * with the current effect when the user lets go.
 */
public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final LightControlFragment fragment;

    public BrightnessSeekListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        fragment.brightnessText.setText(fragment.getString(R.string.brightness) + " : " + progress + "%");
        fragment.coolPercentText.setText(fragment.getString(R.string.cool) + " : " + (100 - progress) + "%");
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
