/*
 * Tests LiveCamera with each frame source: a DeviceCamera over Robolectric's shadow camera, and an
 * ImageSourceCamera fed by an ImageProducer. Both are joined to a detector built by Flows. join
 * destroys any earlier LiveCamera and keeps the new one in live, so tearDown always destroys the
 * last one. Frames hold one white square at known coordinates, so the reported face position, the
 * drawn preview and the overlay box can be checked pixel by pixel. NATIVE graphics mode makes
 * Bitmap and Canvas really draw, which those pixel checks need.
 */
package com.dravelin.ivs.camera;

import static com.dravelin.ivs.Flows.H;
import static com.dravelin.ivs.Flows.W;
import static com.dravelin.ivs.Flows.WHITE;
import static com.dravelin.ivs.Flows.frame;
import static com.dravelin.ivs.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.dravelin.ivs.Flows;
import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionConfig;
import com.dravelin.ivs.alg.LiveDetector;
import com.dravelin.ivs.alg.LiveException;
import com.dravelin.ivs.alg.LiveStatus;
import com.dravelin.ivs.easy.view.SurfaceDraw;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** LiveCamera's frame sources and preview, joined to the detector behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFlowsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LiveCamera live;

    @After
    public void tearDown() {
        // Runs after every test, including failing ones.
        if (live != null) live.destroy();
    }

    private LiveCamera join(AbstractCamera source) throws Exception {
        // Only one LiveCamera is kept at a time, and the previous one is destroyed before a new
        // detector is made.
        if (live != null) live.destroy();
        // A null licence key is passed.
        live = Flows.camera(Flows.detector(context, null), source);
        return live;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the camera with ShadowCamera so that DeviceCamera can find it by facing and
        // read its sensor orientation.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static CameraConfig config(String camId, int width, int height) {
        CameraConfig config = new CameraConfig();
        config.camId = camId;
        config.previewWidth = width;
        config.previewHeight = height;
        return config;
    }

    @Test
    public void deviceCameraFeedsRotatedMirroredFrames() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        DeviceCamera front = new DeviceCamera(host, config(CameraConfig.CAMERA_FACING_FRONT, W, H));
        assertEquals(90, front.videoRotation);
        assertTrue(front.videoMirrored);
        Flows.Recorder recorder = new Flows.Recorder();
        join(front).startLive(null, recorder);
        // Id 1 is the front camera registered above, which shows the requested facing was used.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = (Camera) Flows.get(front, "cam");
        // Each round pushes a 640x480 frame, with a 120-pixel white square at 100, 200, through
        // the camera's preview callback, until the detector reports a status other than Wait.
        until(() -> recorder.result != null, () -> shadowOf(camera).invokePreviewCallback(frame(100, 200, 120, WHITE)), 5000);
        // 640x480 turned clockwise to 480x640, then mirrored: the face at 100, 200 lands at 200, 100
        assertEquals(200f, recorder.last.x, 0f);
        assertEquals(100f, recorder.last.y, 0f);
        assertEquals(120f, recorder.last.width, 0f);

        // a preview size the camera lacks: the camera opened for it is released
        DeviceCamera largeCamera = new DeviceCamera(host, config(CameraConfig.CAMERA_FACING_FRONT, 1280, 720));
        LiveCamera large = join(largeCamera);
        assertThrows(LiveException.class, () -> large.startLive(null, null));
        // A null cam shows that the camera opened for this attempt was released after the failure.
        assertNull(Flows.get(largeCamera, "cam"));
    }

    @Test
    public void deviceCameraFallsBackToTheOtherFacing() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        DeviceCamera camera = new DeviceCamera(host, config(CameraConfig.CAMERA_FACING_FRONT, W, H));
        // With only a back camera present, the front request falls back to it, so nothing is
        // mirrored.
        assertFalse(camera.videoMirrored);
        // a back sensor at 90 is turned by 90, as its preview is
        assertEquals(90, camera.videoRotation);
        join(camera).startLive(null, null);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With no cameras registered at all, the constructor itself throws.
        ShadowCamera.clearCameraInfo();
        assertThrows(LiveException.class, () -> new DeviceCamera(host, config(CameraConfig.CAMERA_FACING_BACK, W, H)));
    }

    @Test
    public void externalFramesReachTheDetectorAndTheView() throws Exception {
        ImageProducer producer = new ImageProducer(W, H);
        ImageSourceCamera source = new ImageSourceCamera(producer);
        Flows.Recorder recorder = new Flows.Recorder();
        join(source).getPreview(context);
        // the screen behind the TextureView, which Robolectric does not give one
        Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        int[] posted = {0};
        // The replacement TextureView hands out a Canvas over screen and counts posts, so drawn
        // frames can be read back as pixels.
        Flows.set(source, "view", new TextureView(context) {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted[0]++;
            }
        });
        live.startLive(null, recorder);
        // Waits until the detector has reported a face and at least one frame has been posted to
        // the view.
        until(() -> recorder.last != null && posted[0] > 0, () -> producer.put(frame(200, 180, 120, WHITE)), 5000);
        assertEquals(200f, recorder.last.x, 0f);
        assertEquals(180f, recorder.last.y, 0f);
        // Outside the square the screen is black. At 260, 240, inside the square that spans
        // 200..320 by 180..300, red is about 0xE6.
        assertEquals(Color.BLACK, screen.getPixel(100, 100));
        assertEquals(0xE6, Color.red(screen.getPixel(260, 240)), 2);
    }

    @Test
    public void singleFrameLivenessWithoutAnActionList() throws Exception {
        ImageProducer producer = new ImageProducer(W, H);
        Flows.Recorder moving = new Flows.Recorder();
        join(new ImageSourceCamera(producer)).startLive(null, moving);
        int[] step = {0};
        // step moves the square 2 pixels right on each frame (100, 102, 104, and so on), and this
        // movement has to end in Live.
        until(() -> moving.result != null, () -> producer.put(frame(100 + 2 * step[0]++, 180, 120, WHITE)), 5000);
        assertEquals(LiveStatus.Live, moving.result);

        Flows.Recorder still = new Flows.Recorder();
        join(new ImageSourceCamera(producer)).startLive(null, still);
        // The same square that never moves has to end in NotLive.
        until(() -> still.result != null, () -> producer.put(frame(100, 180, 120, WHITE)), 5000);
        assertEquals(LiveStatus.NotLive, still.result);
    }

    @Test
    public void aNewSessionRunsOnlyItsOwnActions() throws Exception {
        ImageProducer producer = new ImageProducer(W, H);
        LiveCamera camera = join(new ImageSourceCamera(producer));
        camera.startLive(new ArrayList<>(Arrays.asList(new ActionConfig(Action.Shake, 8000, 0),
                new ActionConfig(Action.Still, 8000, 0))), null);
        // The first session is stopped before any frame arrives, so its Shake and Still actions
        // never run.
        camera.stopLive();
        Flows.Recorder recorder = new Flows.Recorder();
        camera.startLive(new ArrayList<>(Arrays.asList(new ActionConfig(Action.Still, 8000, 0))), recorder);
        until(() -> !recorder.events.isEmpty(), () -> producer.put(frame(200, 180, 120, WHITE)), 5000);
        // The first event has to be the new session's Still, which shows that the earlier Shake
        // did not carry over.
        assertEquals("begin Still", recorder.events.get(0));
    }

    @Test
    public void aFrameFedDuringDetectionIsDetectedNext() throws Exception {
        // The detector is taken from the camera's kernel field so that frames can be fed to it
        // directly.
        LiveDetector detector = (LiveDetector) Flows.get(join(new ImageSourceCamera(new ImageProducer(W, H))), "kernel");
        CountDownLatch detecting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger sent = new AtomicInteger();
        // the first frame's report waits here, as a slow detection would
        Flows.set(detector, "handler", new Handler(Looper.getMainLooper(), detector) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (sent.incrementAndGet() == 1) {
                    detecting.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        detector.startLive(null, null);
        // fed as LiveCamera feeds them: format, width, height
        detector.feedFrame(frame(100, 180, 120, WHITE), 0, W, H, 0, false);
        assertTrue(detecting.await(5, TimeUnit.SECONDS));
        // This frame is fed while the worker is blocked. The test passes only if it also produces
        // a message, so it must have been kept and detected next, not dropped.
        detector.feedFrame(frame(102, 180, 120, WHITE), 0, W, H, 0, false);
        release.countDown();
        // Nothing is fed here: the loop just waits for the second message.
        until(() -> sent.get() == 2, () -> { }, 5000);
    }

    @Test
    public void previewFitsItsBoundsAndDrawsTheFaceBox() throws Exception {
        ImageProducer producer = new ImageProducer(1280, 720);
        MLiveView view = join(new ImageSourceCamera(producer)).getPreview(context);
        // With exact 640x960 bounds, 1280x720 scales by min(640/1280, 960/720) = 0.5, which gives
        // 640x360.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        // 1280x720 fits 640x960 at half its size, from the first pass
        for (int i = 0; i < 2; i++) {
            assertEquals(640, view.getChildAt(i).getLayoutParams().width);
            assertEquals(360, view.getChildAt(i).getLayoutParams().height);
            assertEquals(640, view.getChildAt(i).getMeasuredWidth());
            assertEquals(360, view.getChildAt(i).getMeasuredHeight());
        }
        // a view made without a preview measures as an empty layout
        new MLiveView(context).measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        // the overlay's surface, which Robolectric does not give one
        Bitmap overlay = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // A proxy SurfaceHolder whose lockCanvas draws into overlay, while every other method
        // returns null.
        Flows.set(view.getChildAt(1), "holder", Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? new Canvas(overlay) : null));
        Flows.Recorder recorder = new Flows.Recorder();
        live.startLive(null, recorder);
        byte[] face = frame(1280, 720, 200, 180, 120, WHITE);
        until(() -> recorder.last != null, () -> producer.put(face), 5000);
        // With showFaceLocation off nothing is drawn, so the pixel stays transparent (0).
        assertEquals(0, overlay.getPixel(100, 120));
        view.showFaceLocation = true;
        // Turning showFaceLocation on mid-session affects the frames that follow, and the loop
        // waits for the box's left edge to turn green.
        until(() -> overlay.getPixel(100, 120) == Color.GREEN, () -> producer.put(face), 5000);
        // the box at half size: 100, 90 to 160, 150
        assertEquals(Color.GREEN, overlay.getPixel(160, 120));
        assertEquals(Color.GREEN, overlay.getPixel(130, 90));
        // The box is only an outline, so its centre stays transparent.
        assertEquals(0, overlay.getPixel(130, 120));
    }
}
