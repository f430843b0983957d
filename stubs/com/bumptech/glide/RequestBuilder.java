/*
 * Part of the Glide replacement (see Glide.java): one request, run on a background pool. A bitmap
 * is decoded from its file, turned upright by its EXIF orientation and scaled to fit the asked
 * size with its aspect kept; nothing is cached in memory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public final class RequestBuilder<T> {
    private static final ExecutorService sPool = Executors.newCachedThreadPool();
    private static final OkHttpClient sClient = new OkHttpClient();

    private final Context context;
    private final Class<T> type;
    private Object model;

    RequestBuilder(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> skipMemoryCache(boolean skip) {
        return this;
    }

    /**
     * The strategy is ignored here, unlike Glide, where it decides what the disk cache stores;
     * downloads are always kept and reused, and bitmaps are never cached.
     */
    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public FutureTarget<T> submit() {
        return submit(this::downloadFile);
    }

    public FutureTarget<T> submit(int width, int height) {
        return submit(() -> decodeBitmap(width, height));
    }

    private Bitmap decodeBitmap(int width, int height) throws IOException {
        // Only a File model works here; any other model fails with a ClassCastException inside the
        // future, while Glide also loads URLs and URIs.
        String path = ((File) model).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
            && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        Matrix matrix = new Matrix();
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Mirrored EXIF orientations (flip, transpose, transverse) are drawn unmirrored and
        // unrotated here, while Glide applies all eight orientations.
        matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
            : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
            : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        RectF upright = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(upright);
        float scale = Math.min(width / upright.width(), height / upright.height());
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private FutureTarget<T> submit(Callable<Object> work) {
        Target<T> target = new Target<>(() -> type.cast(work.call()));
        sPool.execute(target);
        return target;
    }

    private File downloadFile() throws Exception {
        String url = String.valueOf(model);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
        // Files here are never evicted, unlike Glide's size-limited LRU disk cache.
        File dir = new File(context.getCacheDir(), "image_manager_disk_cache");
        File file = new File(dir, String.format("%040x", new BigInteger(1, digest)));
        if (file.length() > 0) {
            return file;
        }
        dir.mkdirs();
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            File part = new File(dir, file.getName() + ".part");
            try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                sink.writeAll(response.body().source());
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        }
        return file;
    }

    private static final class Target<R> extends FutureTask<R> implements FutureTarget<R> {
        Target(Callable<R> callable) {
            super(callable);
        }
    }
}
