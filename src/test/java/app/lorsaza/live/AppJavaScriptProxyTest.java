/*
 * Robolectric tests that drive the "platform" proxy taken from the activity's WebView and check
 * its effects on the activity, shadowed system services and a temporary folder. Each test starts a
 * fresh activity. Proxy calls that post work to the main thread are followed by idle() before
 * asserting. Storage tests grant WRITE_EXTERNAL_STORAGE first; without it, the proxy answers with
 * empty JSON and requests a permission. Playback tests register fake media with ShadowMediaPlayer
 * and ShadowMediaExtractor, which the ExoPlayer stub reads.
 */
package app.lorsaza.live;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppJavaScriptProxyTest {
    /**
     * Used both as the fake media source and as a download URL whose ".mp4" ending sets the saved
     * file's extension.
     */
    private static final String VIDEO = "http://localhost/v.mp4";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityMain activity;
    private AppJavaScriptProxy platform;
    private String path;

    @Before
    public void openApp() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Taken from the WebView's shadow, so it is the same proxy instance the page sees.
        platform = (AppJavaScriptProxy) shadowOf(activity.webView).getJavascriptInterface("platform");
        path = folder.getRoot().getPath();
    }

    /**
     * Runs the tasks queued on the main looper without advancing the clock.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensThePage() {
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.app_url), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void keepsSettings() {
        platform.setSetting("quality", "hd");
        idle();
        assertEquals("hd", platform.getSetting("quality", "sd"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The test never saves a download folder, yet it expects the public Downloads directory
        // back despite the "" default.
        assertEquals(downloads.getPath(), platform.getSetting("download_folder", ""));
    }

    @Test
    public void closes() {
        platform.close();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloads() {
        platform.reload();
        idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void showsAndHidesTheLoader() {
        platform.hideLoader();
        idle();
        assertEquals(View.INVISIBLE, activity.loader.getVisibility());
        platform.showLoader();
        idle();
        assertEquals(View.VISIBLE, activity.loader.getVisibility());
    }

    @Test
    public void sendsTheLog() {
        platform.log("first");
        platform.log("second");
        platform.sendLog();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivitySendLog sender = Robolectric.buildActivity(ActivitySendLog.class, started).setup().get();
        // The chooser intent carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(sender).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The proxy's log calls must reach logcat as debug lines tagged "platform", in call order.
        assertTrue(text, text.contains("D/platform: first\nD/platform: second\n"));
        assertTrue(sender.isFinishing());
    }

    @Test
    public void storageCallsAskForPermissionFirst() {
        // Empty result envelope: no entries, no error, code "200".
        String empty = "{\"body\":[],\"error\":false,\"error_code\":\"200\",\"error_message\":\"\"}";
        assertEquals(empty, platform.getAllDownloadFolders());
        assertEquals(empty, platform.getAllDownloads(path));
        platform.startDownload(VIDEO, "Title");
        idle();
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        // The download is not enqueued, and a permission request with code 2 is made instead.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void listsDownloadFoldersTwoLevelsDeep() throws Exception {
        grantStorage();
        // nanoTime gives a folder name that is unique to each run.
        File top = new File("/mnt/test-" + System.nanoTime());
        File old = new File(top, "movies/old");
        old.mkdirs();
        String folders = platform.getAllDownloadFolders().replace("\\/", "/");
        // Cleanup runs before the assertions, so a failing assertion leaves no folders behind.
        old.delete();
        old.getParentFile().delete();
        top.delete();
        // The top folder and its child are listed, but the grandchild is not, which is two levels
        // deep.
        assertTrue(folders, folders.contains(top + "\"") && folders.contains(top + "/movies\""));
        assertFalse(folders.contains(old.getPath()));
    }

    @Test
    public void listsDownloads() throws Exception {
        grantStorage();
        // Four 2048-byte files, of which only the .mp4 counts as a download, titled by its name
        // without the extension.
        for (String name : new String[] {"Movie.mp4", "Movie.srt", "update.apk", "list.json"}) {
            Files.write(folder.newFile(name).toPath(), new byte[2048]);
        }
        JSONArray body = new JSONObject(platform.getAllDownloads(path)).getJSONArray("body");
        assertEquals(1, body.length());
        assertEquals("Movie", body.getJSONObject(0).getString("title"));
        // 2048 bytes is formatted with binary units, as humanReadableByteCount does.
        assertEquals("2.0 KiB", body.getJSONObject(0).getString("size"));
        // A folder that does not exist gives an empty body, not an error.
        assertTrue(platform.getAllDownloads(path + "/x").contains("\"body\":[]"));
    }

    @Test
    public void startsDownloadsIntoTheDownloadFolder() {
        grantStorage();
        platform.setSetting("download_folder", path);
        // The expected paths show that titles are trimmed and that the second URL, which has no
        // .mp4 ending, is saved as .srt.
        platform.startDownload(VIDEO, " Title ");
        platform.startDownload("http://localhost/sub.php?id=1", " Title ");
        idle();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals("Title", shadowOf(downloads.getRequest(0)).getTitle());
        assertEquals(path + "/Title.mp4", shadowOf(downloads.getRequest(0)).getDestination().getPath());
        assertEquals(path + "/Title.srt", shadowOf(downloads.getRequest(1)).getDestination().getPath());
    }

    @Test
    public void deletesDownloads() throws Exception {
        File movie = folder.newFile("Title.mp4");
        File subtitles = folder.newFile("Title.srt");
        // One call removes both the .mp4 and the .srt with that title.
        platform.deleteDownload(path, "Title");
        assertFalse(movie.exists() || subtitles.exists());
        // Deleting again finds nothing and shows the "could not delete" toast.
        platform.deleteDownload(path, "Title");
        assertEquals("No se ha podido borrar el fichero", ShadowToast.getTextOfLatestToast());
        File outside = folder.newFile("x.mp4");
        // A title containing "../" must not reach outside the folder; the file survives and a
        // different error toast is shown.
        platform.deleteDownload(folder.newFolder("in").getPath(), "../x");
        assertTrue(outside.exists());
        assertEquals("Se ha producido un error al borrar el fichero", ShadowToast.getTextOfLatestToast());
    }

    private void play(MediaFormat... tracks) {
        DataSource media = DataSource.toDataSource(VIDEO);
        // Duration 60000 ms with no preparation delay, so playback is ready after one idle().
        ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (MediaFormat track : tracks) {
            ShadowMediaExtractor.addTrack(media, track, new byte[0]);
        }
        platform.videoPlay(VIDEO);
        idle();
    }

    @Test
    public void playsVideo() {
        play();
        assertFalse(platform.videoIsPaused());
        // The proxy reports whole seconds: 60000 ms gives 60.
        assertEquals(60, platform.videoGetDuration());
        // Advances the fake clock 5 s; the shadow player's position follows the clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, platform.videoGetCurrentTime());
        platform.videoPause();
        idle();
        assertTrue(platform.videoIsPaused());
        // A second videoPause resumes playback, and the skip then moves 5 s + 10 s to 15 s.
        platform.videoPause();
        platform.videoSkip(10);
        idle();
        assertFalse(platform.videoIsPaused());
        assertEquals(15, platform.videoGetCurrentTime());
        platform.videoStop();
        idle();
        // After stop, the player reports a duration of 0.
        assertEquals(0, platform.videoGetDuration());
    }

    private static MediaFormat audio(String language) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        return format;
    }

    @Test
    public void switchesAudioTracks() {
        // One video and two audio tracks; only the audio ones are listed, and the first is
        // selected by default.
        play(MediaFormat.createVideoFormat("video/avc", 640, 360), audio("en"), audio("es"));
        assertEquals("[\"en\",\"es\"]", platform.getAllAudioTracks());
        assertEquals("0", platform.getCurrentAudioTrack());
        platform.setCurrentAudioTrack(1);
        idle();
        assertEquals("1", platform.getCurrentAudioTrack());
        // From track 1 of 2, next wraps around to 0.
        platform.nextAudioTrack();
        idle();
        assertEquals("0", platform.getCurrentAudioTrack());
    }
}
