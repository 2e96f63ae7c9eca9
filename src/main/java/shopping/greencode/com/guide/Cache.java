package shopping.greencode.com.guide;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Кэш изображений по строковому ключу (адрес или "id-номер"), ограниченный восьмой частью памяти
 */
public class Cache {
    LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public Bitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // A failed load hands in null, which is simply not kept.
        if (bitmap != null) bitmaps.put(key, bitmap);
    }
}
