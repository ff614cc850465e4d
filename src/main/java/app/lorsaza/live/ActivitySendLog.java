/*
 * Dumps the current logcat buffer to a string and offers it as plain text through a share chooser
 * titled with the app name. The activity then finishes at once, so it never stays on screen.
 */
package app.lorsaza.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Scanner;

/**
 * Sends the device log with the app the user picks
 */
public class ActivitySendLog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String log = "";
        try {
            // "-d" dumps the buffer and exits instead of streaming, so the read below ends.
            Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
            // The "\A" delimiter (start of input) makes next() return the whole stream as one
            // token.
            Scanner scanner = new Scanner(logcat.getInputStream()).useDelimiter("\\A");
            log = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            // On failure the chooser still opens, with empty text.
            Log.e(AppJavaScriptProxy.TAG, "", e);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, log);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
        finish();
    }
}
