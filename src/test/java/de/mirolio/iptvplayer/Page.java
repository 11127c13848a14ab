package de.mirolio.iptvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The test's side of the app: starts MainActivity as the launcher does and calls the bridge as the web page does. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /** Every script the app evaluated in the WebView: replies and events arrive as window.Capacitor.fromNative(…). */
    static final List<String> scripts = new ArrayList<>();
    static ActivityController<? extends MainActivity> controller;
    private static int nextCallback = 0;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static MainActivity launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView); // the host's WebView
        scripts.clear();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        controller = Robolectric.buildActivity(activity, launch).setup();
        return controller.get();
    }

    static WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    /** Posts a call to NativePlayer as the page's script does and returns the reply. */
    static JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++nextCallback);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlayer\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return await(r -> id.equals(r.optString("callbackId")));
    }

    /** Registers for the plugin's "event" and returns the listener's callback id. */
    static String listen() throws Exception {
        call("addListener", "{\"eventName\":\"event\"}");
        return String.valueOf(nextCallback);
    }

    /** Runs the main looper until a reply or event from the app matches, and returns its JSON. */
    static JSONObject await(Predicate<JSONObject> match) throws Exception {
        for (int waited = 0; waited < 20000; waited += 10) {
            for (String s : scripts) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject reply = new JSONObject(s.substring(28, s.length() - 1));
                if (match.test(reply)) return reply;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        throw new AssertionError("no reply matched; scripts: " + scripts);
    }
}
