/* Stand-in for the com.zhy.http.okhttp library, which no registry here serves: only what DownloadService calls.
   A GET through OkHttp whose body the FileCallBack saves; every callback comes on the main thread. */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;

    public static OkHttpUtils get() {
        return new OkHttpUtils();
    }

    public OkHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Returns this same object, where the library's GetBuilder.build() gives a separate
     * RequestCall.
     */
    public OkHttpUtils build() {
        return this;
    }

    public void execute(final FileCallBack callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError(call, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    File file = callback.saveFile(r, mainHandler);
                    mainHandler.post(() -> callback.onResponse(file));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
