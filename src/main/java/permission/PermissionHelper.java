package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks Android for permissions; the answer comes back in the activity's onRequestPermissionsResult.
 */
public abstract class PermissionHelper {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
