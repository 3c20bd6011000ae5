/*
 * Holds RootDetector, which reports whether an su binary exists at any path in a fixed list.
 */
package com.dravelin.ivs.alg;

import java.io.File;

public class FaceLive {

    /**
     * 设备安全检查：系统常见路径下没有 su 即视为未 root
     */
    public static class RootDetector {
        /**
         * Only these exact paths are checked, so an su file anywhere else is not seen.
         */
        private static final String[] SU_PATHS = {
                "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su",
                "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su"
        };

        public static boolean isDeviceClean() {
            for (String path : SU_PATHS) {
                // Returns false at the first path that exists, so later paths are not checked.
                if (new File(path).exists()) {
                    return false;
                }
            }
            return true;
        }
    }
}
