/*
 * Joins a frame source to a LiveDetector. The camera's preview callback feeds each frame, with the
 * camera's rotation and mirror flag, to the detector. Detector events go to the caller's
 * LiveCallback and to the MLiveView face overlay. Create the preview with getPreview before
 * startLive so the overlay updates; stopLive pauses the session and destroy also releases the
 * detector.
 */
package com.dravelin.ivs.camera;

import android.content.Context;

import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionConfig;
import com.dravelin.ivs.alg.ActionStatus;
import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.LightColor;
import com.dravelin.ivs.alg.LiveConfig;
import com.dravelin.ivs.alg.LiveDetector;
import com.dravelin.ivs.alg.LiveException;
import com.dravelin.ivs.alg.LiveStatus;

import java.util.ArrayList;

public class LiveCamera {

    private AbstractCamera abCamera;
    private LiveDetector kernel;
    private MLiveView preview;

    protected LiveCamera() {}

    public LiveCamera(Context context, String appId, String certId, CameraConfig config) throws LiveException {
        this.kernel = new LiveDetector(context, appId, certId);
        this.abCamera = new DeviceCamera(context, config);
    }

    public LiveCamera(Context context, String appId, String certId, ImageProducer producer) throws LiveException {
        this.kernel = new LiveDetector(context, appId, certId);
        this.abCamera =  new ImageSourceCamera(producer);
    }

    public static String getVersion() {
        return LiveDetector.getVersion();
    }

    public static String getExpireDate(String appId) {
        return LiveDetector.getLicenseExpire(appId);
    }

    public MLiveView getPreview(Context context) {
        // Each call builds a new view and replaces the one that receives face updates.
        preview = new MLiveView(context, abCamera.createView(context), abCamera.videoMirrored);
        return preview;
    }

    public void setLiveConfig(LiveConfig config) {
        kernel.applyConfig(config);
    }

    public void startLive(ArrayList<ActionConfig> configs, LiveCallback callback) throws LiveException {
        // Installed before abCamera.start(), so frames reach the detector from the first one.
        abCamera.setPreviewCallback(new PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, int format, int width, int height) {
                kernel.feedFrame(data, format, width, height, abCamera.videoRotation, abCamera.videoMirrored);
            }
        });
        abCamera.start();
        // The camera starts before the detector, so if the camera throws, the detector is never
        // started.
        kernel.startLive(configs, new LiveCallback() {
            @Override
            public void update(FaceQuality quality, LiveStatus result) {
                // callback may be null; the overlay still updates.
                if (callback != null) {
                    callback.update(quality, result);
                }
                if (preview != null) {
                    preview.faceFound(quality);
                }
            }

            @Override
            public void beginAction(Action action) {
                if (callback != null) {
                    callback.beginAction(action);
                }
            }

            @Override
            public void endAction(Action action, ActionStatus status) {
                if (callback != null) {
                    callback.endAction(action, status);
                }
            }

            @Override
            public void readyLight(LightColor color) {
                if (callback != null) {
                    callback.readyLight(color);
                }
            }
        });
    }

    public void stopLive() {
        // The detector stops first, then frames are cut off and the camera is closed.
        kernel.stopLive();
        abCamera.setPreviewCallback(null);
        abCamera.stop();
    }

    public void destroy() {
        // Like stopLive, but also releases the detector; the camera's preview callback is left
        // set.
        kernel.stopLive();
        kernel.release();
        abCamera.stop();
    }
}
