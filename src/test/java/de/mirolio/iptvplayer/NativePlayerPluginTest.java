/*
 * Runs the NativePlayer plugin against a real two-second MKV that a local HttpServer serves. Each
 * test posts plugin calls through Page.call and reads the plugin's events in arrival order through
 * Page.event. The tests cover loading with a start offset and a gen tag that events echo back,
 * pause, seek and replay after the end, stop, HTTP failures, pausing and destroying through the
 * activity lifecycle, and audio and subtitle track selection with its error messages.
 */
package de.mirolio.iptvplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class NativePlayerPluginTest {
    private HttpServer server;
    private String stream;

    /** Serves the test's stream (2 s, two PCM audio tracks eng/deu, one SRT track) on 127.0.0.1; anything else is 404. */
    @Before public void serve() throws Exception {
        byte[] mkv;
        try (InputStream in = getClass().getResourceAsStream("/stream.mkv")) { mkv = in.readAllBytes(); }
        // Port 0 lets the system pick a free port, which is then read back into the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/stream.mkv");
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(found ? 200 : 404, found ? mkv.length : -1);
            if (found) x.getResponseBody().write(mkv);
            x.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mkv";
        // Launch must come before listen, because listen posts through the launched activity's
        // WebView and resets the event cursor to the start of its scripts.
        Page.launch();
        Page.listen();
    }

    @After public void close() { server.stop(0); }

    @Test public void loadPlaysFromStartBehindTransparentWebView() throws Exception {
        // startMs 500 means the first timeupdate reports at least 0.5 s, and gen 7 is echoed on
        // each event.
        assertTrue(load(",\"startMs\":500,\"gen\":7").getBoolean("success"));
        assertEquals(7, Page.event("loadstart").getInt("gen"));
        Page.event("canplay");
        Page.event("playing");
        JSONObject tick = Page.event("timeupdate");
        assertEquals(7, tick.getInt("gen"));
        assertTrue(tick.getBoolean("playing"));
        assertTrue(tick.getDouble("position") >= 0.5);
        assertEquals(View.VISIBLE, playerView().getVisibility());
        // A transparent WebView (color 0) lets the PlayerView underneath show through.
        assertEquals(0, shadowOf(Page.webView()).getBackgroundColor());
        assertEquals("url missing", error("load", "{}"));
    }

    @Test public void pauseSeekPlayAndPlayAgainAfterTheEnd() throws Exception {
        load("");
        Page.event("playing");
        Page.call("pause", "{}");
        assertTrue(Page.event("pause").getBoolean("paused"));
        Page.call("seek", "{\"ms\":1500}");
        assertEquals(1.5, Page.event("seeked").getDouble("position"), 0.1);
        Page.call("play", "{}");
        // Playback resumes from 1.5 s in the two-second stream, so it runs to its end.
        assertTrue(Page.event("ended").getBoolean("ended"));
        // Playing after the end restarts from 0 (a seeked event), then playing resumes.
        Page.call("play", "{}");
        assertEquals(0, Page.event("seeked").getDouble("position"), 0.1);
        assertTrue(Page.event("playing").getBoolean("playing"));
    }

    @Test public void stopHidesPlayerAndRestoresBackground() throws Exception {
        load("");
        Page.event("playing");
        Page.call("stop", "{}");
        assertFalse(Page.event("emptied").getBoolean("playing"));
        assertEquals(View.GONE, playerView().getVisibility());
        // While a stream plays the background is 0. After stop it returns to this opaque color.
        assertEquals(0xFF0F1115, shadowOf(Page.webView()).getBackgroundColor());
    }

    @Test public void httpErrorIsSentAsErrorEvent() throws Exception {
        // The path becomes /missing.mkv, which the server answers with 404, expected as code 2004.
        Page.call("load", "{\"url\":\"" + stream.replace("stream", "missing") + "\"}");
        JSONObject error = Page.event("error");
        assertEquals(2004, error.getInt("errorCode"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("errorName"));
        assertFalse(error.getString("errorMessage").isEmpty());
    }

    @Test public void pausedInBackgroundAndReleasedOnClose() throws Exception {
        load("");
        Page.event("playing");
        // Drives the activity lifecycle, so the plugin's reaction to leaving the foreground is
        // observed.
        Page.controller.pause();
        assertTrue(Page.event("pause").getBoolean("paused"));
        Page.controller.stop().destroy();
        assertEquals(Player.STATE_IDLE, playerView().getPlayer().getPlaybackState());
    }

    @Test public void audioLangChoosesTrackAndSelectAudioSwitches() throws Exception {
        // Before any load there is no player to select on.
        assertEquals("no player", error("selectAudio", "{\"group\":0,\"track\":0}"));
        load(",\"audioLang\":\"deu\"");
        JSONArray audio = Page.event("canplay").getJSONArray("audioTracks");
        assertEquals(2, audio.length());
        // Audio tracks take groups 0 (eng) and 1 (deu), and the subtitle takes group 2. Because
        // audioLang is deu, group 1 starts selected.
        JSONObject deu = audio.getJSONObject(1);
        assertEquals("{\"group\":1,\"track\":0,\"label\":\"Deutsch\",\"language\":\"de\",\"channels\":1,"
            + "\"mime\":\"audio\\/raw\",\"forced\":false,\"supported\":true,\"selected\":true}", deu.toString());
        assertFalse(audio.getJSONObject(0).getBoolean("selected"));
        assertEquals(2, Page.call("selectAudio", "{\"group\":0,\"track\":0}").getJSONObject("data").getJSONArray("audioTracks").length());
        assertTrue(Page.event("tracks").getJSONArray("audioTracks").getJSONObject(0).getBoolean("selected"));
        assertEquals("bad group", error("selectAudio", "{\"group\":9,\"track\":0}"));
        // A missing group is rejected the same way as an out-of-range one.
        assertEquals("bad group", error("selectAudio", "{\"track\":0}"));
        assertEquals("bad track", error("selectAudio", "{\"group\":0,\"track\":1}"));
        // Group 2 holds the subtitle track, so selectAudio rejects it by track rather than by
        // group.
        assertEquals("bad track", error("selectAudio", "{\"group\":2,\"track\":0}"));
    }

    @Test public void selectTextTurnsSubtitlesOnAndOff() throws Exception {
        load("");
        JSONObject text = Page.event("canplay").getJSONArray("textTracks").getJSONObject(0);
        assertEquals(2, text.getInt("group"));
        assertFalse(text.getBoolean("selected"));
        // Both group -1 and an absent group turn subtitles off, and each form is tested after
        // turning them back on.
        for (String off : new String[] {"{\"group\":-1}", "{}"}) {
            Page.call("selectText", "{\"group\":2,\"track\":0}");
            assertTrue(Page.event("tracks").getJSONArray("textTracks").getJSONObject(0).getBoolean("selected"));
            Page.call("selectText", off);
            assertFalse(Page.event("tracks").getJSONArray("textTracks").getJSONObject(0).getBoolean("selected"));
        }
        assertEquals("bad group", error("selectText", "{\"group\":9,\"track\":0}"));
        // Group 0 is an audio group, so selectText rejects it.
        assertEquals("bad track", error("selectText", "{\"group\":0,\"track\":0}"));
    }

    private JSONObject load(String more) throws Exception {
        // The extra argument starts with a comma and adds fields inside the same JSON object. An
        // empty string sends only the url.
        return Page.call("load", "{\"url\":\"" + stream + "\"" + more + "}");
    }

    private static String error(String method, String options) throws Exception {
        return Page.call(method, options).getJSONObject("error").getString("message");
    }

    private static PlayerView playerView() {
        // The PlayerView is child 0 of the WebView's parent, so it is drawn first and sits behind
        // the WebView.
        return (PlayerView) ((ViewGroup) Page.webView().getParent()).getChildAt(0);
    }
}
