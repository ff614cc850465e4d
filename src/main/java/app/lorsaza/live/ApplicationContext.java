/*
 * Keeps the application context in a static field, set in onCreate, for code that has no Context;
 * it is null before that.
 */
package app.lorsaza.live;

import android.app.Application;
import android.content.Context;

public class ApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
