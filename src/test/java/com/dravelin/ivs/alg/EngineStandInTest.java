/*
 * Checks ImageTranslator's NV21 conversion and the engine's licence refusal through the project's
 * own classes. greyFrame builds a 4x2 frame whose luma counts from 10 to 80 with neutral chroma.
 * Every output pixel is therefore grey, and where each value lands shows how the image was turned
 * or mirrored.
 */
package com.dravelin.ivs.alg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dravelin.ivs.camera.LiveCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine stand-in, reached through the project's own classes. */
@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest {

    /** A 4x2 NV21 frame: grey luma 10..80, neutral chroma. */
    private static byte[] greyFrame() {
        // A 4x2 frame has 8 luma bytes and 4 chroma bytes: one V,U pair for each of its two 2x2
        // blocks.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        for (int i = 0; i < 8; i++) nv21[i] = (byte) (10 * (i + 1));
        for (int i = 8; i < 12; i++) nv21[i] = (byte) 128;
        return nv21;
    }

    private static byte[] rgbOfGrey(int... luma) {
        byte[] rgb = new byte[luma.length * 3];
        // Grey means R, G and B all equal the luma.
        for (int i = 0; i < luma.length; i++) rgb[3 * i] = rgb[3 * i + 1] = rgb[3 * i + 2] = (byte) luma[i];
        return rgb;
    }

    @Test
    public void convertsRotatesAndMirrorsNv21() {
        byte[] rgb = new byte[8 * 3];
        ImageTranslator.yuv2rgb(greyFrame(), rgb, 4, 2, 0, false);
        assertArrayEquals(rgbOfGrey(10, 20, 30, 40, 50, 60, 70, 80), rgb);

        // 90 degrees clockwise: 2 wide, 4 high
        ImageTranslator.yuv2rgb(greyFrame(), rgb, 4, 2, 90, false);
        // The input rows are 10..40 and 50..80. Turned clockwise, the image is 2 wide, and its
        // first row reads the bottom-left 50 and then the top-left 10.
        assertArrayEquals(rgbOfGrey(50, 10, 60, 20, 70, 30, 80, 40), rgb);
        // 270 degrees, then mirrored left-right
        ImageTranslator.yuv2rgb(greyFrame(), rgb, 4, 2, 270, true);
        // Turning by 270 gives rows 40,80 / 30,70 / 20,60 / 10,50, and mirroring swaps each pair.
        assertArrayEquals(rgbOfGrey(80, 40, 70, 30, 60, 20, 50, 10), rgb);
        ImageTranslator.yuv2rgb(greyFrame(), rgb, 4, 2, 180, false);
        // 180 degrees reverses the whole sequence.
        assertArrayEquals(rgbOfGrey(80, 70, 60, 50, 40, 30, 20, 10), rgb);
    }

    @Test
    public void convertsColourToRgbAndArgb() {
        // one 2x2 block of Y 81, V 240, U 90: a red (BT.601, full range)
        byte[] nv21 = {81, 81, 81, 81, (byte) 240, 90};
        byte[] rgb = new byte[12];
        ImageTranslator.yuv2rgb(nv21, rgb, 2, 2, 0, false);
        // The tolerance of 2 allows for rounding in the conversion.
        assertEquals(238, rgb[0] & 0xFF, 2);
        assertEquals(14, rgb[1] & 0xFF, 2);
        assertEquals(14, rgb[2] & 0xFF, 2);
        int[] argb = new int[4];
        ImageTranslator.yuv2argb(nv21, 2, 2, argb);
        // argb[3] is the last pixel. All four pixels share the same Y, U and V, so it must equal
        // pixel 0's RGB packed with full alpha.
        assertEquals(0xFF000000 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF), argb[3]);
    }

    @Test
    public void licenceIsExpiredAndInitRefused() {
        // A refused licence shows up as expire date "0" and as LiveException code 3 with message
        // THID_LIC_ERROR:3.
        assertEquals("0", LiveCamera.getExpireDate("any licence"));
        try {
            new LiveDetector(RuntimeEnvironment.getApplication(), "any licence", "key");
            fail("the stand-in engine must refuse the licence");
        } catch (LiveException e) {
            assertEquals(3, e.getCode());
            assertEquals("THID_LIC_ERROR:3", e.getMessage());
        }
    }
}
