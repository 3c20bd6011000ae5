/*
 * One shared instance reports whether a window has a display cutout and lets the window draw into
 * short-edge cutouts. Both work only from Android P on: on earlier versions hasNotch returns false
 * and applyNotchFlags changes nothing.
 */
package notch;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏、挖孔屏适配
 */
public class NotchManager {
    private static final NotchManager INSTANCE = new NotchManager();

    public static NotchManager getInstance() {
        return INSTANCE;
    }

    public boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // Root insets are null until the decor view is attached, so a call made too early reports
        // no notch.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    // 短边有刘海时，内容延伸到刘海区域
    public void applyNotchFlags(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The changed attributes must be written back before the window uses them.
            activity.getWindow().setAttributes(lp);
        }
    }
}
