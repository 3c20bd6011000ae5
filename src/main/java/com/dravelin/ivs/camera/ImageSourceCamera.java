/*
 * Presents an ImageSource as a camera. A background thread polls NV21 frames, hands each to the
 * preview callback, then converts it to ARGB and draws it, scaled, onto the TextureView from
 * createView. Frames need no rotation or mirroring, and stop() waits for the thread to end.
 */
package com.dravelin.ivs.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;

import com.dravelin.ivs.alg.ImageSigner;
import com.dravelin.ivs.alg.ImageTranslator;

public class ImageSourceCamera extends AbstractCamera {

    private ImageSource source;
    private PreviewCallback previewCallback;
    private PreviewThread previewThread;
    private TextureView view;

    protected ImageSourceCamera() {}

    public ImageSourceCamera(ImageSource source) {
        this.source = source;
        // The CameraConfig keeps its defaults; all sizes come from the source.
        this.config = new CameraConfig();
        videoRotation = 0;
        videoMirrored = false;
    }

    @Override
    public View createView(Context context) {
        view = new TextureView(context);
        // Right and bottom give the view the source size before layout, which MLiveView reads for
        // its aspect ratio.
        view.setRight(source.width);
        view.setBottom(source.height);
        return view;
    }

    @Override
    public void setPreviewCallback(PreviewCallback cb) {
        previewCallback = cb;
    }

    @Override
    public void start() {
        // The source starts before the thread, so an ImageProducer drops stale frames first.
        source.start();
        previewThread = new PreviewThread();
        previewThread.setStop(false);
        previewThread.start();
    }

    @Override
    public void stop() {
        source.stop();
        if (previewThread != null) {
            // The thread ends within one 40 ms poll, plus any frame in progress, after the flag is
            // set. The join means the next start begins with no older thread still drawing.
            previewThread.setStop(true);
            try {
                previewThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            previewThread = null;
        }
    }

    private class PreviewThread extends Thread {

        private volatile boolean stop = false;

        public void setStop(boolean stop) {
            this.stop = stop;
        }

        @Override
        public void run() {
            super.run();
            // Buffers are allocated once per thread and reused. The callback gets the same array
            // each frame on this thread, so it must copy any data it keeps.
            byte[] yuvBuf = new byte[source.width * source.height * 3 / 2];
            int[] rgbBuf = new int[source.width * source.height];
            while (!stop) {
                if (!source.pollData(yuvBuf, 40)) continue;
                // The callback gets the frame before drawing, so the analysis does not wait on the
                // canvas.
                // Copied to a local because stopLive may clear the callback from another thread
                // between the check and the call.
                PreviewCallback callback = previewCallback;
                if (callback != null) {
                    callback.onPreviewFrame(yuvBuf, ImageSigner.Format_NV21, source.width, source.height);
                }
                if (view != null) {
                    ImageTranslator.yuv2argb(yuvBuf, source.width, source.height, rgbBuf);
                    Canvas canvas = view.lockCanvas();
                    if (canvas != null) {
                        Bitmap bitmap = Bitmap.createBitmap(rgbBuf, source.width, source.height, Bitmap.Config.ARGB_8888);
                        // The bitmap is stretched to the whole canvas, whatever its aspect ratio.
                        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                        bitmap.recycle();
                        view.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
