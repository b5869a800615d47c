package listener;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.device.list2.DeviceOptionAdapter;
import app.light.ui.LightControlFragment;

import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.utils.SoundLevelMeter;

import permission.PermissionHelper;

/**
 * Effect options (cctModeAdapter): position 0 is flash, 1 is music.
 */
public class ModeSelectListener implements DeviceOptionAdapter.OnDeviceOptionListener {
    public final LightControlFragment fragment;

    public ModeSelectListener(LightControlFragment lightControlFragment) {
        fragment = lightControlFragment;
    }

    // Flash: stops music mode and sends the flash effect.
    @Override
    public void onPrimaryOption(int index) {
        ControleFLActivity activity = (ControleFLActivity) fragment.getActivity();
        if (activity.soundLevelMeter != null) activity.soundLevelMeter.stop();
        fragment.applyLightSettings(fragment.cctModeAdapter.items.get(index).num);
    }

    // Music: measures the microphone; without RECORD_AUDIO it asks first, and the activity starts
    // the meter when request 1020 is granted.
    @Override
    public void onSecondaryOption(int index) {
        ControleFLActivity activity = (ControleFLActivity) fragment.getActivity();
        if (activity.soundLevelMeter == null) {
            activity.soundLevelMeter = new SoundLevelMeter(activity.rssiHandler);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            activity.soundLevelMeter.start();
        } else {
            PermissionHelper.requestPermissions(activity, activity.recordAudioPermissions, 1020);
        }
    }
}
