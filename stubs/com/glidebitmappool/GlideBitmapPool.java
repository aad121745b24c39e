// Stand-in for GlideBitmapPool (bitmap reuse pool): a pool of its own, a glide LruBitmapPool of the given size.
package com.glidebitmappool;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

public class GlideBitmapPool {
    private static volatile LruBitmapPool pool;

    public static void initialize(int maxSize) {
        pool = new LruBitmapPool(maxSize);
    }

    public static void trimMemory(int level) {
        LruBitmapPool current = pool;
        if (current != null) {
            current.trimMemory(level);
        }
    }
}
