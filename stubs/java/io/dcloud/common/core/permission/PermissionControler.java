package io.dcloud.common.core.permission;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's permission helper: it asks the Activity for the permissions,
 * and the answer comes back through the module's onRequestPermissionsResult.
 */
public class PermissionControler {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
