package com.dralavio.glint.download;

import java.io.File;

import okhttp3.Response;

/**
 * Callbacks of a {@link GlintDownload}; each does nothing unless overridden.
 */
public abstract class GlintDownloadListener {
    public void onStart() {
    }

    public void onSuccess(File result) {
    }

    /** response is null when no HTTP answer came. */
    public void onDownloadFail(Throwable error, Response response) {
    }
}
