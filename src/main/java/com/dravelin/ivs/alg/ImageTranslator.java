/*
 * Thin wrappers over the native library for YUV-to-ARGB conversion, YUV420SP flips and rotations
 * by a right angle, and rotation followed by RGB conversion.
 */
package com.dravelin.ivs.alg;

import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;

public class ImageTranslator {
    public static void yuv2argb(byte[] yuv, int width, int height, int[] argb) {
        THIDLiveDetectLibrary.INSTANCE.yuv2argb(yuv, argb, width, height);
    }

    public static void yuvRotation(byte[] ydata, int w, int h, int rotation, boolean vertical) {
        // Only 90, 180 and 270 change the data; 180 is a flip, and any other value, such as 0,
        // leaves the buffer unchanged.
        if (rotation == 180) {
            THIDLiveDetectLibrary.INSTANCE.yuv420spFlip(ydata, w, h);
        } else {
            if (rotation == 90 || rotation == 270) {
                THIDLiveDetectLibrary.INSTANCE.yuv420spRotate(ydata, w, h, rotation, vertical ? 1 : 0);
            }
        }
    }

    public static void yuv2rgb(byte[] rdata, byte[] rgbData, int w, int h, int r, boolean vertical) {
        if (r == 180) {
            THIDLiveDetectLibrary.INSTANCE.yuv420spFlip(rdata, w, h);
            THIDLiveDetectLibrary.INSTANCE.yuv420sp2rgb(rdata, rgbData, w, h);
        } else if (r == 90 || r == 270) {
            // After a 90 or 270 rotation the frame's sides are swapped, e.g. 640x480 becomes
            // 480x640. Conversion therefore gets h and w in that order and reads rdata, relying on
            // the rotation having been done in place.
            THIDLiveDetectLibrary.INSTANCE.yuv420spRotate(rdata, w, h, r, vertical ? 1 : 0);
            THIDLiveDetectLibrary.INSTANCE.yuv420sp2rgb(rdata, rgbData, h, w);
        } else {
            THIDLiveDetectLibrary.INSTANCE.yuv420sp2rgb(rdata, rgbData, w, h);
        }
    }
}
