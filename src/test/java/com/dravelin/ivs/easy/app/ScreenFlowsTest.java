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

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.dravelin.ivs.Flows;
import com.dravelin.ivs.alg.LiveDetector;
import com.dravelin.ivs.camera.ImageProducer;
import com.dravelin.ivs.camera.ImageSourceCamera;
import com.dravelin.ivs.camera.LiveCamera;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The detection screen driven by frames through LiveCamera, LiveDetector and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFlowsTest {

    private final ImageProducer producer = new ImageProducer(W, H);
    private LiveDetector detector;
    private LiveDetectActivity activity;

    @After
    public void tearDown() {
        if (activity != null) activity.finish();
        if (detector != null) detector.release();
    }

    private LiveDetectActivity open(Intent intent, String signKey) throws Exception {
        detector = Flows.detector(RuntimeEnvironment.getApplication(), signKey);
        LiveCamera camera = Flows.camera(detector, new ImageSourceCamera(producer));
        activity = Flows.screen(intent, camera);
        return activity;
    }

    private String text(String id) {
        TextView view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        return view.getText().toString();
    }

    private Bundle result() {
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    /** Feeds what a person does on reading the hint: at 200, 180 until the shake hint, then as told. */
    private Bundle run(Intent intent, String signKey, int dx, int dy, boolean faceDuringShake) throws Exception {
        open(intent, signKey);
        boolean[] shaking = {false};
        until(() -> result().getInt("errorCode") != 2, () -> {
            shaking[0] |= text("face_remind_text").equals("请摇摇头");
            if (!shaking[0]) {
                producer.put(frame(200, 180, 120, WHITE));
            } else {
                producer.put(faceDuringShake ? frame(200 + dx, 180 + dy, 120, WHITE) : frame(0, 0, 0, 0));
            }
        }, 15000);
        return result();
    }

    private static String software(byte[] jpeg) throws Exception {
        return new ExifInterface(new ByteArrayInputStream(jpeg)).getAttribute(ExifInterface.TAG_SOFTWARE);
    }

    @Test
    public void shakeThenStillIsLiveWithASignedImage() throws Exception {
        Bundle result = run(Flows.intent("31"), null, 30, 0, true);
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("活体检测通过", result.getString("errorMessage"));
        assertTrue(software(result.getByteArray("liveImage")).startsWith("IVL-Android-3.5.2;"));
        assertEquals(new RectF(230, 180, 350, 300), result.getParcelable("faceRect"));
    }

    @Test
    public void signKeyWrapsTheImageInAnEnvelope() throws Exception {
        String signKey = "sign-key";
        Bundle result = run(Flows.intent("31"), signKey, 30, 0, true);
        assertEquals(0, result.getInt("errorCode"));
        String randomKey = (String) Flows.get(detector, "randomKey");
        byte[] envelope = result.getByteArray("liveImage");
        assertEquals("IVS", new String(envelope, 0, 3, StandardCharsets.UTF_8));
        assertEquals(1, envelope[3]);
        assertEquals(new StringBuilder(randomKey).reverse().toString(), new String(envelope, 4, 16, StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        byte[] key = MessageDigest.getInstance("SHA-256").digest((randomKey + signKey).getBytes(StandardCharsets.UTF_8));
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(randomKey.getBytes(StandardCharsets.UTF_8)));
        byte[] pack = aes.doFinal(Arrays.copyOfRange(envelope, 20, envelope.length));
        assertEquals("IVS", new String(pack, 0, 3, StandardCharsets.UTF_8));
        assertEquals("SVI", new String(pack, pack.length - 3, 3, StandardCharsets.UTF_8));
        assertTrue(software(Arrays.copyOfRange(pack, 3, pack.length - 3)).startsWith("IVL-Android-3.5.2;"));
    }

    @Test
    public void actionFailuresEndTheScreen() throws Exception {
        // up and down during Shake: wrong action
        assertEquals(6, run(Flows.intent("31"), null, 0, 30, true).getInt("errorCode"));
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
    public void stillFaceIsNotLive() throws Exception {
        Bundle result = run(Flows.intent("1"), null, 0, 0, true);
        assertEquals(1, result.getInt("errorCode"));
        assertNotNull(result.getByteArray("liveImage"));
    }
}
