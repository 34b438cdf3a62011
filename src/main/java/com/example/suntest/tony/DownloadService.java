/*
 * Downloads an APK from the URL in the start intent to the external storage root, reporting
 * progress through a single notification and toasts on the static activity. onCreate must run
 * first: it sets up the notification manager and, on API 26+, the low-importance channel that
 * notifyMsg posts to. onStartCommand passes the "apkUrl" extra to downloadFile, whose OkHttpUtils
 * FileCallBack calls notifyMsg on progress, error and completion, and calls stopSelf after the
 * last two. Every notification uses id 0, so each one replaces the last. downloadService_act must
 * be non-null before a download starts, because the callbacks use it without a check.
 */
package com.example.suntest.tony;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.example.suntest.MainActivity;
import com.example.suntest.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

/*文件下载服务*/
public class DownloadService extends Service {

    /**
     * Activity used for toasts, as the FileProvider context and to start the installer; this class
     * never assigns it.
     */
    public static MainActivity downloadService_act = null;
    /**
     * The same name is used by the download callback and by getInstallIntent, so the written file
     * and the installed file stay the same.
     */
    public static String appFileName = "appTest_v1.0.apk";
    //Android 8.0以上通知所用的渠道
    private static final String CHANNEL_ID = "download";
    /**
     * Overwritten by each start command, so only the latest URL is kept.
     */
    private String mDownloadUrl;
    //创建通知栏管理工具
    private NotificationManager mNotificationManager;
    //当前通知
    private Notification mNotification;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化通知栏
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that, NotificationCompat ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "文件下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default value returned by super.onStartCommand is sticky, so the system may restart
        // the service with a null intent; then there is no URL and failure is reported.
        if (intent == null){
            //系统重启服务时界面可能已不存在
            if (downloadService_act != null){
                downloadService_act.doToast("获取下载地址失败！请检查网络连接！");
            }
            //通知栏提示下载失败
            notifyMsg("温馨提醒","文件下载失败",0);
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing extra gives null, which is passed on to downloadFile unchanged.
        mDownloadUrl = intent.getStringExtra("apkUrl");
        //开始下载
        downloadFile(mDownloadUrl);
        return super.onStartCommand(intent, flags, startId);
    }

    //实现文件下载
    private void downloadFile(String url) {
        //外部存储不可用时不下载
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Returns without a notification or stopSelf, so the service stays started.
            return;
        }
        // Storage root plus separator; FileCallBack joins it with appFileName to get the target
        // file.
        String path = Environment.getExternalStorageDirectory() + File.separator;
        Log.i("[downloadFile]path:",path);
        OkHttpUtils
                .get()//
                .url(url)//
                .build()//
                .execute(new FileCallBack(path, appFileName) {
                          @Override
                          public void onError(Call call, Exception e) {
                              downloadService_act.doToast("获取下载地址失败！请检查网络连接！");
                              notifyMsg("温馨提醒","文件下载失败",0);
                              stopSelf();
                          }

                          @Override
                          public void onResponse(File response) {
                              downloadService_act.doToast("[阳光考试]"+"已完成下载！");
                              notifyMsg("温馨提醒","文件下载已完成",100);
                              stopSelf();
                          }

                          @Override
                          public void inProgress(float progress, long total) {
                              // progress is a fraction from 0 to 1; for example 0.305 truncates to
                              // 30, and 30 % 10 == 0 gives an update. Every event within the same
                              // whole percent repeats the toast and notification. p is 0 at the
                              // start, and that notification shows no bar. 100 is excluded because
                              // onResponse posts the final state.
                              int p = (int)(progress*100);
                              if (p%10==0 && p<100){
                                  downloadService_act.doToast("最新版本[阳光考试]正在下载..");
                                  notifyMsg("温馨提醒","文件正在下载..",p);
                              }
                          }
                      }
                );
    }

    /**
     * Only 1 to 99 shows a determinate bar out of 100; 0 and 100 or above clear it, and 100 or
     * above also attaches the install intent.
     */
    private void notifyMsg(String title,String msg,int progress){
        //创建通知工具
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID);
        //创建通知工具内容，包含图标、标题、状态文本描述
        builder.setSmallIcon(R.mipmap.ic_launcher_round).setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(title);
        if (progress > 0 && progress < 100){
            //如果进度大于0和小于100显示
            builder.setProgress(100,progress,false);
        }else{
            //其他状态进度不显示
            builder.setProgress(0,0,false);
        }
        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        // The timestamp is refreshed on each update, so the replaced notification shows the latest
        // time.
        builder.setWhen(System.currentTimeMillis());
        //设置通知文本信息
        builder.setContentText(msg);
        //如果下载已完成，设置点击通知后的安装跳转
        if (progress >= 100){
            // getInstallIntent also starts the installer and finishes the activity as it builds
            // the intent, so installing begins without a tap.
            builder.setContentIntent(getInstallIntent());
        }
        //构建通知
        mNotification = builder.build();
        //发布并显示通知
        mNotificationManager.notify(0,mNotification);
    }


    //适配7.0以完成应用安装启动Activity
    private PendingIntent getInstallIntent(){
        // java.io.File collapses the doubled separator, so this resolves to the file FileCallBack
        // wrote.
        String apkPath = Environment.getExternalStorageDirectory() + File.separator + "/" + appFileName;
        File apkFile = new File(apkPath);
        Log.i("+++++++++apkFile",apkFile+"");
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (isAboveAndroid7()) {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Must match the authority of a FileProvider declared in the manifest, or
                // getUriForFile throws.
                String authority = "com.example.suntest.provider";
                Log.i("+++++++++authority",authority);
                Uri apkUri = FileProvider
                        .getUriForFile(downloadService_act, authority, apkFile);
                installIntent.setDataAndType(
                        apkUri,
                        "application/vnd.android.package-archive");
            } else {
                Uri uri = Uri.fromFile(apkFile);
                installIntent.setDataAndType(
                        uri, "application/vnd.android.package-archive");
            }
        } else {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.parse(
                    "file://" + apkFile.getAbsolutePath()),
                    "application/vnd.android.package-archive");
        }
        downloadService_act.startActivity(installIntent);
        downloadService_act.finish();
        // Request code 0 with FLAG_UPDATE_CURRENT updates any existing PendingIntent with the same
        // request code instead of creating a new one.
        return PendingIntent.getActivity(downloadService_act, 0, installIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //版本适配
    //判断当前Android系统版本是否为Android7以上
    public static boolean isAboveAndroid7() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
