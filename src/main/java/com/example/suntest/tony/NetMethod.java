/*
 * Shows network state in the activity title. changeOnlineTitle checks whether any network is
 * connected and sets the title to the app name plus a connected or closed tag, kept in the static
 * sFinalTitle. On API 23+, registerNetworkCallback registers a callback for Wi‑Fi or cellular
 * networks that reruns changeOnlineTitle when capabilities change or a network is lost. The
 * callback keeps the context and activity from the first registration, while act is overwritten by
 * every changeOnlineTitle call.
 */
package com.example.suntest.tony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.example.suntest.R;

public class NetMethod {

    /**
     * Static and shared by all instances; stays empty until changeOnlineTitle first runs.
     */
    public static String sFinalTitle = ""; //动态修改后的完整主访问标题
    /**
     * Loaded from R.string.app_name on first use and then reused, even for a different context.
     */
    public static String sAppName;    // 应用名称，作为标题前缀
    AppCompatActivity act = null;
    public void changeOnlineTitle(Context context, AppCompatActivity activity) {
        act = activity;
        String strMyNet = ""; //存放网络状态
        if (isNetworkAvailable(context)) {
            Log.i("isNetworkAvailable", "==========有网===========");
            strMyNet = "已连接";
        } else {
            Log.i("isNetworkAvailable", "==========无网===========:");
            strMyNet = "已关闭";
        }
        if (sAppName == null)
            sAppName = context.getResources().getString(R.string.app_name);
        String strNetInfo = " [网络状态：" + strMyNet + "]";
        // For example, an app named X with no connection gives "X [网络状态：已关闭]".
        sFinalTitle = sAppName + strNetInfo;

        // Network callbacks arrive off the main thread, so the title is set through runOnUiThread.
        if(act!=null){
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.setTitle(sFinalTitle);
                }
            });
        }

        Log.i("网络状态",sFinalTitle);

    }
    /**
     * 判断网络是否可用
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns true as soon as any listed network is CONNECTED, not just the default
            // network; a null manager or null array counts as offline.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    ConnectivityManager.NetworkCallback mNetworkCallback = null;
    public void registerNetworkCallback(final Context context, final AppCompatActivity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback is created once per instance and reused on later calls.
            if(mNetworkCallback == null){
                mNetworkCallback = new ConnectivityManager.NetworkCallback(){
                    @Override
                    public void onCapabilitiesChanged(Network network,
                                                      NetworkCapabilities networkCapabilities) {
                        Log.i("", "ConnectivityManager onCapabilitiesChanged ");

                        // All three branches do the same thing; the title comes from
                        // isNetworkAvailable, not from the transport type.
                        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            changeOnlineTitle(context, activity);
                        } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            changeOnlineTitle(context, activity);
                        } else {
                            //其他网络包括蓝牙、VPN、LoWPAN等
                            changeOnlineTitle(context, activity);
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.i("", "ConnectivityManager onLost ");
                        changeOnlineTitle(context, activity);
                    }
                };

            }
            // Multiple transport types in one request match a network that has any of them.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            //请求中包含WiFi与移动网络两种传输类型
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            if(mNetworkCallback != null) {
                //注册网络变化回调
                connMgr.registerNetworkCallback(builder.build(), mNetworkCallback);
            }

        }
    }


    private WifiManager mWifiService;//wifi管理对象
    private void changeWiFi(final Context context, boolean enabled){
        Log.i("changeWiFi","进入changeWiFi方法");
        mWifiService = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        //仅在wifi已打开时按参数设置其状态
        if (mWifiService.isWifiEnabled()){
            mWifiService.setWifiEnabled(enabled);
        }
    }

}
