/* Part of the Glide replacement (see Glide.java): starts requests. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public final class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** Loads the model (a file) as a bitmap. */
    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context, Bitmap.class);
    }

    /** Downloads the model (a URL) into the cache directory, or reuses an earlier download. */
    public RequestBuilder<File> download(Object model) {
        return new RequestBuilder<File>(context, File.class).load(model);
    }
}
