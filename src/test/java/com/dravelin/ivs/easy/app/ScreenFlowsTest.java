/*
 * Runs LiveDetectActivity under Robolectric with a LiveDetector and a LiveCamera whose pictures
 * come from one ImageProducer, and checks how the screen ends: the result bundle's codes and
 * messages, the image and the face rectangle, the hints, the saved files, the mask colours and the
 * prompt sounds. open builds the detector first, then the camera over it, then the screen over the
 * camera, because each one takes the one before. The test then puts synthetic face frames into the
 * producer until the result's errorCode is no longer 2. tearDown finishes the screen and releases
 * the detector, and tests that run several flows call it between them.
 */
package com.dravelin.ivs.easy.app;

import static com.dravelin.ivs.Flows.H;
import static com.dravelin.ivs.Flows.W;
import static com.dravelin.ivs.Flows.WHITE;
import static com.dravelin.ivs.Flows.frame;
import static com.dravelin.ivs.Flows.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.dravelin.ivs.Flows;
import com.dravelin.ivs.alg.LiveConfig;
import com.dravelin.ivs.alg.LiveDetector;
import com.dravelin.ivs.camera.ImageProducer;
import com.dravelin.ivs.camera.ImageSourceCamera;
import com.dravelin.ivs.camera.LiveCamera;
import com.dravelin.ivs.easy.view.FaceLayerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The detection screen driven by frames through LiveCamera, LiveDetector and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFlowsTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every test puts its frames into this producer, and the ImageSourceCamera built in open reads
     * them from it.
     */
    private final ImageProducer producer = new ImageProducer(W, H);
    private LiveDetector detector;
    private LiveCamera camera;
    private LiveDetectActivity activity;
    /**
     * It turns true if the face_action_success view is visible at any poll of run, and it is never
     * reset; only the shake test checks it.
     */
    private boolean sawTick;

    @After
    public void tearDown() {
        // The null checks cover tests that fail before open has set the fields.
        if (activity != null) activity.finish();
        if (detector != null) detector.release();
    }

    private LiveDetectActivity open(Intent intent, String signKey) throws Exception {
        // A null signKey gives a plain JPEG in liveImage, while a key gives the encrypted envelope
        // that signKeyWrapsTheImageInAnEnvelope takes apart.
        detector = Flows.detector(RuntimeEnvironment.getApplication(), signKey);
        camera = Flows.camera(detector, new ImageSourceCamera(producer));
        activity = Flows.screen(intent, camera);
        return activity;
    }

    private <T extends View> T view(String id) {
        // Ids are found by their resource name when the test runs, so a misspelt name fails here
        // and not at compile time.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private String text(String id) {
        // This cast means the id must name a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private Bundle result() {
        // The screen's answer is the Bundle stored under the "result" extra of the intent it set
        // as its result.
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    /** Feeds what a person does on reading the hint: at 200, 180 until the shake hint, then as told. */
    private Bundle run(Intent intent, String signKey, int dx, int dy, boolean faceDuringShake) throws Exception {
        open(intent, signKey);
        // The flag sits in an array so the lambda can change it, and because it is set with |= it
        // stays true after the hint text changes.
        boolean[] shaking = {false};
        // The loop stops on the first errorCode other than 2, or when the limit of 15000 runs out.
        until(() -> result().getInt("errorCode") != 2, () -> {
            shaking[0] |= text("face_remind_text").equals("请摇摇头");
            sawTick |= view("face_action_success").getVisibility() == View.VISIBLE;
            if (!shaking[0]) {
                producer.put(frame(200, 180, 120, WHITE));
            } else {
                // After the shake hint the face moves by dx and dy, or it becomes frame(0,0,0,0),
                // the frame that faceHintsFollowTheConfiguredSizesAndPadding shows gives the
                // no-face hint.
                producer.put(faceDuringShake ? frame(200 + dx, 180 + dy, 120, WHITE) : frame(0, 0, 0, 0));
            }
        }, 15000);
        return result();
    }

    private static String software(byte[] jpeg) throws Exception {
        // This reads the Software tag from the JPEG's EXIF data, which the tests use to tell that
        // the image came through the library.
        return new ExifInterface(new ByteArrayInputStream(jpeg)).getAttribute(ExifInterface.TAG_SOFTWARE);
    }

    @Test
    public void shakeThenStillIsLiveWithASignedImage() throws Exception {
        // With "31", Shake comes first and Still second, as the sound test's order shows, and dx
        // 30 moves the face sideways.
        Bundle result = run(Flows.intent("31"), null, 30, 0, true);
        assertTrue("the tick after Shake", sawTick);
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("活体检测通过", result.getString("errorMessage"));
        assertTrue(software(result.getByteArray("liveImage")).startsWith("IVL-Android-3.5.2;"));
        // frame(x, y, size) puts a square face at x, y, so the shifted face 200+30, 180 with side
        // 120 gives the rectangle 230, 180, 350, 300.
        assertEquals(new RectF(230, 180, 350, 300), result.getParcelable("faceRect"));
    }

    @Test
    public void signKeyWrapsTheImageInAnEnvelope() throws Exception {
        String signKey = "sign-key";
        Bundle result = run(Flows.intent("31"), signKey, 30, 0, true);
        assertEquals(0, result.getInt("errorCode"));
        // randomKey is read by reflection from the detector after the run, because both the key
        // and the IV are built from it.
        String randomKey = (String) Flows.get(detector, "randomKey");
        byte[] envelope = result.getByteArray("liveImage");
        assertEquals("IVS", new String(envelope, 0, 3, StandardCharsets.UTF_8));
        assertEquals(1, envelope[3]);
        // Bytes 0 to 2 hold the magic, byte 3 holds version 1, and bytes 4 to 19 hold randomKey
        // reversed, so the key is 16 bytes long, the length that AES-CBC needs for its IV.
        assertEquals(new StringBuilder(randomKey).reverse().toString(), new String(envelope, 4, 16, StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // SHA-256 of randomKey followed by signKey gives a 32-byte AES key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((randomKey + signKey).getBytes(StandardCharsets.UTF_8));
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(randomKey.getBytes(StandardCharsets.UTF_8)));
        // The ciphertext is everything after byte 20.
        byte[] pack = aes.doFinal(Arrays.copyOfRange(envelope, 20, envelope.length));
        assertEquals("IVS", new String(pack, 0, 3, StandardCharsets.UTF_8));
        assertEquals("SVI", new String(pack, pack.length - 3, 3, StandardCharsets.UTF_8));
        // Inside the plaintext, the JPEG sits between the 3-byte markers "IVS" and "SVI".
        assertTrue(software(Arrays.copyOfRange(pack, 3, pack.length - 3)).startsWith("IVL-Android-3.5.2;"));
    }

    @Test
    public void actionFailuresEndTheScreen() throws Exception {
        // up and down during Shake: wrong action
        assertEquals(6, run(Flows.intent("31"), null, 0, 30, true).getInt("errorCode"));
        // Each run opens a new detector and a new screen over the same fields, so the ones before
        // must be closed first.
        tearDown();
        // the face lost during Shake
        assertEquals(5, run(Flows.intent("31"), null, 0, 0, false).getInt("errorCode"));
        tearDown();
        // no movement before the timeout
        Bundle timeout = run(Flows.intent("31").putExtra("actionTimeout", 3), null, 0, 0, true);
        assertEquals(4, timeout.getInt("errorCode"));
        assertEquals("检测超时失败", timeout.getString("errorMessage"));
    }

    @Test
    public void badActionListsEndWithErrorCode7() throws Exception {
        // not an action, and a list without Still
        for (String actions : new String[]{"x1", "32"}) {
            // The screen ends with code 7 as soon as it opens, before any frame is put in.
            open(Flows.intent(actions), null);
            assertEquals(7, result().getInt("errorCode"));
            tearDown();
        }
    }

    @Test
    public void detectionStartsOnceTheCameraIsGranted() throws Exception {
        // This test builds the screen itself instead of using Flows.screen, so that it can step
        // through the pause and resume around the permission request.
        detector = Flows.detector(RuntimeEnvironment.getApplication(), null);
        camera = Flows.camera(detector, new ImageSourceCamera(producer));
        ActivityController<LiveDetectActivity> screen =
                Robolectric.buildActivity(LiveDetectActivity.class, Flows.intent("1")).setup();
        activity = screen.get();
        // The activity's own camera is swapped for the test camera by reflection, and the camera
        // is then given the activity's LiveConfig, so both work with the same settings.
        Flows.set(activity, "liveCamera", camera);
        camera.setLiveConfig((LiveConfig) Flows.get(activity, "liveConfig"));
        // first launch: the permission dialog pauses the screen, then the grant resumes it
        screen.pause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.resume();
        until(() -> result().getInt("errorCode") != 2, () -> producer.put(frame(200, 180, 120, WHITE)), 15000);
        assertEquals(1, result().getInt("errorCode"));
    }

    @Test
    public void stillFaceIsNotLive() throws Exception {
        // With "1" only Still is asked for, and a still face still ends with code 1 but carries an
        // image.
        Bundle result = run(Flows.intent("1"), null, 0, 0, true);
        assertEquals(1, result.getInt("errorCode"));
        assertNotNull(result.getByteArray("liveImage"));
    }

    @Test
    public void savedImagesGoToTheConfiguredFolder() throws Exception {
        File folder = temp.newFolder();
        // commit writes the folder synchronously before run opens the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("HSFaceLiveSaveFolder", folder.getPath()).commit();
        Bundle result = run(Flows.intent("1"), null, 0, 0, true);
        List<String> names = Arrays.asList(folder.list());
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.matches("action-1-.*\\.jpg")));
        // The file whose name ends in "-1.jpg" must hold exactly the bytes of liveImage;
        // findFirst().get() throws if no such file exists.
        File saved = new File(folder, names.stream().filter(n -> n.endsWith("-1.jpg")).findFirst().get());
        assertArrayEquals(result.getByteArray("liveImage"), Files.readAllBytes(saved.toPath()));
    }

    /** The face as the mask layer lights it. */
    private static int lit(int colour) {
        // Each channel of the mask colour becomes 230 if it is above 128 and 40 otherwise; for
        // example Color.RED gives 230, 40, 40, and white gives 230, 230, 230. The alpha byte is
        // dropped.
        int r = (colour >> 16 & 0xFF) > 128 ? 230 : 40, g = (colour >> 8 & 0xFF) > 128 ? 230 : 40;
        return r << 16 | g << 8 | ((colour & 0xFF) > 128 ? 230 : 40);
    }

    @Test
    public void lightLivenessFlashesTheMaskLayer() throws Exception {
        open(Flows.intent("1").putExtra("openLightLive", true), null);
        FaceLayerView mask = view("face_mask_layer");
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        List<Integer> shown = new ArrayList<>();
        until(() -> result().getInt("errorCode") != 2, () -> {
            // Drawing the mask into a 1×1 bitmap at each poll samples the colour it shows now.
            mask.draw(new Canvas(pixel));
            int colour = pixel.getPixel(0, 0);
            // A colour is recorded only when it differs from the last one recorded, so any white
            // before the first coloured flash makes up entry 0 alone.
            if (shown.isEmpty() || shown.get(shown.size() - 1) != colour) shown.add(colour);
            producer.put(frame(200, 180, 120, lit(colour)));
        }, 15000);
        assertEquals(0, result().getInt("errorCode"));
        // the mask's white, the first flash (White), the shuffled colours, then White
        assertEquals(5, shown.size());
        assertEquals(Color.WHITE, (int) shown.get(0));
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)), new HashSet<>(shown.subList(1, 4)));
        assertEquals(Color.WHITE, (int) shown.get(4));
    }

    private void showsHint(byte[] frame, String hint) {
        // The same frame is put in again and again until the toast is visible with that text,
        // within a limit of 3000.
        until(() -> view("face_toast_text").getVisibility() == View.VISIBLE && text("face_toast_text").equals(hint),
                () -> producer.put(frame), 3000);
    }

    @Test
    public void faceHintsFollowTheConfiguredSizesAndPadding() throws Exception {
        open(Flows.intent("1"), null);
        LiveConfig config = new LiveConfig();
        config.minFaceSize = 80;
        config.maxFaceSize = 200;
        config.leftPadding = config.topPadding = config.rightPadding = config.bottomPadding = 40;
        // The stricter config is given to the camera after the screen has opened, and it replaces
        // the defaults for all the hints that follow.
        camera.setLiveConfig(config);
        showsHint(frame(0, 0, 0, 0), "未检测到人脸");
        // 70 wide: valid under the default 60, too far under 80
        showsHint(frame(200, 180, 70, WHITE), "请靠近一点");
        // Size 210 is above the maximum of 200.
        showsHint(frame(200, 140, 210, WHITE), "请离远一点");
        // 36 from the left edge: valid under the default padding of 30, outside under 40
        showsHint(frame(36, 180, 120, WHITE), "请将人脸移到框内");
        assertEquals(View.GONE, view("face_remind_text").getVisibility());
    }

    @Test
    public void promptSoundsPlayOneAfterAnother() throws Exception {
        // each clip playing, by the first time that its playback reaches 1 ms
        Map<ShadowMediaPlayer, String> played = Collections.synchronizedMap(new LinkedHashMap<>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(200, 0);
            // Every clip is 200 long and fires an event at offset 1. The event records the clip's
            // resource entry name and left volume, for example "audio_good 0.8". putIfAbsent keeps
            // only the first firing of each player, and the LinkedHashMap keeps the order of play.
            clip.scheduleEventAtOffset(1, (player, shadow) -> played.putIfAbsent(shadow,
                    activity.getResources().getResourceEntryName(shadow.getSourceResId()) + " " + shadow.getLeftVolume()));
            return clip;
        });
        // Animations off, as a device's developer option does: under Robolectric the progress
        // ring's animator moves the clock past the first clip's two seconds at once
        ValueAnimator.setDurationScale(0f);
        assertEquals(0, run(Flows.intent("31"), null, 30, 0, true).getInt("errorCode"));
        // The third clip can start after the result is set, so the test waits for it without
        // putting in any more frames.
        until(() -> played.size() == 3, () -> { }, 5000);
        // Shake begins, Shake passes, Still begins; the last pass shows the detecting text instead
        assertEquals(Arrays.asList("audio_shakehead 0.8", "audio_good 0.8", "audio_keepstill 0.8"),
                new ArrayList<>(played.values()));
    }
}
