/*
 * Keeps a private copy of one camera frame together with its format, size, rotation and mirroring.
 */
package com.dravelin.ivs.alg;

import java.io.Serializable;

public class FrameData implements Serializable {
    byte[] data;
    int format;
    int width;
    int height;
    int rotation;
    boolean mirrored;

    public FrameData() {
    }

    public synchronized void fill(byte[] data, int format, int width, int height, int rotation, boolean mirrored) {
        // The buffer is sized from format and dimensions, e.g. NV21 at 640x480 needs 640*480*3/2 =
        // 460800 bytes. The source must be at least that long or arraycopy throws. synchronized
        // keeps concurrent fills from interleaving.
        if (format == ImageSigner.Format_NV21) {
            this.data = new byte[width * height * 3 / 2];
        } else if (format == ImageSigner.Format_RGB888) {
            this.data = new byte[width * height * 3];
        } else if (format == ImageSigner.Format_YUV422) {
            this.data = new byte[width * height * 2];
        }
        System.arraycopy(data, 0, this.data, 0, this.data.length);
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirrored = mirrored;
    }
}
