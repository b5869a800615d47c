/*
 * Callback for the location prompt shown below Android 12 when the vendor OS probe matches. Allow
 * requests the location permissions under 1009, and deny stores forbid_pos so
 * requestBlePermissions stops prompting.
 */
package com.fl.light.ui.activity;

import com.fl.light.utils.PreferenceFLUtil;

import permission.PermissionHelper;

class ScanPermissionRationaleSecond extends ControleFLActivity.PermissionRationaleCallback {
        final ControleFLActivity activity;
        final String[] permissions;

        ScanPermissionRationaleSecond(ControleFLActivity activity, String[] permissions) {
            // Qualified super call, because the inner-class base needs an enclosing activity.
            activity.super();
            this.activity = activity;
            this.permissions = permissions;
        }

        @Override
        public void onPositive() {
            super.onPositive();
            PermissionHelper.requestPermissions(
                    activity,
                    permissions,
                    1009
            );
        }

        @Override
        public void onNegative() {
            super.onNegative();
            PreferenceFLUtil.putPreference(true, "forbid_pos");
        }
    }
