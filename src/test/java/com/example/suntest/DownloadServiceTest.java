/*
 * Robolectric tests of the update download. Each run launches MainActivity with an apkUrl that
 * points at a MockWebServer and runs the DownloadService the activity asked to start. It then
 * polls notification 0 until its text shows the outcome. One test checks that a successful body
 * lands byte for byte in external storage and opens the package installer once through a content
 * URI. The other checks that nothing is fetched without mounted storage, and that a 404 and later
 * null-intent start commands end in failure.
 */
package com.example.suntest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.example.suntest.tony.DownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Exact toast text expected whenever the download fails.
     */
    private static final String FAILED = "获取下载地址失败！请检查网络连接！";

    @Rule
    public final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private NotificationManager notifications;

    /**
     * Each call builds a fresh activity and service and replaces both fields, so later assertions
     * use the latest pair. The service is built from the very intent the activity passed to
     * startService, with startId 1.
     */
    private DownloadService startDownload() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("apkUrl", server.url("/app.apk").toString());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent started = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Polls 500 times, 20 ms apart, for about 10 s. Each pass drains the main looper so callbacks
     * posted from the OkHttp thread run. It returns notification 0 once its content text equals
     * text exactly, and otherwise fails.
     */
    private Notification await(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(notifications).getNotification(0);
            if (n != null && text.contentEquals(shadowOf(n).getContentText())) {
                return n;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void downloadSavesTheApkAndOpensTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seed 1 gives the same 50000 bytes every run, enough to take seven 8192-byte reads in the
        // stub's saveFile.
        byte[] apk = new byte[50000];
        new Random(1).nextBytes(apk);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        startDownload();
        Notification done = await("文件下载已完成");
        assertNotNull(done.contentIntent);
        assertNotNull(notifications.getNotificationChannel(done.getChannelId()));
        // The APK is expected at the root of external storage under appFileName.
        File saved = new File(Environment.getExternalStorageDirectory(), DownloadService.appFileName);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        Uri uri = installer.getData();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // Only the scheme and authority are compared, so the path inside the provider may change
        // freely.
        assertEquals("content://com.example.suntest.provider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(activity.isFinishing());
        // A second started activity here would mean the installer was opened twice.
        assertNull("the installer opens once", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failuresToastAndNotify() throws Exception {
        // Storage is not marked mounted yet and no response is queued, so any request here would
        // show up in the count.
        startDownload();
        assertEquals("nothing is fetched without external storage", 0, server.getRequestCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub turns a non-success status into onError, the failure path checked below.
        server.enqueue(new MockResponse().setResponseCode(404));
        DownloadService service = startDownload();
        await("文件下载失败");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        // Counting toasts shows that a new one appears, rather than the 404 toast being read
        // again.
        int toasts = ShadowToast.shownToastCount();
        // Cleared first so that await cannot match the failure notification left by the previous
        // start.
        notifications.cancelAll();
        // A null intent with the new startId 2 must also toast and notify failure.
        service.onStartCommand(null, 0, 2);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        await("文件下载失败");

        // With the static activity cleared, only the failure notification is checked, not a toast.
        DownloadService.downloadService_act = null;
        notifications.cancelAll();
        service.onStartCommand(null, 0, 3);
        await("文件下载失败");
    }
}
