/*
 * Bridges JavaScript running in the activity's WebView to native features: settings, closing and
 * reloading the page, listing and deleting downloaded files, starting downloads and controlling
 * video playback. Methods that act on the activity, its views or the player post a task to the
 * WebView, so the work runs on the thread that owns the view, while most getters answer directly
 * on the bridge's calling thread. The listing methods answer with a JSON string holding body,
 * error, error_code and error_message. On Android M and later the storage methods first check
 * storage permissions. All shared state lives in the wrapped ActivityMain, reached through its
 * webView, loader and player fields.
 */
package app.lorsaza.live;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Методы, доступные JavaScript-коду WebView
 */

class AppJavaScriptProxy { // NOSONAR
    /**
     * Log tag for the file and permission code; log() writes under its own tag instead.
     */
    public static String TAG = "AppJavaScriptProxy";
    /**
     * Activity whose views, player and helper methods every bridge call delegates to; assigned
     * once in the constructor.
     */
    private ActivityMain activity = null;

    /**
     * Constructor
     */
    public AppJavaScriptProxy(ActivityMain activity) {
        this.activity = activity;
    }

    /**
     * The write is posted to the WebView's thread, so this returns to JavaScript before the value
     * is stored, and a getSetting made right after may still see the old value.
     */
    @JavascriptInterface
    public void setSetting(final String name, final String value) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                PluginTools.setSetting(activity, name, value);
            }
        });
    }

    @JavascriptInterface
    public String getSetting(final String name, String defvalue) {
        // For download_folder with an empty default, the public Downloads directory becomes the
        // default, so the page gets a usable folder before one has been saved.
        if ("download_folder".equals(name) && "".equals(defvalue)) {
        defvalue = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }                
        // Read synchronously through the application context rather than the activity.
        return PluginTools.getSetting(ApplicationContext.getAppContext(), name, defvalue);
    }

    @JavascriptInterface
    public void close() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // Cookies are saved before finishing, inside one posted task so that order holds.
                activity.saveCookies();
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void sendLog() {
        // Started directly from the bridge thread with an explicit intent to ActivitySendLog.
        Intent intent = new Intent(activity, ActivitySendLog.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void log(final String msg) {
        Log.d("platform", msg);
    }

    @JavascriptInterface
    public void reload() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // As in close(), cookies are saved before the page reloads.
                activity.saveCookies();
                activity.webView.reload();
            }
        });
    }

    @JavascriptInterface
    public String getAllDownloadFolders() {
        // Lists directories under /mnt as objects whose title is the absolute path, for the page
        // to choose a download folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // The request branch runs only when both storage permissions are denied; it returns an
          // empty list at once and does not retry, so the page must call again after the user
          // answers.
          if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"We need to request for permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return emptyResponse().toString();
          }
        }
        File path = new File("/mnt");

        // A depth of 2 yields children and grandchildren of /mnt, e.g. /mnt/sdcard and
        // /mnt/sdcard/Movies, but not deeper folders.
        List<String> list = getListFiles(path, 2);

       JSONObject response = new JSONObject();
       try {
          JSONArray downloadfolder_list = new JSONArray();
          for (String downloadfolder: list) {
            JSONObject downloadfolder_object = new JSONObject();
            downloadfolder_object.put("title", downloadfolder);
            downloadfolder_list.put(downloadfolder_object);
          }
          response.put("body", downloadfolder_list);
          response.put("error", false);
          response.put("error_code", "200");
          response.put("error_message", "");
       } catch(Exception e) {
            // On a failed put the partly built response is still returned.
            Log.e(TAG, "", e);
       }
       return response.toString();
    }

    @JavascriptInterface
    public String getAllDownloads(String folder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"We need to request for permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return emptyResponse().toString();
          }
        }
        File path = new File(folder);

        // listFiles gives null for a missing, unreadable or non-directory path; the next line
        // turns that into an empty array, so body becomes [].
        File[] files = path.listFiles();
        if (files == null) files = new File[0];

       JSONObject response = new JSONObject();
       try {
          JSONArray file_list = new JSONArray();
          for (File file: files) {
            String title = file.getName();
            // Extensions are matched case-insensitively; subtitle, package and JSON files are not
            // listed as separate entries.
            if (title.toLowerCase().endsWith(".apk")) {
                continue;
            }
            if (title.toLowerCase().endsWith(".srt")) {
                continue;
            }
            if (title.toLowerCase().endsWith(".json")) {
                continue;
            }
            // Only .mp4 loses its extension, e.g. Film.mp4 becomes Film, which deleteDownload
            // turns back into Film.mp4; other files keep their full name.
            if (title.toLowerCase().endsWith(".mp4")) {
                title = title.substring(0, title.length()-4);
            }
            JSONObject file_object = new JSONObject();
            file_object.put("content_type", "movie");
            file_object.put("title", title);
            file_object.put("thumbnail", "");
            file_object.put("plot", "");
            file_object.put("date", "");
            // Size comes from PluginTools with false as the second argument.
            file_object.put("size", PluginTools.humanReadableByteCount(file.length(), false));
            file_object.put("action", "stream_play");
            file_object.put("url", file.getAbsolutePath());
            file_object.put("subtitle_url", file.toURI().toString().replaceAll("\\.mp4$", ".srt").replaceAll("file:/", "file:///"));
            file_object.put("view", "detail_download");
            file_list.put(file_object);
          }
          response.put("body", file_list);
          response.put("error", false);
          response.put("error_code", "200");
          response.put("error_message", "");
       } catch(Exception e) {
            Log.e(TAG, "", e);
       }
       return response.toString();
    }

    @JavascriptInterface
    public void startDownload(final String url, final String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"We need to request for permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            // While a permission request is pending the download is dropped, not queued.
            return;
          }
        }
        // URLs containing sub.php are saved as subtitles named title + .srt, all others as title +
        // .mp4, e.g. " Film " becomes Film.mp4; the trimmed title is also passed to download.
        if (url.indexOf("sub.php") != -1) {
            final String filename = title.trim() + ".srt";
            activity.webView.post(new Runnable() {
                @Override
                public void run() {
                    activity.download(url, title.trim(), filename);
                }
            });
        } else {
        final String filename = title.trim() + ".mp4";
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.download(url, title.trim(), filename);
            }
        });
        }
    }

    @JavascriptInterface
    public void deleteDownload(String folder, String title) {

        // The video and subtitle deletions sit in separate try blocks, so a failure on the video
        // still lets the subtitle removal run.
        try {
            File file = fileInFolder(folder, title + ".mp4");
            if(file.exists()){
                file.delete();
            }
            else {
                // The toast appears only when the video file is absent; a missing subtitle passes
                // silently because delete just returns false.
                Toast.makeText(activity, "No se ha podido borrar el fichero", Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            Toast.makeText(activity, "Se ha producido un error al borrar el fichero", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "", e);                            
        }

        try {
            File file = fileInFolder(folder, title + ".srt");
            file.delete();
        } catch(Exception e) {
            Log.e(TAG, "", e);                            
        }

    }

    /**
     * Resolves name inside folder and throws IOException when the canonical result lies outside
     * it, e.g. ../x.mp4 resolves above folder and is rejected; both sides are canonicalized so ..
     * and symbolic links compare alike.
     */
    private static File fileInFolder(String folder, String name) throws IOException {
        File file = new File(folder, name);
        String base = new File(folder, ".").getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/movies2 from passing the prefix
        // test for /data/movies.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Same shape as the listing responses, with an empty body and no error, returned while a
     * permission request is pending.
     */
    private JSONObject emptyResponse() {
        JSONObject response = new JSONObject();
        JSONArray file_list = new JSONArray();
        try {
          response.put("body", file_list);
          response.put("error", false);
          response.put("error_code", "200");
          response.put("error_message", "");
        } catch(Exception e) {
            Log.e(TAG, "", e);
        }
        return response;
    }

    /**
     * Depth-limited walk returning absolute directory paths, each parent before its
     * subdirectories; times counts levels left, and 0 returns an empty list.
     */
    private List<String> getListFiles(File parentDir, int times) {
        List<String> directories = new ArrayList<String>();
        if (times == 0) {
           return directories;
        }
        // The name array is only logged and otherwise unused.
        String[] fileNames = parentDir.list();
        Log.d(TAG, "fileNames=" + fileNames);    
        File[] files = parentDir.listFiles();
        Log.d(TAG, "files=" + files);    
        if (files == null) {
            return directories;
        }

        for (File file : files) {
            if(file.isDirectory()) {
                // Hidden directories are left out of the result but still searched, so their
                // visible subdirectories can appear.
                if (!file.getName().startsWith(".")) {
                    directories.add(file.getAbsolutePath());
                }
                directories.addAll(getListFiles(file, times - 1));
            }
        }

        return directories;
    }

    @JavascriptInterface
    public void showLoader() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.loader.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the loader but keeps its layout space.
                activity.loader.setVisibility(View.INVISIBLE);
            }
        });
    }

    // VIDEO PLAYBACK

    @JavascriptInterface
    public void videoPlay(final String url) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // The url is handed unchanged to the activity's startPlaying on the WebView's
                // thread.
                activity.startPlaying(url);
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.stopPlaying();
            }
        });
    }

    @JavascriptInterface
    public void videoPause() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // Toggles, so one call serves as a play/pause button: pauses when playing and
                // resumes when paused.
                if (activity.player.getPlayWhenReady()) {
                    activity.player.setPlayWhenReady(false);
                } else {
                    activity.player.setPlayWhenReady(true);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean videoIsPaused() {
        // Read directly on the bridge thread; true whenever playWhenReady is false.
        return !activity.player.getPlayWhenReady();
    }

    @JavascriptInterface
    public long videoGetCurrentTime() {
        // Milliseconds become whole seconds by integer division, e.g. 90500 ms gives 90.
        return activity.player.getCurrentPosition()/1000L;
    }

    @JavascriptInterface
    public long videoGetDuration() {
        return activity.player.getDuration()/1000L;
    }

    @JavascriptInterface
    public void videoSkip(final long increment) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // increment is in seconds and may be negative, e.g. at 30000 ms an increment of
                // -10 seeks to 20000 ms.
                activity.player.seekTo(activity.player.getCurrentPosition() + increment*1000L);
            }
        });
    }

    @JavascriptInterface
    public void nextAudioTrack() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.nextAudioTrack();
            }
        });
    }

    @JavascriptInterface
    public void setCurrentAudioTrack(final int track) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // The track index is passed through unchecked to the activity.
                activity.setCurrentAudioTrack(track);
            }
        });
    }

    @JavascriptInterface
    public String getCurrentAudioTrack() {
        // Both track getters return the activity's string as built, without posting to the
        // WebView's thread.
        return activity.getCurrentAudioTrack();
    }

    @JavascriptInterface
    public String getAllAudioTracks() {
        return activity.getAllAudioTracks();
    }
}
