/* Part of the Glide replacement (see Glide.java): starts requests. */
package com.bumptech.glide;

import android.content.Context;

import java.io.File;

public final class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** Downloads the model (a URL) into the cache directory, or reuses an earlier download. */
    public RequestBuilder<File> download(Object model) {
        return new RequestBuilder<File>(context, File.class).load(model);
    }
}
