/*
 * Loads remote images into ImageViews using two worker threads and an in-memory cache limited by
 * bytes. load tags the view with its source and serves a cache hit at once. Otherwise it queues a
 * download that is read, downsampled, cached and posted to the main thread, where it is applied
 * only if the view still carries that tag. close stops the workers, drops pending posts and
 * empties the cache, and the volatile closed flag makes tasks already running discard their
 * results.
 */
package tv.galvora.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ArtworkLoader implements AutoCloseable {
    /**
     * 2 << 20 is 2 MiB per download; 8 << 20 is the cache budget in bytes as measured by sizeOf.
     */
    private static final int MAX_BYTES = 2 << 20, CACHE_BYTES = 8 << 20;
    private static final int MAX_WIDTH = 480, MAX_HEIGHT = 320;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * When both threads are busy and all 24 queue slots are full, AbortPolicy throws
     * RejectedExecutionException, which load turns into a null return that leaves the view blank.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(24),
            new ThreadPoolExecutor.AbortPolicy());
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Weighing entries by allocated bytes makes CACHE_BYTES a memory bound rather than an
            // entry count.
            return value.getAllocationByteCount();
        }
    };
    private volatile boolean closed;

    Future<?> load(ImageView imageView, String source) {
        // Setting the tag first makes an older task for this reused view see a mismatch and skip
        // it, and clearing the drawable stops the previous image from showing meanwhile.
        imageView.setTag(source);
        imageView.setImageDrawable(null);
        // A Future is returned only when a download was queued; an empty source or a cache hit
        // returns null.
        if (closed || source.isEmpty()) return null;
        Bitmap cached = cache.get(source);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return null;
        }
        // purge frees queue slots held by cancelled tasks before this submit competes for the 24
        // places.
        executor.purge();
        // The task holds only a weak reference, so a queued download does not keep a discarded
        // view alive.
        WeakReference<ImageView> reference = new WeakReference<>(imageView);
        try {
            return executor.submit(() -> {
            Bitmap bitmap = read(source);
            // The interrupt check lets shutdownNow or cancel(true) stop a task before it caches or
            // posts anything.
            if (bitmap == null || closed || Thread.currentThread().isInterrupted()) return;
            cache.put(source, bitmap);
            main.post(() -> {
                ImageView view = reference.get();
                // This runs later on the main thread, so closed and the tag are checked again; the
                // view may have been rebound to another source in between.
                if (!closed && view != null && source.equals(view.getTag()))
                    view.setImageBitmap(bitmap);
            });
        });
        } catch (RejectedExecutionException ignored) {
            return null;
        }
    }

    private Bitmap read(String source) {
        HttpURLConnection connection = null;
        try {
            connection = StreamingConnection.open(new URL(source));
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "GalvoraTV/" + BuildConfig.VERSION_NAME);
            // An unknown Content-Length is reported as -1 and passes this check, so the read loop
            // enforces the limit too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > MAX_BYTES) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    // For example, with 2,090,000 bytes buffered, an 8192-byte chunk would exceed
                    // 2,097,152, so the download is abandoned.
                    if (Thread.currentThread().isInterrupted()
                            || output.size() + count > MAX_BYTES) return null;
                    output.write(buffer, 0, count);
                }
            }
            return decode(output.toByteArray());
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; data that cannot be decoded leaves them
        // non-positive and is rejected below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16384 || bounds.outHeight > 16384) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For example, 1920x1080 fails at sample sizes 1 and 2 (960 > 480) but passes at 4
        // (480x270), so it decodes at about 480x270.
        while (bounds.outWidth / options.inSampleSize > MAX_WIDTH
                || bounds.outHeight / options.inSampleSize > MAX_HEIGHT)
            options.inSampleSize *= 2;
        // RGB_565 uses half the bytes per pixel of ARGB_8888 but has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Setting the flag first makes running tasks bail out. Then workers are interrupted, posts
     * queued on this handler are removed and cached bitmaps are released.
     */
    @Override public void close() {
        closed = true;
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }
}
