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
    private static String listener;
    private static int seen;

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
        String id = post(method, options);
        return reply(await(0, r -> id.equals(r.optString("callbackId"))));
    }

    private static String post(String method, String options) {
        String id = String.valueOf(++nextCallback);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlayer\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** Registers for the plugin's "event" as the page does; the listener's call stays open. */
    static void listen() {
        listener = post("addListener", "{\"eventName\":\"event\"}");
        seen = 0;
    }

    /** Waits for the next event of this type after the last one awaited, and returns its data. */
    static JSONObject event(String type) throws Exception {
        seen = await(seen, r -> listener.equals(r.optString("callbackId")) && type.equals(r.optJSONObject("data").optString("type"))) + 1;
        return reply(seen - 1).getJSONObject("data");
    }

    /** Runs the main looper until a reply or event matches, and returns where it stands in the scripts. */
    private static int await(int from, Predicate<JSONObject> match) throws Exception {
        for (int waited = 0; waited < 20000; waited += 10) {
            for (int i = from; i < scripts.size(); i++) {
                if (scripts.get(i).startsWith("window.Capacitor.fromNative(") && match.test(reply(i))) return i;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        throw new AssertionError("nothing matched in " + scripts);
    }

    private static JSONObject reply(int i) throws Exception {
        String s = scripts.get(i);
        return new JSONObject(s.substring(28, s.length() - 1));
    }
}
