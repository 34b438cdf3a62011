/*
 * Runs the app once for a person to read, rather than asserting. Storage is marked mounted and
 * MainActivity is built from a launch intent. The test prints the title and the loaded page, then
 * creates and starts each service the activity asked for. After each one, report prints toasts,
 * notification text, started activities and the saved file's size.
 */
package com.example.suntest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.suntest.tony.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/* The start (see README): the host's part, launching MainActivity as Android does, with the launch extra
   apkUrl when -DapkUrl is given, and printing what came of it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Comes from a JVM system property; without it the launch carries no extra and no service
        // is started.
        String apkUrl = System.getProperty("apkUrl");
        if (apkUrl != null) {
            launch.putExtra("apkUrl", apkUrl);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("title: " + activity.getTitle());
        System.out.println("page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Drains every queued service start; with apkUrl set, the activity queues one
        // DownloadService.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            report(activity);
        }
    }

    // Runs the main looper task by task until the download has ended (or a minute has passed), printing what it shows.
    private static void report(MainActivity activity) throws InterruptedException {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        // Counted rather than compared by text, so two identical toasts in a row are both printed.
        int toasts = 0;
        Notification shown = null;
        String text = "";
        // The loop ends when the text is exactly the completed or failed message, or after 60 s.
        for (long end = System.currentTimeMillis() + 60000;
             !text.matches("文件下载(已完成|失败)") && System.currentTimeMillis() < end; ) {
            // An idle looper means the work is still on OkHttp's thread, so wait for it to post
            // here instead of stopping.
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Tasks run one at a time so each toast and notification change is seen before a later
            // task replaces it.
            looper.runOneTask();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Notification n = shadowOf(notifications).getNotification(0);
            // Compared by reference, and both start as null, so nothing prints until notification
            // 0 first appears; a new object counts as a change even with equal text.
            if (n != shown) {
                shown = n;
                // String.valueOf prints a missing content text as "null" instead of throwing.
                text = String.valueOf(shadowOf(n).getContentText());
                System.out.println("notification: " + text);
            }
        }
        // After a success this lists the installer intent; after a failure it lists nothing.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        File apk = new File(Environment.getExternalStorageDirectory(), DownloadService.appFileName);
        // File.length gives 0 for a missing file, so a download that never started prints 0 bytes.
        System.out.println(apk + ": " + apk.length() + " bytes");
    }
}
