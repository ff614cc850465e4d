/*
 * Hosts the web interface in a WebView with JavaScript on and an AppJavaScriptProxy exposed to the
 * page as "platform"; the proxy is built with this activity. The ExoPlayer is created on the first
 * startPlaying call and then reused, so stopPlaying keeps it for the next video. Every audio-track
 * method rebuilds the same list of audio groups from the player's current tracks. Because of that,
 * position i means the same track in getAllAudioTracks, getCurrentAudioTrack and
 * setCurrentAudioTrack.
 */
package app.lorsaza.live;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The app's web interface, with the video playing under it
 */
public class ActivityMain extends Activity {
    WebView webView;
    ProgressBar loader;
    ExoPlayer player;
    private AppJavaScriptProxy proxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        loader = findViewById(R.id.loader);
        proxy = new AppJavaScriptProxy(this);
        // Transparent so the video drawn beneath the page stays visible wherever the page paints
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(proxy, "platform");
        webView.loadUrl(getString(R.string.app_url));
    }

    void saveCookies() {
        // Writes the in-memory cookies to storage now rather than waiting for the periodic write.
        CookieManager.getInstance().flush();
    }

    void download(String url, String title, String filename) {
        // The target folder is the proxy's saved "download_folder" setting, joined with the given
        // file name.
        File file = new File(proxy.getSetting("download_folder", ""), filename);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDestinationUri(Uri.fromFile(file));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    void startPlaying(String url) {
        // The player is made once and bound to the video surface; later calls only swap the media
        // item.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            player.setVideoSurfaceView(findViewById(R.id.video));
        }
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    void stopPlaying() {
        if (player != null) {
            // Only stops playback; the instance is kept so the next startPlaying reuses it.
            player.stop();
        }
    }

    /**
     * Needs a player, so calling any audio-track method before startPlaying throws a
     * NullPointerException.
     */
    private List<Tracks.Group> audioTracks() {
        List<Tracks.Group> audioTracks = new ArrayList<Tracks.Group>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                audioTracks.add(group);
            }
        }
        return audioTracks;
    }

    String getAllAudioTracks() {
        JSONArray languages = new JSONArray();
        for (Tracks.Group group : audioTracks()) {
            languages.put(group.getTrackFormat(0).language);
        }
        return languages.toString();
    }

    String getCurrentAudioTrack() {
        List<Tracks.Group> audioTracks = audioTracks();
        for (int i = 0; i < audioTracks.size(); i++) {
            if (audioTracks.get(i).isSelected()) {
                // Example: with groups [en, es] and es selected, this returns "1".
                return String.valueOf(i);
            }
        }
        return "-1";
    }

    void setCurrentAudioTrack(int track) {
        // An index outside the list throws IndexOutOfBoundsException; the override picks format 0
        // of that group.
        TrackSelectionOverride override = new TrackSelectionOverride(audioTracks().get(track).getMediaTrackGroup(), 0);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setOverrideForType(override).build());
    }

    void nextAudioTrack() {
        int count = audioTracks().size();
        if (count > 0) {
            // Example: two tracks with "1" current gives (1 + 1) % 2 = 0; with none selected, "-1"
            // gives 0, the first track.
            setCurrentAudioTrack((Integer.parseInt(getCurrentAudioTrack()) + 1) % count);
        }
    }
}
