/*
 * LruCache whose size counts each Bitmap in whole kilobytes, so maxSize must be given in KB.
 */
package j.d.a.a.c.a;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap のサイズ(KB)で容量を数える LruCache
 */
public final class a extends LruCache<Object, Bitmap> {

    public a(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Bitmap value) {
        // Integer division: a 200x200 ARGB_8888 bitmap of 160000 bytes counts as 156, and one
        // under 1024 bytes counts as 0.
        return value.getByteCount() / 1024;
    }
}
