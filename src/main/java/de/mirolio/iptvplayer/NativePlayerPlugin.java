/*
 * Plays video natively for the web layer as the "NativePlayer" Capacitor plugin, with Media3
 * ExoPlayer drawing into a PlayerView placed behind the WebView. The first load builds the player
 * and view, and later calls reuse them. Every plugin method does its work on the UI thread and,
 * apart from load, acts only when a player exists. Player callbacks are translated into
 * HTML-media-style event names. Each event goes out under the single "event" listener name
 * together with a snapshot of position, duration, tracks and the caller's gen value, and while
 * playing a 250 ms ticker adds timeupdate events.
 */
package de.mirolio.iptvplayer;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.List;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Null until the first load; it is created together with the player.
     */
    private PlayerView view;
    private ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset by load so that loadedmetadata and durationchange fire only on the first READY state
     * of each loaded item.
     */
    private boolean metadataSent = false;
    /**
     * Copied from the last load call and echoed in every snapshot, which lets the page match each
     * event to the load that produced it.
     */
    private int gen = 0;

    /**
     * Reposts itself every 250 ms on the main looper and stops once the player is null;
     * removeCallbacks on pause, end, stop and destroy ends the chain.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            emit("timeupdate");
            handler.postDelayed(this, 250);
        }
    };

    // --- Player und PlayerView erstellen / bestehenden verwenden ---
    private void ensurePlayer() {
        // Player and view are built only once and reused by every later load.
        if (player != null) return;

        // User Agent vom WebView übernehmen
        WebView wv = getBridge().getWebView();
        // Stream requests carry the same user agent as the WebView.
        String userAgent = wv.getSettings().getUserAgentString();

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // Decoder fallback lets Media3 try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(getContext())
            .setEnableDecoderFallback(true);

        // Passing true with the audio attributes makes the player manage audio focus itself.
        player = new ExoPlayer.Builder(getContext(), renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(getContext(), http)))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true)
            .build();

        // Alle Untertitel standardmäßig deaktivieren
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());

        player.addListener(new Player.Listener() {
            // Puffer/Bereit-Status zurückgeben
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) emit("waiting");
                else if (state == Player.STATE_READY) {
                    // canplay is sent on every READY, including after rebuffering, while the two
                    // metadata events are sent only once per load.
                    if (!metadataSent) { metadataSent = true; emit("loadedmetadata"); emit("durationchange"); }
                    emit("canplay");
                } else if (state == Player.STATE_ENDED) { handler.removeCallbacks(ticker); emit("ended"); }
            }
            // Play/Pause an das Web melden
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) { emit(ready ? "play" : "pause"); }
            @Override public void onIsPlayingChanged(boolean playing) {
                // Removing before posting keeps only one ticker chain alive; when playback stops,
                // a single final timeupdate carries the settled position.
                handler.removeCallbacks(ticker);
                if (playing) { emit("playing"); handler.post(ticker); } else emit("timeupdate");
            }
            // Seeks weiterleiten
            @Override public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int reason) {
                // Only seeks raise seeked; other discontinuities such as automatic transitions are
                // not forwarded.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) emit("seeked");
            }
            // Wiedergabefehler an das Web melden
            @Override public void onPlayerError(PlaybackException e) {
                JSObject d = new JSObject();
                d.put("errorCode", e.errorCode);
                d.put("errorName", e.getErrorCodeName());
                // String.valueOf turns a null message into the text "null" instead of leaving the
                // field absent.
                d.put("errorMessage", String.valueOf(e.getMessage()));
                emit("error", d);
            }
            // The page reads the new track lists from the snapshot attached to the tracks event.
            @Override public void onTracksChanged(Tracks tracks) { Log.d("IPTVPlayer", "tracksChanged audio=" + audioTracks()); emit("tracks"); }
        });

        view = new PlayerView(getContext());
        view.setUseController(false);          // Controller-UI vollständig deaktivieren
        // Without focus or clicks, remote-control navigation and taps stay with the WebView in
        // front.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        view.setShutterBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.BLACK);
        // View-Skalierung auf Fit stellen (Resize-Mode)
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setPlayer(player);
        // Vordergrundstil des Untertitelfensters anpassen (Standardstil des Systems überschreiben)
        if (view.getSubtitleView() != null) {
            // Embedded caption styles are ignored so that the style set below applies to every
            // subtitle stream.
            view.getSubtitleView().setApplyEmbeddedStyles(false);
            view.getSubtitleView().setStyle(new CaptionStyleCompat(
                Color.WHITE,                           // Textfarbe
                0x99000000,                            // Hintergrund ~60% schwarz
                Color.TRANSPARENT,                     // Fensterfarbe transparent
                CaptionStyleCompat.EDGE_TYPE_NONE,     // keine Ränder
                Color.BLACK,                           // Randfarbe (wenn Ränder gesetzt)
                null));                                // Standardschrift
            view.getSubtitleView().setFractionalTextSize(0.05863f);
            view.getSubtitleView().setBottomPaddingFraction(0.07f);
        }
        // Stays hidden until load calls setVisible(true).
        view.setVisibility(View.GONE);

        // hinter dem WebView einfügen (Index 0 im selben Parent)
        ViewGroup parent = (ViewGroup) wv.getParent();
        // Index 0 draws the view beneath the WebView, so the video shows only where the page is
        // transparent; this needs the WebView's parent to be a ViewGroup.
        parent.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setVisible(boolean onNative) {
        WebView wv = getBridge().getWebView();
        // The view can still be null when stop runs before any load, but the WebView background is
        // changed either way.
        if (view != null) view.setVisibility(onNative ? View.VISIBLE : View.GONE);
        // Transparent WebView while the native player is shown, so the video behind it is visible;
        // otherwise the app's dark background.
        wv.setBackgroundColor(onNative ? Color.TRANSPARENT : Color.parseColor("#0F1115"));
    }

    // --- an Web senden ---
    private JSObject snapshot() {
        JSObject s = new JSObject();
        // Before any player exists the snapshot is empty, so an event sent then carries only its
        // type.
        if (player == null) return s;
        long dur = player.getDuration();
        s.put("position", player.getCurrentPosition() / 1000.0);
        // Milliseconds become seconds, for example 90500 becomes 90.5; an unknown duration
        // (C.TIME_UNSET) is reported as -1.
        s.put("duration", dur == C.TIME_UNSET ? -1 : dur / 1000.0);
        s.put("buffered", player.getBufferedPosition() / 1000.0);
        // paused reflects the play request, not actual output, so during buffering after play both
        // paused and playing are false.
        s.put("paused", !player.getPlayWhenReady());
        s.put("playing", player.isPlaying());
        s.put("ended", player.getPlaybackState() == Player.STATE_ENDED);
        s.put("audioTracks", audioTracks());
        s.put("textTracks", tracksOfType(C.TRACK_TYPE_TEXT));
        s.put("gen", gen);
        return s;
    }

    private JSArray audioTracks() {
        return tracksOfType(C.TRACK_TYPE_AUDIO);
    }

    // Enumerate tracks as {group, track, label, language, channels, mime, forced, supported, selected}.
    private JSArray tracksOfType(int type) {
        JSArray list = new JSArray();
        if (player == null) return list;
        // gi counts groups of every type, so the reported group index is the position in
        // getCurrentTracks().getGroups() that selectAudio and selectText look up. With groups
        // [video, audio, audio, text], the audio entries get groups 1 and 2 and the text entry
        // gets group 3.
        int gi = 0;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() == type) {
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    JSObject t = new JSObject();
                    t.put("group", gi);
                    t.put("track", i);
                    t.put("label", f.label);
                    t.put("language", f.language);
                    // An unknown channel count is reported as 0, and the mime field falls back to
                    // the codecs string.
                    t.put("channels", f.channelCount == Format.NO_VALUE ? 0 : f.channelCount);
                    t.put("mime", f.sampleMimeType != null ? f.sampleMimeType : f.codecs);
                    t.put("forced", (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0);
                    t.put("supported", g.isTrackSupported(i));
                    t.put("selected", g.isTrackSelected(i));
                    list.put(t);
                }
            }
            gi++;
        }
        return list;
    }

    // --- Public API (called from JS) ---

    @PluginMethod
    public void load(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { call.reject("url missing"); return; }
        // readLong yields 0 for missing keys, so startMs and gen default to 0; audioLang may be
        // null.
        long startMs = readLong(call, "startMs");
        final int g = (int) readLong(call, "gen");
        final String lang = call.getString("audioLang");

        getActivity().runOnUiThread(() -> {
            ensurePlayer();
            this.gen = g;
            metadataSent = false;
            // Clears manual track choices left from the previous item and disables subtitles
            // again, so each new stream starts without subtitles.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setPreferredAudioLanguage(lang).build()); // apply preference before Ready -> first track is already correct
            // A negative start position is clamped to 0.
            player.setMediaItem(MediaItem.fromUri(url), Math.max(0, startMs));
            player.prepare();
            player.setPlayWhenReady(true);
            setVisible(true);
            emit("loadstart");
            // Resolves as soon as preparation starts; success or failure of loading arrives later
            // as events.
            call.resolve();
        });
    }

    @PluginMethod public void play(PluginCall call)  {
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                // After the end, play rewinds to 0 so that playback restarts instead of doing
                // nothing.
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                player.play();
            }
            call.resolve();
        });
    }
    @PluginMethod public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> { if (player != null) player.pause(); call.resolve(); });
    }
    @PluginMethod public void seek(PluginCall call)  {
        long ms = readLong(call, "ms");
        getActivity().runOnUiThread(() -> { if (player != null) player.seekTo(Math.max(0, ms)); call.resolve(); });
    }
    @PluginMethod public void stop(PluginCall call) {
        // stop keeps the player for reuse instead of releasing it; it only empties the playlist
        // and hides the view.
        getActivity().runOnUiThread(() -> {
            handler.removeCallbacks(ticker);
            if (player != null) { player.stop(); player.clearMediaItems(); }
            setVisible(false);
            emit("emptied");
            call.resolve();
        });
    }

    // group/track from tracksOfType(AUDIO)/tracksOfType(TEXT); audioLang is used at load-time
    @PluginMethod public void selectAudio(PluginCall call) {
        // A missing group becomes -1 and is rejected as "bad group"; a missing track becomes 0.
        final int g = call.getData().has("group") ? (int) readLong(call, "group") : -1;
        final int t = (int) readLong(call, "track");
        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("no player"); return; }
            List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
            if (g < 0 || g >= groups.size()) { call.reject("bad group"); return; }
            Tracks.Group grp = groups.get(g);
            // The group must be an audio group, and the track index must lie inside it.
            if (grp.getType() != C.TRACK_TYPE_AUDIO || t < 0 || t >= grp.length) { call.reject("bad track"); return; }
            Log.d("IPTVPlayer", "selectAudio group=" + g + " track=" + t + " format=" + grp.getTrackFormat(t));
            // The new override replaces any earlier audio choice, while the language preference
            // from load stays in the parameters.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), t))
                .build());
            JSObject out = new JSObject();
            out.put("audioTracks", audioTracks());
            call.resolve(out);
        });
    }

    // Subtitles: a negative or missing group disables all text tracks
    @PluginMethod public void selectText(PluginCall call) {
        final int g = call.getData().has("group") ? (int) readLong(call, "group") : -1;
        final int t = (int) readLong(call, "track");
        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("no player"); return; }
            // A missing or negative group turns subtitles off entirely.
            if (g < 0) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
                call.resolve();
                return;
            }
            List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
            if (g >= groups.size()) { call.reject("bad group"); return; }
            Tracks.Group grp = groups.get(g);
            if (grp.getType() != C.TRACK_TYPE_TEXT || t < 0 || t >= grp.length) { call.reject("bad track"); return; }
            Log.d("IPTVPlayer", "selectText group=" + g + " track=" + t + " format=" + grp.getTrackFormat(t));
            // Text tracks are re-enabled first, because load and the branch above leave the text
            // type disabled.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), t))
                .build());
            call.resolve();
        });
    }

    // --- Utilities ---
    private static long readLong(PluginCall call, String key) {
        // Values that are absent or not numeric give 0, and fractional numbers are truncated, so
        // 1500.7 becomes 1500.
        Object v = call.getData().opt(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
    private void emit(String type) { emit(type, null); }
    private void emit(String type, JSObject extra) {
        // Fields from extra are copied after the snapshot, so they overwrite snapshot fields with
        // the same name.
        JSObject data = snapshot();
        data.put("type", type);
        if (extra != null) {
            Iterator<String> it = extra.keys();
            while (it.hasNext()) { String k = it.next(); data.put(k, extra.opt(k)); }
        }
        // Every event uses the single listener name "event", and the page tells events apart by
        // their type field.
        notifyListeners("event", data);
    }

    /**
     * Playback is paused when the activity pauses, and nothing resumes it automatically.
     */
    @Override protected void handleOnPause() { super.handleOnPause(); if (player != null) player.pause(); }
    @Override protected void handleOnDestroy() { super.handleOnDestroy(); handler.removeCallbacks(ticker);
        // Setting the player to null after release stops the ticker and makes the API methods
        // treat the player as absent.
        if (player != null) { player.release(); player = null; } }
}
