/*
 * Centers the camera preview and a SurfaceDraw face overlay in a RelativeLayout. On each measure
 * it sizes both to the largest box with the preview's aspect ratio, so overlay coordinates scaled
 * by the same ratio line up with the video.
 */
package com.dravelin.ivs.camera;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravelin.ivs.alg.FaceQuality;

import com.dravelin.ivs.easy.view.SurfaceDraw;

public class MLiveView extends RelativeLayout {

    private SurfaceDraw faceView;
    private LayoutParams previewLayout;
    private LayoutParams faceLayout;

    private int previewWidth;
    private int previewHeight;

    /**
     * Off by default; faceFound draws nothing until it is set.
     */
    public boolean showFaceLocation;

    private boolean mirrorView;

    /**
     * Leaves faceView null, so layout updates and faceFound do nothing.
     */
    public MLiveView(Context context) {
        super(context);
    }

    public MLiveView(Context context, View preview, boolean mirrorView) {
        super(context);
        // Read once; this relies on the view from createView already reporting the preview size.
        previewWidth = preview.getWidth();
        previewHeight = preview.getHeight();

        // Zero size until the first measure sets the real size.
        previewLayout = new LayoutParams(0, 0);
        previewLayout.addRule(CENTER_IN_PARENT);
        addView(preview, previewLayout);

        faceView = new SurfaceDraw(context);
        faceLayout = new LayoutParams(0, 0);
        faceLayout.addRule(CENTER_IN_PARENT);
        addView(faceView, faceLayout);

        this.mirrorView = mirrorView;
    }

    private void updateView(int viewWidth, int viewHeight) {
        // Skips measuring passes where either side is 0, and a view made without a preview.
        if (viewWidth * viewHeight == 0 || faceView == null) return;
        layoutRgbView(viewWidth, viewHeight);
        layoutFaceView(viewWidth, viewHeight);
    }

    private void layoutRgbView(int viewWidth, int viewHeight) {
        // Largest fit: a 480x640 preview in a 1080x1920 view gives min(2.25, 3.0) = 2.25, so the
        // preview becomes 1080x1440, centered.
        float ratio = Math.min(viewWidth * 1.0f / previewWidth, viewHeight * 1.0f / previewHeight);
        previewLayout.width = (int) (previewWidth * ratio);
        previewLayout.height = (int) (previewHeight * ratio);
    }

    private void layoutFaceView(int viewWidth, int viewHeight) {
        float ratio = Math.min(viewWidth * 1.0f / previewWidth, viewHeight * 1.0f / previewHeight);
        faceLayout.width = (int) (previewWidth * ratio);
        faceLayout.height = (int) (previewHeight * ratio);
        // The overlay gets the same ratio, so face positions in preview pixels map onto the scaled
        // view.
        faceView.setScale(ratio);
    }

    public void faceFound(FaceQuality quality) {
        if (showFaceLocation && faceView != null) {
            faceView.drawFace(quality, mirrorView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout params are updated before the children are measured, so the first pass sizes
        // them.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        updateView(measureWidth, measureHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
