/*
 * Downloads one URL to a file through a shared OkHttp client and reports start, success or failure
 * to a listener. download creates the holder, mainThread chooses where callbacks run, and execute
 * enqueues the call asynchronously. Each callback goes through deliver, which either posts it to
 * the main looper or runs it inline on OkHttp's callback thread. The body is streamed straight
 * into the file rather than held in memory.
 */
package com.dralavio.glint.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a URL to a file on OkHttp: {@code GlintDownload.download(url, path).execute(listener)}.
 */
public final class GlintDownload {
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final String savePath;
    /**
     * deliver reads this each time a callback fires, so set it before execute.
     */
    private boolean mainThread = true;

    private GlintDownload(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public static GlintDownload download(String url, String savePath) {
        return new GlintDownload(url, savePath);
    }

    /** Whether the listener is called on the main thread (the default) or on the download's own. */
    public GlintDownload mainThread(boolean mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public void execute(GlintDownloadListener listener) {
        // onStart goes through deliver too, so with the main-thread default it is posted and may
        // run after execute has returned.
        deliver(listener::onStart);
        sClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> listener.onDownloadFail(e, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // A non-2xx status becomes an IOException so it takes the same failure
                        // path as a write error. For example, a 404 is reported as "HTTP 404"
                        // along with the response.
                        throw new IOException("HTTP " + r.code());
                    }
                    File file = new File(savePath);
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(r.body().source());
                    }
                    deliver(() -> listener.onSuccess(file));
                } catch (IOException e) {
                    deliver(() -> listener.onDownloadFail(e, response));
                }
            }
        });
    }

    private void deliver(Runnable callback) {
        if (mainThread) {
            sMainHandler.post(callback);
        } else {
            callback.run();
        }
    }
}
