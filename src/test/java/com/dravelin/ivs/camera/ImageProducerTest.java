/*
 * Checks ImageProducer's buffering: it keeps only the two newest frames, and start discards any
 * that are still pending.
 */
package com.dravelin.ivs.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageProducerTest {

    private static byte[] frame(int value) {
        byte[] data = new byte[2 * 2 * 3 / 2];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }

    @Test
    public void keepsTheTwoNewestFramesAndStartDrainsThem() {
        ImageProducer producer = new ImageProducer(2, 2);
        byte[] out = new byte[6];
        for (int i = 1; i <= 4; i++) producer.put(frame(i));
        // the oldest frames were dropped, never the producer blocked
        assertTrue(producer.pollData(out, 10));
        assertArrayEquals(frame(3), out);
        assertTrue(producer.pollData(out, 10));
        assertArrayEquals(frame(4), out);
        assertFalse(producer.pollData(out, 10));

        producer.put(frame(5));
        producer.start();
        // Frame 5 was put before start, so start discarded it.
        assertFalse(producer.pollData(out, 10));
    }
}
