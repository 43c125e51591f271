package ai.lorlatro.voice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/// Posts a crash report to the controller (`POST /api/crash`) after the process dies. Java
/// exceptions are written to a local file synchronously and then flushed on the next start;
/// real native crashes are delivered from `ApplicationExitInfo` records read on the next start.
/// Failures inside this code are logged, not propagated: crash reporting must never be the crash.
final class NativeCrashReporter {
    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "YaahCrash";
    private static final String DIR = "crash-pending";
    private static final String PREFS = "yaah_native_crash";
    private static final int MAX_CRUMBS = 4;

    /**
     * Guarded by its own monitor, not the class lock: step() runs on lifecycle threads while
     * stage() runs on whichever thread crashed.
     */
    private static final ArrayDeque<String> crumbs = new ArrayDeque<>();
    /**
     * Uses elapsedRealtime so the reported uptime is unaffected by wall-clock changes.
     */
    private static long startedAt;
    private static String version = "?";
    private static String deviceId = "anon";
    /// Version of the previous run, read at install time: exit records describe how that run died.
    private static String prevRunVersion = "";
    private static Context app;
    /**
     * flushing and flushAgain are only read or written under the NativeCrashReporter.class lock.
     */
    private static boolean flushing;
    private static boolean flushAgain;

    private NativeCrashReporter() {}

    /// Install the process-death reporter. Only the first call has an effect.
    static synchronized void install(Application application) {
        // install is static synchronized, so it shares the class lock with flushAsync; a non-null
        // app marks it as installed.
        if (app != null) return;
        app = application.getApplicationContext();
        startedAt = SystemClock.elapsedRealtime();
        version = readVersion(app);
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        // Read before overwriting run_version below; reversing the two lines would make the
        // previous run's version equal the current one. It stays empty on the first run with this
        // store.
        prevRunVersion = prefs.getString("run_version", "");
        prefs.edit().putString("run_version", version).apply();

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the crashing thread, so only the local file write happens here.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                writeJavaCrash(thread, throwable);
            } catch (Throwable writeFailure) {
                Log.w(TAG, "crash file not written", writeFailure);
            }
            // Always reach the previous handler; only kill the process when there is none.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                // Reached only when no earlier handler existed, after killProcess.
                System.exit(10);
            }
        });

        application.registerActivityLifecycleCallbacks(new Lifecycle());
        step("app.create");
        // Uploads files and exit records left by the previous run.
        flushAsync();
    }

    // ---- breadcrumbs ----------------------------------------------------------------------

    /// Record the last lifecycle step so "crashed right after creating" is distinguishable from
    /// "minutes in". Bounded, so memory cannot grow.
    static void step(String name) {
        synchronized (crumbs) {
            crumbs.addLast(name);
            while (crumbs.size() > MAX_CRUMBS) crumbs.removeFirst();
        }
    }

    private static String stage(String thread) {
        String trail;
        synchronized (crumbs) {
            trail = String.join(">", crumbs);
        }
        // Uptime is truncated to whole seconds, e.g. 95,400 ms gives "up=95s".
        return "thread=" + thread + " steps=" + trail + " up=" + ((SystemClock.elapsedRealtime() - startedAt) / 1000) + "s";
    }

    private static String device() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " api" + Build.VERSION.SDK_INT;
    }

    private static String describe(Throwable t) {
        return t.getClass().getName() + ": " + NativeCrashPolicy.scrub(t.getMessage());
    }

    // ---- capture --------------------------------------------------------------------------

    /// Java exception: synchronous local file write — no HTTP on the dying thread, no Web Storage.
    static void writeJavaCrash(Thread thread, Throwable throwable) throws IOException {
        // Walk to the root cause (bounded, guarding against self-causes); its trace is reported.
        Throwable root = throwable;
        // At most 8 hops. A self-cause stops the walk at once; a longer cycle is stopped by the
        // bound.
        for (int depth = 0; depth < 8 && root.getCause() != null && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        String reason = describe(throwable) + (root != throwable ? " <- caused by " + describe(root) : "");
        List<String> frames = new ArrayList<>();
        for (StackTraceElement e : root.getStackTrace()) {
            frames.add(NativeCrashPolicy.frame(e.getClassName(), e.getMethodName(), e.getLineNumber()));
        }
        String text = NativeCrashPolicy.reason("native-crash", reason,
                NativeCrashPolicy.topFrames(frames, NativeCrashPolicy.MAX_FRAMES),
                stage(thread.getName()), device());
        // The "-<pid>-java" part of the file name is what harvestExitReasons matches to skip the
        // exit record of the same process.
        writePending("java", android.os.Process.myPid(), NativeCrashPolicy.body(version, deviceId, text));
    }

    /// Writes a report for a problem the process survived and flushes it right away.
    static void reportNow(String kind, String reason, String action) {
        // Before install there is no context for the pending directory, so the report is dropped.
        if (app == null) return;
        String text = NativeCrashPolicy.reason(kind, reason, null,
                stage(Thread.currentThread().getName()) + " action=" + action, device());
        try {
            writePending("live", android.os.Process.myPid(), NativeCrashPolicy.body(version, deviceId, text));
        } catch (IOException exception) {
            Log.w(TAG, "report not written", exception);
            return;
        }
        flushAsync();
    }

    // ---- pending directory ----------------------------------------------------------------

    private static File dir() {
        File directory = new File(app.getFilesDir(), DIR);
        // A mkdirs failure is only logged; a later write into the directory then fails with
        // IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) Log.w(TAG, "cannot create " + DIR);
        return directory;
    }

    private static void writePending(String tag, int pid, String body) throws IOException {
        // Name format "<millis>-<pid>-<tag>.json", e.g. "<millis>-4321-live.json".
        File file = new File(dir(), System.currentTimeMillis() + "-" + pid + "-" + tag + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static List<String> pendingNames() {
        String[] names = dir().list((d, name) -> name.endsWith(".json"));
        // list() returns null when the directory cannot be read; that becomes an empty list.
        List<String> result = new ArrayList<>(names == null ? new ArrayList<>() : Arrays.asList(names));
        Collections.sort(result); // timestamp-prefixed, so lexicographic == oldest first
        return result;
    }

    // ---- upload ---------------------------------------------------------------------------

    static void flushAsync() {
        synchronized (NativeCrashReporter.class) {
            // A request during a running flush is coalesced: the running thread does one more pass
            // instead of a second thread starting.
            if (flushing) { flushAgain = true; return; }
            flushing = true;
        }
        new Thread(() -> {
            boolean again = true;
            while (again) {
                try {
                    harvestExitReasons();
                } catch (Throwable t) {
                    // Failing to read the exit-reason history must not stop the upload below.
                    Log.w(TAG, "exit reasons not read", t);
                }
                try {
                    uploadPending();
                } catch (Throwable t) {
                    Log.w(TAG, "upload failed", t);
                }
                synchronized (NativeCrashReporter.class) {
                    again = flushAgain;
                    flushAgain = false;
                    // flushing is cleared in the same critical section that reads flushAgain, so a
                    // request arriving just after this check starts a new thread and is not lost.
                    if (!again) flushing = false;
                }
            }
        }, "yaah-crash-flush").start();
    }

    private static void harvestExitReasons() throws IOException {
        // ApplicationExitInfo exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 when no pass has stored a timestamp yet.
        long seenBefore = prefs.getLong("last_exit_ts", 0);
        List<String> pending = pendingNames();
        long newest = seenBefore;
        int emitted = 0;
        // null package means this app's own package, pid 0 means all processes, and at most 16
        // records are returned.
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 16)) {
            // The stored timestamp advances past every listed record, including ones skipped by
            // the per-pass cap.
            newest = Math.max(newest, info.getTimestamp());
            // The matching java file shares the pid, so a java crash and its exit record do not
            // double.
            boolean hasJavaCrash = pending.stream().anyMatch(name -> name.contains("-" + info.getPid() + "-java"));
            // At most MAX_REPORTS_PER_FLUSH exit records are written per pass.
            if (emitted < MAX_REPORTS_PER_FLUSH && NativeCrashPolicy.shouldReportExit(info.getReason(), info.getImportance(),
                    info.getTimestamp(), seenBefore, hasJavaCrash)) {
                // Status is appended only when non-zero; the description is scrubbed like
                // exception messages.
                String reason = NativeCrashPolicy.exitReasonName(info.getReason())
                        + (info.getStatus() != 0 ? " status=" + info.getStatus() : "")
                        + (info.getDescription() != null ? ": " + NativeCrashPolicy.scrub(info.getDescription()) : "");
                List<String> frames = null;
                // Only ANR records carry a readable trace here; others report no frames.
                if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                    frames = NativeCrashPolicy.mainThreadFrames(readTrace(info), NativeCrashPolicy.MAX_FRAMES);
                }
                // PSS and RSS are reported in kB; dividing by 1024 gives whole MB, e.g. 153,600 kB
                // gives "150MB".
                String stage = "exit-record when=" + Instant.ofEpochMilli(info.getTimestamp())
                        + " importance=" + info.getImportance()
                        + " pss=" + (info.getPss() / 1024) + "MB rss=" + (info.getRss() / 1024) + "MB";
                // The version the process was running when it died, not the current one.
                String whenVersion = prevRunVersion.isEmpty() ? version : prevRunVersion;
                String text = NativeCrashPolicy.reason("native-exit", reason, frames, stage, device());
                writePending("exit", info.getPid(), NativeCrashPolicy.body(whenVersion, deviceId, text));
                emitted++;
            }
        }
        // Written only when a newer record was seen.
        if (newest != seenBefore) prefs.edit().putLong("last_exit_ts", newest).apply();
    }

    /// Anti-flood: never keep more than this many pending crash records per flush.
    private static final int MAX_REPORTS_PER_FLUSH = 5;

    private static String readTrace(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int n;
            // Byte-bounded read: a multi-megabyte trace is never materialized, only a prefix of it.
            while ((n = in.read(buf)) > 0 && out.size() < 256 * 1024) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException exception) {
            Log.w(TAG, "anr trace not readable", exception);
            return "";
        }
    }

    private static void uploadPending() {
        List<String> pending = pendingNames();
        // Records beyond the per-flush limit are deleted, not left behind.
        for (String name : NativeCrashPolicy.overflow(pending, MAX_REPORTS_PER_FLUSH)) {
            File dropped = new File(dir(), name);
            if (!dropped.delete()) Log.w(TAG, "cannot drop " + name);
        }
        // Listed again so the batch reflects the deletions above.
        List<String> batch = pendingNames();
        for (String name : batch) {
            File file = new File(dir(), name);
            int status = post(readFile(file));
            // One network failure ends the whole batch; the remaining files wait for the next
            // flush as well.
            if (status < 0) return; // network failure: keep every file for the next flush
            if (NativeCrashPolicy.deleteAfterPost(status)) {
                if (!file.delete()) Log.w(TAG, "cannot delete " + name);
            } else {
                Log.w(TAG, "crash report kept, status " + status);
            }
        }
    }

    private static String readFile(File file) {
        // A record larger than the upload cap is truncated, not failed: the interesting frames
        // are at the top.
        int cap = 16 * 1024;
        // The cast cannot overflow because the size is capped at 16 KiB; a missing file has length
        // 0 and yields "".
        byte[] buffer = new byte[(int) Math.min(file.length(), cap)];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < buffer.length) {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            return new String(buffer, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            Log.w(TAG, "cannot read " + file.getName(), exception);
            return "";
        }
    }

    /// `POST /api/crash`. Returns the HTTP status, or `-1` when the network is down.
    private static int post(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NativeCrashPolicy.ENDPOINT).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not characters, and matches exactly what is written
            // below.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // HTTP error statuses come back as a number here, not as an IOException.
            return connection.getResponseCode();
        } catch (IOException exception) {
            Log.w(TAG, "crash report not sent: " + exception.getClass().getSimpleName());
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode needs API 28 (P); older devices fall back to the int versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            return NativeCrashPolicy.version(info.versionName, code);
        } catch (Exception e) {
            Log.w(TAG, "version unknown", e);
            return "?";
        }
    }

    // ---- activity breadcrumbs -------------------------------------------------------------

    /// Lifecycle observer: each step becomes a breadcrumb, so "crashes soon after pause/resume"
    /// is visible in the report.
    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        private static String name(Activity activity) {
            return activity.getClass().getSimpleName();
        }
        @Override public void onActivityCreated(Activity activity, Bundle bundle) { step(name(activity) + ".create"); }
        @Override public void onActivityStarted(Activity activity) { step(name(activity) + ".start"); }
        @Override public void onActivityResumed(Activity activity) { step(name(activity) + ".resume"); }
        @Override public void onActivityPaused(Activity activity) { step(name(activity) + ".pause"); }
        @Override public void onActivityStopped(Activity activity) { step(name(activity) + ".stop"); }
        @Override public void onActivityDestroyed(Activity activity) { step(name(activity) + ".destroy"); }
        /**
         * Saving state is deliberately not recorded as a breadcrumb.
         */
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    }
}
