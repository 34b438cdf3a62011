/*
 * Bridge object for WebView JavaScript: getScreenJpg("1") shows a toast and finishes the activity
 * given to the constructor, "2" shows a toast, and any other value is only logged.
 */
package com.example.suntest.tony;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class JsManager {

    public AppCompatActivity act = null;
    public JsManager(AppCompatActivity act){
        this.act = act;
    }

    Handler handlerJs = new Handler();
    //供网页JS调用：参数为1时退出，为2时弹出提示
    @JavascriptInterface
    public void getScreenJpg(String msg) {
        Log.d("js=====msg====","url: "+msg);
        handlerJs.obtainMessage(1,"ok").sendToTarget();
        if("1".equals(msg)){
            exitApp();
        }else if("2".equals(msg)){
            doToast("doJs为2");
        }

    }

    private void exitApp() {

        doToast("考试期间请勿打开网络！！！");
        // Called on the WebView's JavaScript thread, not the UI thread.
        act.finish();
    }

    private void doToast(String msg) {
        Toast.makeText(act.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
