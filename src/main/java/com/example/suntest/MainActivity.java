/*
 * Shows the exam page in a WebView with JavaScript on and a JsManager exposed to the page under
 * the name android. It sets the title from the network state and registers a callback to keep it
 * current. It records this activity in DownloadService's static field, and when launched with an
 * apkUrl extra it starts DownloadService with that URL.
 */
package com.example.suntest;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.suntest.tony.DownloadService;
import com.example.suntest.tony.JsManager;
import com.example.suntest.tony.NetMethod;

/*考试主界面：网页、JS接口、网络状态标题与新版本下载*/
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsManager(this), "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.exam_url));
        DownloadService.downloadService_act = this;
        NetMethod netMethod = new NetMethod();
        netMethod.changeOnlineTitle(this, this);
        netMethod.registerNetworkCallback(this, this);
        //带有新版本下载地址启动时，开始下载
        String apkUrl = getIntent().getStringExtra("apkUrl");
        if (apkUrl != null) {
            // The URL is forwarded under the same extra key, apkUrl, so the service receives
            // exactly what the launch intent carried.
            startService(new Intent(this, DownloadService.class).putExtra("apkUrl", apkUrl));
        }
    }

    public void doToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
