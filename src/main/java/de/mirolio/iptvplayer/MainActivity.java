/*
 * Hosts the Capacitor web app, registers the native player plugin and hands hardware back presses
 * to the page's JavaScript. onCreate exposes an exit hook to the page and lets its media start
 * without a touch gesture. onBackPressed ignores presses that follow the last accepted one too
 * closely, then calls the page's remoteBack function if one is defined. Key presses are logged and
 * passed on unchanged.
 */
package de.mirolio.iptvplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // --- Remote control event handling & Back Button ---
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor builds its bridge inside super.onCreate, so plugins have to be registered
        // before that call.
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // Expose nativeExit() to JS as AndroidExit
            webView.addJavascriptInterface(new AndroidBridge(), "AndroidExit");
            
            WebSettings settings = webView.getSettings();
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    // --- Bridge for the Javascript exit call ---
    private class AndroidBridge {
        @JavascriptInterface
        public void nativeExit() {
            // JavascriptInterface methods are called on a WebView background thread, so closing
            // the task is posted to the UI thread.
            runOnUiThread(() -> {
                finishAndRemoveTask();
            });
        }
    }

    // --- Log every key event ---
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("IPTVDebug", "onKeyDown keyCode=" + keyCode + " repeatCount=" + event.getRepeatCount() + " t=" + System.currentTimeMillis());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Only accepted presses update lastBackPressTime, so the 500 ms window counts from the
        // last accepted one: presses at 1000, 1300 and 1600 ms are accepted, ignored and accepted.
        boolean isDebounced = (now - lastBackPressTime < 500);
        Log.d("IPTVDebug", "onBackPressed CALLED t=" + now + " debounced=" + isDebounced);
        if (isDebounced) return;
        lastBackPressTime = now;

        WebView webView = getBridge().getWebView();
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // With a WebView present the default back handling never runs, so the activity does not
        // close here; the page decides, for example by calling AndroidExit.nativeExit, and any
        // error thrown by remoteBack is swallowed.
        webView.evaluateJavascript(
                "(function() { try { if (typeof remoteBack === 'function') remoteBack(); } catch (e) {} })()",
                null);
    }
}
