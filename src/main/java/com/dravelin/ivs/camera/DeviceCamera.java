/*
 * Drives a device camera through the legacy android.hardware.Camera API. The constructor turns the
 * facing in CameraConfig into a camera index and fixes the preview and frame rotations from the
 * current display rotation, so the Context must be an Activity. start() opens the camera with NV21
 * format and the exact preview size, then forwards frames to the PreviewCallback; stop() releases
 * the camera. The SurfaceView from createView hands its holder to setSurfaceHolder, which works
 * whether the surface appears before or after start().
 */
package com.dravelin.ivs.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dravelin.ivs.alg.ImageSigner;
import com.dravelin.ivs.alg.LiveException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceCamera extends AbstractCamera {

    private int cameraId;
    /**
     * Degrees passed to setDisplayOrientation; a value of 90 or 270 also swaps the view's width
     * and height in createView.
     */
    private int displayOrientation;
    private SurfaceHolder holder;
    private Camera cam;
    /**
     * Set once the preview starts; start() returns early while it is set, and a destroyed surface
     * clears it.
     */
    private boolean isRunning;

    private PreviewCallback previewCallback;

    protected DeviceCamera() {}

    public DeviceCamera(Context context, CameraConfig config) throws LiveException {
        this.config = config;
        // -1 means no camera exists or camId is neither "0" nor "1".
        cameraId = ensureCameraId(config.camId);
        if (cameraId == -1) {
            throw new LiveException("invalid camera id: " + config.camId);
        }
        displayOrientation = getPreviewOrientation(context, cameraId);
        videoRotation = getDataRotation(context, cameraId);
        // Frames of a front camera are mirrored.
        videoMirrored = cameraId == findFrontCamera();
        isRunning = false;
    }

    /**
     * Stores the surface for start(). If the camera is already open, it moves the preview onto the
     * new surface, or stops the preview when the surface is gone while keeping the camera open.
     */
    private void setSurfaceHolder(SurfaceHolder holder) {
        if (this.holder == holder) return;
        this.holder = holder;
        if (cam == null) return;
        if (holder == null) {
            cam.stopPreview();
            isRunning = false;
        } else {
            try {
                cam.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cam.startPreview();
            isRunning = true;
        }
    }

    /**
     * The configured size must appear exactly in the supported list. Asking for 640x480 when only
     * 1280x720 is listed throws, and start() turns that into a LiveException.
     */
    private void setParameter() throws Exception {
        Camera.Parameters params = cam.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> modes = params.getSupportedFocusModes();
        // Continuous video focus is used only where the device supports it.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        boolean isValid = false;
        List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
        for (Camera.Size sz : sizeList) {
            if (sz.width == config.previewWidth && sz.height == config.previewHeight) {
                params.setPreviewSize(config.previewWidth, config.previewHeight);
                isValid = true;
                break;
            }
        }
        if (!isValid) throw new Exception("invalid preview size");
        cam.setParameters(params);
    }

    /**
     * Rotation to apply to frame data, by the same rule as the preview's. Example: a front sensor
     * at 270 with display ROTATION_0 gives (360 - 270) % 360 = 90, and a back sensor at 90 gives
     * 90.
     */
    private static int getDataRotation(Context context, int cameraId) {
        int degrees = 0;
        switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        Log.i("DeviceCamera", "cameraInfo = " + cameraInfo.orientation + "degree = " + degrees);
        if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
        return (360 - ((cameraInfo.orientation + degrees ) % 360)) % 360;
    }

    /**
     * Falls back to the other facing when the requested one is absent, so "1" on a device with
     * only a back camera gives that camera's index.
     */
    private static int ensureCameraId(String camId) {
        int id = -1;
        if (camId.equals(CameraConfig.CAMERA_FACING_BACK)) {
            id = findBackCamera();
            if (id == -1) {
                id = findFrontCamera();
            }
        } else if (camId.equals(CameraConfig.CAMERA_FACING_FRONT)){
            id = findFrontCamera();
            if (id == -1) {
                id = findBackCamera();
            }
        }
        return id;
    }

    private static int findFrontCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return camIdx;
            }
        }
        return -1;
    }

    private static int findBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camIdx;
            }
        }
        return -1;
    }

    /**
     * Example: a back sensor at 90 with display ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and a
     * front sensor at 270 with ROTATION_90 gives (360 - 0) % 360 = 0.
     */
    private static int getPreviewOrientation(Context context, int cameraId) {
        int degrees = 0;
        switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees ) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Returns each device index as a string, from "0" up to the count minus one; the list is empty
     * when the device has no camera.
     */
    public List<String> getCameraIds() {
        List<String> ids = new ArrayList<>(0);
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            ids.add(String.valueOf(i));
        }
        return ids;
    }

    @Override
    public View createView(Context context) {
        SurfaceView previewView = new SurfaceView(context);
        // Setting right and bottom makes getWidth and getHeight report the preview size before
        // layout, which MLiveView reads. At orientation 90, a 640x480 preview gives a view 480
        // wide and 640 tall.
        if (displayOrientation == 90 || displayOrientation == 270) {
            previewView.setRight(config.previewHeight);
            previewView.setBottom(config.previewWidth);
        } else {
            previewView.setRight(config.previewWidth);
            previewView.setBottom(config.previewHeight);
        }
        // Surface creation and destruction drive setSurfaceHolder; size changes are ignored.
        previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setSurfaceHolder(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setSurfaceHolder(null);
            }
        });
        return previewView;
    }

    @Override
    public void setPreviewCallback(PreviewCallback cb) {
        previewCallback = cb;
    }

    @Override
    public void start() throws LiveException {
        // Returns at once while the preview runs, so the camera is not opened twice.
        if (isRunning) return;
        try {
            cam = Camera.open(cameraId);
            cam.setDisplayOrientation(displayOrientation);
            setParameter();
            // Frames arrive in sensor orientation, as NV21, at the configured size; the receiver
            // applies videoRotation and videoMirrored.
            cam.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (previewCallback != null) {
                        previewCallback.onPreviewFrame(data, ImageSigner.Format_NV21, config.previewWidth, config.previewHeight);
                    }
                }
            });
            // With no surface yet, the preview still starts, and surfaceCreated attaches the
            // holder later.
            if (holder != null) {
                cam.setPreviewDisplay(holder);
            }
            cam.startPreview();
            isRunning = true;
        } catch (Exception e) {
            // The camera opened before the failure is released, so a later start() can open it.
            stop();
            throw new LiveException(e.getMessage());
        }
    }

    @Override
    public void stop() {
        // Does nothing when no camera is open, so stop() may be called repeatedly or after a
        // failed open.
        if (cam == null) return;
        // Frames stop reaching previewCallback before the camera is stopped and released.
        cam.setPreviewCallback(null);
        cam.stopPreview();
        cam.release();
        cam = null;
        isRunning = false;
    }
}
