/*
 * Passes frames from a pushing producer to a polling consumer. It uses a queue of at most two
 * frames and three reusable NV21-sized buffers, so put never waits on a slow consumer and stale
 * frames are dropped in favour of new ones.
 */
package com.dravelin.ivs.camera;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageProducer extends ImageSource {

    private LinkedBlockingQueue<Item> queue;
    private ConcurrentLinkedQueue<Item> pool;

    protected ImageProducer() {
        queue = new LinkedBlockingQueue<>(2);
        pool = new ConcurrentLinkedQueue<>();
    }

    public ImageProducer(int width, int height) {
        this.width = width;
        this.height = height;
        queue = new LinkedBlockingQueue<>(2);
        pool = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < 3; i++) {
            // NV21 size: a 640x480 frame takes 640*480*3/2 = 460800 bytes.
            pool.offer(new Item(new byte[width * height * 3 / 2]));
        }
    }

    public void put(byte[] data) {
        // Take a free buffer, or reuse the oldest queued frame when none is free
        Item item = null;
        // Spins until a buffer is free; with three buffers, at most two queued and one held by
        // pollData, the wait is brief.
        while (item == null) {
            item = pool.poll();
            if (item == null) {
                item = queue.poll();
            }
        }
        System.arraycopy(data, 0, item.buf, 0, Math.min(data.length, item.buf.length));
        try {
            // When the queue is full, its oldest frame goes back to the pool and the offer is
            // retried, keeping the newest frames.
            while (!queue.offer(item, 1, TimeUnit.MILLISECONDS)) {
                Item oldest = queue.poll();
                if (oldest != null) {
                    pool.offer(oldest);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean pollData(byte[] data, long timeout) {
        Item item = null;
        try {
            item = queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On a timeout it returns false and leaves data untouched.
        if (item == null) return false;
        System.arraycopy(item.buf, 0, data, 0, Math.min(item.buf.length, data.length));
        pool.offer(item);
        return true;
    }

    @Override
    public void start() {
        // Starting discards any frames queued earlier and returns their buffers to the pool.
        stop();
    }

    @Override
    public void stop() {
        while (true) {
            Item item = queue.poll();
            if (item == null) break;
            pool.offer(item);
        }
    }

    private static class Item {
        byte[] buf;

        public Item(byte[] buf) {
            this.buf = buf;
        }
    }
}
