/*
 * PermissionDialog callback for the Android 12+ Bluetooth prompt. Allow requests the given
 * permissions under 1009, which the activity's onRequestPermissionsResult handles; deny stores
 * forbid_pos, which stops later prompts.
 */
package com.fl.light.ui.activity;

import com.fl.light.utils.PreferenceFLUtil;

import permission.PermissionHelper;

class ScanPermissionRationaleFirst extends ControleFLActivity.PermissionRationaleCallback {
        final ControleFLActivity activity;
        final String[] permissions;

        ScanPermissionRationaleFirst(ControleFLActivity activity, String[] permissions) {
            // The base is an inner class of the activity, so it needs the activity as its
            // enclosing instance.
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
