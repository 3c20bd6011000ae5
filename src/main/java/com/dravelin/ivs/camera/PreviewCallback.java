/*
 * Receives each raw frame with its pixel format and size.
 */
package com.dravelin.ivs.camera;

public interface PreviewCallback {

    void onPreviewFrame(byte[] data, int format, int width, int height);

}
