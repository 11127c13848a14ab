/*
 * Drives MainActivity under Robolectric with Page standing in for the WebView, checking that
 * launch registers the NativePlayer plugin and the AndroidExit script interface and allows media
 * playback without a user gesture. It also checks that the page's exit call finishes the activity,
 * that back presses become at most one remoteBack() script per half second, and that key presses
 * are logged. Each test starts from Page.launch(), which also clears the recorded scripts.
 */
package de.mirolio.iptvplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {

    @Test public void launchBringsUpBridgeWithPlayerAndExit() throws Exception {
        MainActivity activity = Page.launch();
        WebView webView = Page.webView();
        assertNotNull(activity.getBridge().getPlugin("NativePlayer"));
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidExit"));
    }

    @Test public void pageExitFinishesTheActivity() throws Exception {
        MainActivity activity = Page.launch();
        Object exit = shadowOf(Page.webView()).getJavascriptInterface("AndroidExit");
        Method nativeExit = exit.getClass().getMethod("nativeExit");
        // Lets the reflective call go through even when the interface object's class is not
        // public.
        nativeExit.setAccessible(true);
        nativeExit.invoke(exit);
        assertTrue(activity.isFinishing());
    }

    /**
     * Instruments the app's own classes so their clock reads follow ShadowSystemClock.
     */
    @Config(instrumentedPackages = "de.mirolio.iptvplayer")
    @Test public void backRunsRemoteBackOncePerHalfSecond() throws Exception {
        MainActivity activity = Page.launch();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the clock starts near 0 here, far past it on a device
        activity.onBackPressed();
        // Trace: the first press at 1.0 s runs remoteBack(). The press at 1.4 s is within 500 ms
        // and is dropped. The press at 2.0 s is more than 500 ms past both, so it runs again.
        assertEquals(1, Page.scripts.stream().filter(s -> s.contains("remoteBack()")).count());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        activity.onBackPressed();
        assertEquals(1, Page.scripts.stream().filter(s -> s.contains("remoteBack()")).count());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        activity.onBackPressed();
        assertEquals(2, Page.scripts.stream().filter(s -> s.contains("remoteBack()")).count());
    }

    @Test public void keyDownIsLoggedThenHandledAsDefault() throws Exception {
        MainActivity activity = Page.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // Activity's own handling consumes back
        // Code 4 is KEYCODE_BACK, so the press was logged before the activity handled it.
        assertTrue(ShadowLog.getLogsForTag("IPTVDebug").stream()
            .anyMatch(l -> l.msg.contains("keyCode=4 repeatCount=0")));
    }
}
