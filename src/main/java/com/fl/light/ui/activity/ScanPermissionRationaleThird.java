/*
 * Callback for the location prompt shown below Android 12 when the vendor OS probe does not match,
 * where the allow label is empty. Allow requests under 1009, and deny stores forbid_pos, which
 * ends further prompting.
 */
package com.fl.light.ui.activity;

import com.fl.light.utils.PreferenceFLUtil;

import permission.PermissionHelper;

class ScanPermissionRationaleThird extends ControleFLActivity.PermissionRationaleCallback {
        final ControleFLActivity activity;
        final String[] permissions;

        ScanPermissionRationaleThird(ControleFLActivity activity, String[] permissions) {
            // The activity instance supplies the enclosing object that the inner-class base
            // requires.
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
