package dev.garririo.android;

import android.app.Application;

/** Application-scope initialization that runs before any Activity or Service. */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Runs in Application.onCreate so the log file and crash handlers exist before any
        // Activity or Service starts.
        DiagLog.init(this);
    }
}
