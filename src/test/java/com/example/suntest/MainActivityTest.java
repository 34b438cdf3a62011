/*
 * Robolectric tests of MainActivity launched without an apkUrl extra. They check that the WebView
 * loads the exam URL with JavaScript on and the JsManager bridge attached. They check that
 * getScreenJpg toasts and may finish the activity depending on its argument. They also check that
 * the title follows connectivity, both when NetMethod is called directly and when the registered
 * network callback fires.
 */
package com.example.suntest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.suntest.tony.JsManager;
import com.example.suntest.tony.NetMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets a freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));

    private WebView webView() {
        // setContentView received the WebView itself, so it is the only child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLoadsTheExamPageWithTheBridge() {
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.exam_url), shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getJavascriptInterface("android") instanceof JsManager);
    }

    @Test
    public void bridgeClosesOnOneAndToastsOnTwo() {
        JsManager bridge = (JsManager) shadowOf(webView()).getJavascriptInterface("android");
        // "2" is sent first because it only toasts, which lets the test see isFinishing false
        // before "1" finishes the activity.
        bridge.getScreenJpg("2");
        assertEquals("doJs为2", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        bridge.getScreenJpg("1");
        assertEquals("考试期间请勿打开网络！！！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleShowsTheNetworkState() {
        // Robolectric's default network starts out active, so the first title reads as connected.
        assertEquals("阳光考试 [网络状态：已连接]", activity.getTitle().toString());
        connectivity.setDefaultNetworkActive(false);
        // Calling it again after the shadow changes shows the title is recomputed from current
        // state, not kept from onCreate.
        new NetMethod().changeOnlineTitle(activity, activity);
        assertEquals("阳光考试 [网络状态：已关闭]", activity.getTitle().toString());
    }

    @Test
    public void titleFollowsTheNetwork() {
        // Takes the callback registered during onCreate; the test relies on there being one.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // The shadow's state is changed before each callback call, so the title the callback
        // yields must match that state.
        connectivity.setDefaultNetworkActive(false);
        callback.onLost(ShadowNetwork.newInstance(1));
        assertEquals("阳光考试 [网络状态：已关闭]", activity.getTitle().toString());
        connectivity.setDefaultNetworkActive(true);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        // A Wi-Fi capabilities object is the argument of the change event that should restore the
        // connected title.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi);
        assertEquals("阳光考试 [网络状态：已连接]", activity.getTitle().toString());
    }
}
