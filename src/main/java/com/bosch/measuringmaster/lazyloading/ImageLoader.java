package com.bosch.measuringmaster.lazyloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads preview pictures from files into image views off the UI thread. Until a picture is there
 * (or when it is missing) the view shows the placeholder resource; decoded pictures are kept in a
 * memory cache. A view that got another path meanwhile (recycled grid cell) keeps its new one.
 */
public class ImageLoader {

    /** Longest side a preview is decoded to. */
    private static final int MAX_PREVIEW_SIZE = 512;

    /**
     * Static, so every loader shares one cache; it is created once, under the class lock, by the
     * first constructor.
     */
    private static LruCache<String, Bitmap> sMemoryCache;

    /**
     * Weak keys let views that are gone drop out; the value is the path each view should show now.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        synchronized (ImageLoader.class) {
            if (sMemoryCache == null) {
                // An eighth of the heap, counted in kilobytes.
                int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
                sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Counted in kilobytes like the cache size; e.g. a 512x384 ARGB_8888
                        // picture has 2048 row bytes and counts 2048 * 384 / 1024 = 768.
                        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                    }
                };
            }
        }
        // Each loader has its own pool, decoding up to three pictures at once.
        executorService = Executors.newFixedThreadPool(3);
    }

    /**
     * Shows the picture at the path in the view; the placeholder (a drawable or colour resource)
     * shows while it loads and stays when there is no picture.
     */
    public void DisplayImage(String path, ImageView imageView, int stubId) {
        if (TextUtils.isEmpty(path)) {
            // Forgetting the view makes a load still running for its old path drop its result
            // instead of covering the placeholder.
            imageViews.remove(imageView);
            imageView.setImageResource(stubId);
            return;
        }
        imageViews.put(imageView, path);
        Bitmap bitmap = sMemoryCache.get(key(path));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(stubId);
            executorService.submit(new PhotoLoader(path, imageView, stubId));
        }
    }

    /** The cache key: the path and the file's last change, so an edited picture loads again. */
    private static String key(String path) {
        // A missing file gives 0 here, so once the file appears it gets a new key.
        return path + '@' + new File(path).lastModified();
    }

    /** Decodes the file scaled down to at most MAX_PREVIEW_SIZE; null when it is no picture. */
    private static Bitmap decodeFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size. When that fails the sizes stay below the limit, scale stays 1 and
        // the full decode returns null.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int scale = 1;
        // Halves while the halved size still reaches the limit; e.g. 4000x3000 gives scale 4
        // (1000x750), since 4000 / 8 = 500 is below 512.
        while (bounds.outWidth / (scale * 2) >= MAX_PREVIEW_SIZE || bounds.outHeight / (scale * 2) >= MAX_PREVIEW_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Whether the view was given another path since the load started. */
    private boolean imageViewReused(ImageView imageView, String path) {
        String current = imageViews.get(imageView);
        // A missing entry also counts as reused: the view was cleared with an empty path.
        return current == null || !current.equals(path);
    }

    private class PhotoLoader implements Runnable {
        private final String path;
        private final ImageView imageView;
        private final int stubId;

        PhotoLoader(String path, ImageView imageView, int stubId) {
            this.path = path;
            this.imageView = imageView;
            this.stubId = stubId;
        }

        @Override
        public void run() {
            // Skips the decode when the view has already moved on.
            if (imageViewReused(imageView, path)) {
                return;
            }
            final Bitmap bitmap = decodeFile(new File(path));
            if (bitmap != null) {
                // Failed decodes are not cached, so the next request tries the file again.
                sMemoryCache.put(key(path), bitmap);
            }
            // Views may only be changed on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again: the view may have been given another path while decoding.
                    if (imageViewReused(imageView, path)) {
                        return;
                    }
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(stubId);
                    }
                }
            });
        }
    }
}
