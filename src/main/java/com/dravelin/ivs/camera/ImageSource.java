/*
 * Polled frame source: pollData copies a frame into the caller's buffer or reports false.
 */
package com.dravelin.ivs.camera;

public abstract class ImageSource {

    public int width;
    public int height;

    public abstract boolean pollData(byte[] buf, long timeout);
    public abstract void start();
    public abstract void stop();

}
