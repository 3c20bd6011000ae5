/*
 * Base for the frame sources that LiveCamera drives. createView makes the preview, frames go to
 * the preview callback between start() and stop(), and videoRotation and videoMirrored describe
 * how the frames are oriented.
 */
package com.dravelin.ivs.camera;

import android.content.Context;
import android.view.View;

import com.dravelin.ivs.alg.LiveException;

public abstract class AbstractCamera {

    public CameraConfig config;

    public int videoRotation;
    public boolean videoMirrored;

    public abstract View createView(Context context);
    public abstract void setPreviewCallback(PreviewCallback cb);
    public abstract void start() throws LiveException;
    public abstract void stop();

}
