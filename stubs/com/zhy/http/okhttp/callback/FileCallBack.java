/* Stand-in for the com.zhy.http.okhttp library's FileCallBack (see OkHttpUtils): saves a response body
   to destFileDir/destFileName and reports the progress as the bytes arrive. */
package com.zhy.http.okhttp.callback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallBack {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(File response);

    //progress: 已下载的比例(0~1)，total: 文件总字节数
    public abstract void inProgress(float progress, long total);

    public File saveFile(Response response, Handler handler) throws IOException {
        // The destination folder must already exist here; the library's saveFile creates missing
        // folders first.
        File file = new File(destFileDir, destFileName);
        long total = response.body().contentLength();
        long sum = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                sum += n;
                float progress = (float) sum / total;
                handler.post(() -> inProgress(progress, total));
            }
        }
        return file;
    }
}
