package ai.lorlatro.voice;

import android.app.Application;

/** Installs the native crash reporter when the process starts. */
public class YaahApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs right after the base Application setup, when the process starts.
        NativeCrashReporter.install(this);
    }
}
