/*
 * Camera request settings: DeviceCamera reads camId as a facing selector and needs a preview size
 * the device supports exactly.
 */
package com.dravelin.ivs.camera;

public class CameraConfig {

    public static final String CAMERA_FACING_BACK = "0";
    public static final String CAMERA_FACING_FRONT = "1";

    public String camId;
    public int previewWidth;
    public int previewHeight;

}
