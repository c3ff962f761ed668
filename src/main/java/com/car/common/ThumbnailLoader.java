/*
 * Serves thumbnails from a memory cache keyed by style and path; on a miss it queues a decode on a
 * single background thread and returns null. The decode task stores the bitmap and posts to the
 * main thread to tell every listener, which is the cue to call getThumbnail again. A file that
 * fails to decode is recorded and is not tried again.
 */
package com.car.common;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.car.common.util.DecodeThread;
import com.car.common.util.FileTypes;
import com.car.common.util.Task;
import com.car.common.util.TaskMatcher;
import com.car.control.browser.ImageDecoder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thumbnails of the phone's photos and videos, made in the background and kept in memory. A miss
 * returns null and queues the file; listeners hear on the main thread when it is ready. The style
 * picks the size: 1 small, 2 medium, 3 large.
 */
public class ThumbnailLoader {
    private static final String TAG = "CarSvc_ThumbnailLoader";
    /**
     * Indexed by style, so styles 0 and 1 both use 96 pixels; an out-of-range style falls back to
     * 512.
     */
    private static final int[] STYLE_SIDES = {96, 96, 256, 512};

    private static ThumbnailLoader instance;

    public interface ThumbnailListener {
        void onThumbnailLoaded(String folderPath, String cacheKey, int style, Bitmap bitmap);
    }

    private final List<ThumbnailListener> listeners = new CopyOnWriteArrayList<ThumbnailListener>();
    /**
     * Sized by bitmap bytes: at 4 bytes per pixel a 512 by 512 thumbnail takes 1 MiB, so about
     * sixteen of them fill the cache.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Guarded by its own lock because callers read it while the decode thread adds to it; entries
     * are never removed.
     */
    private final Set<String> failed = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DecodeThread thread = new DecodeThread("ThumbnailLoader");

    public static synchronized ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    private ThumbnailLoader() {
        thread.setDaemon(true);
        thread.start();
    }

    public void addListener(ThumbnailListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThumbnailListener listener) {
        listeners.remove(listener);
    }

    /** The thumbnail of the file cacheKey (its full path) in folderPath, or null while it loads. */
    public Bitmap getThumbnail(String folderPath, String cacheKey, int style) {
        // Style 2 for /sdcard/a.jpg gives "2:/sdcard/a.jpg", so each size of a file is cached and
        // tracked separately.
        String key = style + ":" + cacheKey;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (failed) {
            if (failed.contains(key)) {
                return null;
            }
        }
        LoadTask task = new LoadTask(folderPath, cacheKey, style, key);
        // Queues only when the thread reports no matching task; LoadTask.accepts matches tasks by
        // this key.
        if (!thread.containsTask(task)) {
            thread.addTask(task);
        }
        return null;
    }

    private static Bitmap decode(String path, int side) {
        if (FileTypes.getFileType(path) == FileTypes.FILE_TYPE_VIDEO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                Bitmap frame = retriever.getFrameAtTime();
                if (frame == null) {
                    return null;
                }
                // Shrinks the frame so its longer side is at most side, and never enlarges it. A
                // 1920 by 1080 frame at side 256 scales by 0.133 to 256 by 144, and each side
                // stays at least 1.
                float scale = Math.min(1f, side * 1f / Math.max(frame.getWidth(), frame.getHeight()));
                return Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
                        Math.max(1, (int) (frame.getHeight() * scale)), true);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    // Errors on release are swallowed so they cannot replace the result already
                    // chosen.
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        // Non-video files go to ImageDecoder, passing side times side, which is 65536 for side
        // 256.
        return ImageDecoder.decodeBitmap(-1, side * side, path);
    }

    private class LoadTask implements Task, TaskMatcher {
        final String folderPath;
        final String cacheKey;
        final int style;
        final String key;

        LoadTask(String folderPath, String cacheKey, int style, String key) {
            this.folderPath = folderPath;
            this.cacheKey = cacheKey;
            this.style = style;
            this.key = key;
        }

        @Override
        public boolean accepts(Task task) {
            return task instanceof LoadTask && key.equals(((LoadTask) task).key);
        }

        @Override
        public void execute() {
            int side = STYLE_SIDES[style >= 0 && style < STYLE_SIDES.length ? style : 3];
            final Bitmap bitmap = decode(cacheKey, side);
            if (bitmap == null) {
                Log.w(TAG, "no thumbnail for " + cacheKey);
                synchronized (failed) {
                    failed.add(key);
                }
                return;
            }
            // The cache is filled on the decode thread, so a getThumbnail call may find the bitmap
            // before listeners hear of it.
            cache.put(key, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread; listeners get the bitmap itself, so they can show
                    // it even if the cache evicts it later.
                    for (ThumbnailListener listener : listeners) {
                        listener.onThumbnailLoaded(folderPath, cacheKey, style, bitmap);
                    }
                }
            });
        }

        @Override
        public void cancel() {
        }
    }
}
