/*
 * Builds the detector, camera and screen for tests through reflection, then drives them. detector
 * skips the public constructor and sets the fields that a successful init would set. camera joins
 * a LiveCamera to that detector and to a frame source, and screen opens the detection Activity and
 * attaches that camera. frame makes synthetic NV21 images that hold one flat square, and until
 * keeps feeding frames and running the main looper until a condition holds. Recorder keeps what a
 * LiveCallback receives so tests can assert on it.
 */
package com.dravelin.ivs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionStatus;
import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.LightColor;
import com.dravelin.ivs.alg.LiveDetector;
import com.dravelin.ivs.alg.LiveStatus;
import com.dravelin.ivs.camera.AbstractCamera;
import com.dravelin.ivs.camera.LiveCallback;
import com.dravelin.ivs.camera.LiveCamera;
import com.dravelin.ivs.easy.app.LiveDetectActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper: the detection behind the engine's licence check. It builds LiveDetector through its
 * protected constructor and sets only what a passed init sets (ready, licenseKey, randomKey,
 * handler), plus the save folder the constructor reads, then starts its worker.
 */
public final class Flows {

    /**
     * Default frame size, used by frame(x, y, size, rgb) and by the tests.
     */
    public static final int W = 640;
    public static final int H = 480;
    /**
     * Light grey, with R, G and B each 0xE6.
     */
    public static final int WHITE = 0xE6E6E6;

    /**
     * Finds the field in the object's class or any superclass, and turns reflection failures into
     * IllegalStateException.
     */
    public static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds only a no-argument method declared on the object's own class, not an inherited one.
     */
    public static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the class up to Object, and the first declaration found wins, so a subclass
        // field hides a superclass field with the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Order matters: saveFolder is set before startWorker, and randomKey comes from the detector's
     * own generateRandomKey. The handler runs on the main looper with the detector as its
     * callback, so its messages are handled only when a test idles that looper.
     */
    public static LiveDetector detector(Context context, String signKey) throws Exception {
        Constructor<LiveDetector> c = LiveDetector.class.getDeclaredConstructor();
        c.setAccessible(true);
        LiveDetector detector = c.newInstance();
        set(detector, "saveFolder", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("HSFaceLiveSaveFolder", null));
        set(detector, "ready", true);
        set(detector, "licenseKey", signKey);
        set(detector, "randomKey", call(detector, "generateRandomKey"));
        set(detector, "handler", new Handler(Looper.getMainLooper(), detector));
        call(detector, "startWorker");
        // the engine's settings outlive a test: start each from the defaults
        detector.applyConfig(null);
        return detector;
    }

    /** A LiveCamera joined to the detector and a frame source, as its constructors join them. */
    public static LiveCamera camera(LiveDetector detector, AbstractCamera source) throws Exception {
        Constructor<LiveCamera> c = LiveCamera.class.getDeclaredConstructor();
        c.setAccessible(true);
        LiveCamera camera = c.newInstance();
        set(camera, "kernel", detector);
        set(camera, "abCamera", source);
        return camera;
    }

    /**
     * Opens the detection screen (the engine refuses it), then joins it to a camera as initCamera
     * would have, and starts detection as onResume does.
     */
    public static LiveDetectActivity screen(Intent intent, LiveCamera camera) {
        LiveDetectActivity activity = Robolectric.buildActivity(LiveDetectActivity.class, intent).setup().get();
        set(activity, "liveCamera", camera);
        camera.setLiveConfig((com.dravelin.ivs.alg.LiveConfig) get(activity, "liveConfig"));
        call(activity, "startLive");
        return activity;
    }

    /**
     * The actionList extra is the string the screen reads its actions from.
     */
    public static Intent intent(String actionList) {
        return new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class)
                .putExtra("actionList", actionList);
    }

    /** A W x H NV21 frame, black but for a square face of the given colour (0xRRGGBB) at x, y. */
    public static byte[] frame(int x, int y, int size, int rgb) {
        return frame(W, H, x, y, size, rgb);
    }

    /**
     * NV21 layout: width*height luma bytes, then one interleaved V,U pair for each 2x2 block, so
     * the buffer is width*height*3/2 bytes (460800 for 640x480).
     */
    public static byte[] frame(int width, int height, int x, int y, int size, int rgb) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Chroma 128 is neutral and luma stays 0, so the background is black.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // A size of zero returns the plain black frame.
        if (size == 0) return nv21;
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // BT.601 full-range conversion. For WHITE (230,230,230) luma is 230, and both U and V come
        // out at 128.
        int luma = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        int u = (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
        int v = (int) (0.5 * r - 0.419 * g - 0.081 * b + 128);
        // There are no bounds checks, so x + size must stay within width and y + size within
        // height.
        for (int row = y; row < y + size; row++) {
            for (int col = x; col < x + size; col++) {
                nv21[row * width + col] = (byte) luma;
                // Each chroma row covers two luma rows, and col & ~1 rounds down to the even
                // column, so neighbouring pixels write the same V,U pair.
                int vu = width * height + (row / 2) * width + (col & ~1);
                nv21[vu] = (byte) v;
                nv21[vu + 1] = (byte) u;
            }
        }
        return nv21;
    }

    /**
     * Calls feed, lets the main looper deliver, until done holds; fails after timeoutMs. Meanwhile
     * Robolectric's clock follows the real one, so delayed messages on other loopers (the prompt
     * sounds' timers) come due as they would on a device.
     */
    public static void until(BooleanSupplier done, Runnable feed, long timeoutMs) {
        // Background thread that advances Robolectric's clock by 10 ms for every 10 ms of real
        // time, until it is interrupted.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            long end = System.currentTimeMillis() + timeoutMs;
            // Each round feeds a frame, waits 20 ms for worker threads, then runs whatever the
            // main looper has queued.
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                feed.run();
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The clock thread stops before the final check, whether the condition was met or the
            // time ran out.
            clock.interrupt();
            clock.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Checks the condition once more, so a timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A LiveCamera caller that keeps what it is told. */
    public static class Recorder implements LiveCallback {
        public final List<String> events = new ArrayList<>();
        public FaceQuality last;
        public LiveStatus result;

        @Override
        public void update(FaceQuality quality, LiveStatus status) {
            // last always takes the newest quality.
            last = quality;
            // result keeps only the first status other than Wait, and later ones are ignored.
            if (status != LiveStatus.Wait && result == null) {
                result = status;
            }
        }

        @Override
        public void beginAction(Action action) {
            events.add("begin " + action);
        }

        @Override
        public void endAction(Action action, ActionStatus status) {
            events.add("end " + action + " " + status);
        }

        @Override
        public void readyLight(LightColor color) {
            events.add("light " + color);
        }
    }
}
