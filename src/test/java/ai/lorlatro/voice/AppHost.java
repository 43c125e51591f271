package ai.lorlatro.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.Predicate;

/**
 * Robolectric as the app's Android host, and the web page's part: calls go to the bridge's
 * androidBridge handler as native-bridge.js posts them, and the answers that the bridge evaluates
 * in the WebView come back in order.
 */
final class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** Every script that the bridge evaluated, in order. */
    static final List<String> SCRIPTS = new ArrayList<>();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    MessageHandler handler;
    private boolean finished;
    private int read = 0;
    /** Every answer and event that came, in order, and how far next has read them. */
    final List<JSONObject> seen = new ArrayList<>();
    private int cursor = 0;
    private int callbacks = 0;
    private ShadowActivity.PermissionsRequest answered;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        follow();
    }

    /** Follows the system's activity: after it recreated MainActivity, the page reloads there and
     *  calls go to the new bridge. Returns "recreated" or "finished" when that happened since the
     *  last look, else null. */
    String follow() {
        if (controller.get() != activity) {
            String change = activity == null ? null : "recreated";
            activity = controller.get();
            handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
            return change;
        }
        if (finished || !activity.isFinishing()) return null;
        finished = true;
        return "finished";
    }

    /** Starts MainActivity as the launcher does; the application is already created. Each start is
     *  a new process: the voice runtime that a former one made is gone. */
    static AppHost start() {
        synchronized (SCRIPTS) { SCRIPTS.clear(); }
        setStatic(VoiceCallRuntimeHolder.class, "runtime", null);
        CallKeepAliveService.HOLDERS.clear();
        synchronized (RECOVERIES) { RECOVERIES.clear(); }
        java.util.HashMap<?, ?> fileRoots = getStatic(androidx.core.content.FileProvider.class, "sCache");
        synchronized (fileRoots) { fileRoots.clear(); }
        ShadowAudioRecord.setSource(MICROPHONE);
        // Robolectric's MediaPlayer plays any file for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Every uncaught exception that ended a process: the system's part when an app dies. */
    static final List<Throwable> DEATHS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The render-gone guard's recovery history, which outlives an activity within a process. */
    private static final java.util.ArrayDeque<Long> RECOVERIES = getStatic(NativeRenderGoneGuard.class, "recent");

    /** The app's next start in a new process, on the same device and storage: YaahApplication is
     *  created again (the crash reporter installs anew), then MainActivity. */
    AppHost restart() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // The old process ends with its services, and what it asked of the system is done.
        runServices();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        setStatic(NativeCrashReporter.class, "app", null);
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            DEATHS.add(error);
            keepExitRecord(ApplicationExitInfo.REASON_CRASH, error.toString(), null);
        });
        activity.getApplication().onCreate();
        return start();
    }

    /** The record that the system keeps of how the current process ended, as
     *  ActivityManager.getHistoricalProcessExitReasons lists it, newest first. */
    private static void keepExitRecord(int reason, String description, String trace) {
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setPid(android.os.Process.myPid())
            .setReason(reason)
            .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            .setTimestamp(System.currentTimeMillis())
            .setDescription(description)
            .setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)))
            .build());
    }

    /** How long the main thread may block before the system takes the app as not responding. */
    static final long ANR_MILLIS = 5000;

    /** The system ended the process for not responding (ANR): nothing of the app runs on. */
    static final class NotResponding extends Error {
        NotResponding() { super("ANR"); }
    }

    /** Android's clock, watched as the system watches the main thread: a task that sleeps on it for
     *  ANR_MILLIS or more ends the process for ANR, and the exit record's trace is the main thread's
     *  stack where it blocked, from that task to the looper. */
    @Implements(SystemClock.class)
    public static class Watchdog extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (millis < ANR_MILLIS || !Looper.getMainLooper().isCurrentThread()) {
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            ShadowPausedSystemClock.sleep(ANR_MILLIS);
            StringBuilder dump = new StringBuilder("\"main\" prio=5 tid=1 Sleeping\n");
            boolean blocked = false;
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                // Above SystemClock.sleep are the host's frames; below the task, Robolectric's looper.
                if (!blocked && !frame.getClassName().startsWith("android.")) continue;
                if (frame.getClassName().startsWith("org.robolectric.")) break;
                blocked = true;
                dump.append("  at ").append(frame.getClassName()).append('.').append(frame.getMethodName())
                    .append('(').append(frame.getFileName() == null ? "Unknown Source" : frame.getFileName())
                    .append(frame.getLineNumber() > 0 ? ":" + frame.getLineNumber() : "").append(")\n");
            }
            keepExitRecord(ApplicationExitInfo.REASON_ANR, "Input dispatching timed out", dump.toString());
            throw new NotResponding();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: the stand-in servers run first, so every TLS client of the app trusts them, and
     *  the app runs as a process whose deaths the host notes rather than one that ends the JVM. */
    static AppHost startWithStandIns() throws Exception {
        StandIns.voice();
        return start().restart();
    }

    /** Posts a plugin call as the page does and returns its callback id. */
    String call(String pluginId, String methodName, JSONObject options) {
        String callbackId = String.valueOf(++callbacks);
        try {
            JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options)
                .put("type", "message");
            handler.postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return callbackId;
    }

    /** Runs the app until the answer to callbackId arrives, the app waits on the user, or the time
     *  runs out; returns the answers and events that came, in order. */
    List<JSONObject> await(String callbackId, long millis) {
        List<JSONObject> came = new ArrayList<>();
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> batch = step();
            came.addAll(batch);
            for (JSONObject message : batch) {
                if (callbackId != null && callbackId.equals(message.optString("callbackId"))) return came;
            }
            if (callbackId != null && waitsOnUser()) return came;
        }
        return came;
    }

    /** The answer to callbackId, waiting up to millis. */
    JSONObject answer(String callbackId, long millis) {
        int from = cursor;
        JSONObject answer = next(m -> callbackId.equals(m.optString("callbackId")), millis);
        cursor = from;
        return answer;
    }

    /** Lets 10 ms pass, in real time for the app's threads and on Android's clock, and returns the
     *  answers evaluated since the last look. */
    List<JSONObject> step() {
        sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        runServices();
        List<JSONObject> out = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (; read < SCRIPTS.size(); read++) {
                String script = SCRIPTS.get(read);
                if (!script.startsWith(FROM_NATIVE)) continue;
                try {
                    JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    out.add(message);
                    seen.add(message);
                } catch (JSONException e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        return out;
    }

    /** The app's services that the system runs, by class name. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startIds = 0;

    /** The system's part for services: runs the ones asked to start, ends the ones asked to stop
     *  or that stopped themselves. */
    @SuppressWarnings("unchecked")
    void runServices() {
        ShadowApplication system = shadowOf(activity.getApplication());
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startIds);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** The next answer or event, after the last one that next returned, that passes test. */
    JSONObject next(Predicate<JSONObject> test, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            for (; cursor < seen.size(); cursor++) {
                if (test.test(seen.get(cursor))) return seen.get(cursor++);
            }
            if (System.currentTimeMillis() >= deadline) return null;
            step();
        }
    }

    /** The data of the next event of a listener whose field key holds value. */
    JSONObject nextEvent(String listenerId, String key, String value, long millis) {
        JSONObject event = next(m -> listenerId.equals(m.optString("callbackId"))
            && value.equals(m.optJSONObject("data") == null ? null : m.optJSONObject("data").optString(key)), millis);
        return event == null ? null : event.optJSONObject("data");
    }

    /** A permission prompt or an activity for a result is open. */
    boolean waitsOnUser() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        return (request != null && request != answered) || shadow.peekNextStartedActivityForResult() != null;
    }

    /** Answers the open permission prompt as the user would. */
    void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("No permission prompt is open");
        answered = request;
        // The prompt is the permission controller's activity, started for a result.
        shadowOf(activity).getNextStartedActivityForResult();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Delivered as the system's permission controller returns it, so the activity also
        // learns that no request is in flight any more.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** The microphone: silence, or speech-like sound while the user speaks, in real time. */
    static final Microphone MICROPHONE = new Microphone();

    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private volatile int speech = 0;
        private long phase = 0;

        /** The user speaks for millis (at 16 kHz). */
        void speak(int millis) { speech = millis * 16; }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            sleep(Math.max(1, size / 16));
            for (int i = 0; i < size; i++, phase++) {
                boolean voiced = speech > 0;
                if (voiced) speech--;
                data[offset + i] = voiced ? (short) (9000 * Math.sin(phase * 2 * Math.PI * 220 / 16000)) : 0;
            }
            return size;
        }
    }

    /** An uncaught exception on an app thread, as a crash in the app's own work would throw. */
    static void crash(String message) throws InterruptedException {
        Thread worker = new Thread(() -> { throw new IllegalStateException(message); }, "worker");
        worker.start();
        worker.join();
    }

    /** The system's report that the current activity's WebView renderer crashed; returns whether
     *  the app handled it. */
    boolean renderGone() {
        MainActivity current = controller.get();
        return renderGone(current.getBridge().getWebViewClient(), current.getBridge().getWebView());
    }

    private static boolean renderGone(WebViewClient client, WebView view) {
        return client.onRenderProcessGone(view, new android.webkit.RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        });
    }

    /** The user's finger on a view: down, up or cancel (the system took the gesture). */
    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    /** The user presses Home: the activity is paused and stopped. */
    void home() {
        controller.pause().stop();
    }

    /** The user opens the app from the launcher: the stopped activity comes back, or, when its task
     *  was removed, a new MainActivity starts in the running process and its page loads. */
    void open() {
        if (activity.isDestroyed()) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = null;
            finished = false;
            follow();
        } else if (activity.getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            controller.restart().resume();
        }
    }

    /** The user swipes the app away in the recent apps: the task is removed, its activity finishes,
     *  and each running service of the app hears onTaskRemoved with the task's root intent. */
    void removeTask() {
        activity.finish();
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.get().onTaskRemoved(controller.getIntent());
        }
        runServices();
    }

    /** Another app (an incoming phone call) takes or gives back audio focus: the system tells the
     *  listener of the app's last focus request, if it holds one. */
    static void audioFocus(int change) {
        ShadowAudioManager.AudioFocusRequest request =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        if (request != null) request.listener.onAudioFocusChange(change);
    }

    /** An output device of this AudioDeviceInfo type plugged in or out: the system tells the app's
     *  AudioDeviceCallbacks, and offers it for calls while it is in. */
    static void plug(int type, boolean in) {
        AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        if (in) {
            AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
            shadowOf(manager).addAvailableCommunicationDevice(device, false);
            shadowOf(manager).addOutputDevice(device, true);
            return;
        }
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() != type) continue;
            shadowOf(manager).removeAvailableCommunicationDevice(device, false);
            shadowOf(manager).removeOutputDevice(device, true);
        }
    }

    /** The device's default network now has this transport (a NetworkCapabilities.TRANSPORT_ name,
     *  such as wifi or cellular), with internet and metered or not: the system hands the
     *  capabilities to the app's network callbacks. */
    static void network(String transport, boolean metered) throws ReflectiveOperationException {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.class
            .getField("TRANSPORT_" + transport.toUpperCase(java.util.Locale.ROOT)).getInt(null));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!metered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), capabilities);
        }
    }

    /** What the camera app takes: an empty JPEG. */
    static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    /** The user's answer in an activity that the app started for a result; returns its intent. */
    Intent answerActivity(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("No activity was started for a result");
        if (resultCode == Activity.RESULT_OK && MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            // The camera app writes its picture where the app asked.
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(PICTURE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request.intent;
    }

    /** An app on the device whose activity handles this action (a viewer, a camera, which comes
     *  with the device's camera feature). */
    static void installApp(String action, String type) {
        ComponentName app = new ComponentName("device.app", "device.app." + action.replace('.', '_'));
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        packages.addIntentFilterForActivity(app, filter);
    }

    /** The picked content as a document provider serves it: name, size, type and bytes. */
    static Intent picked(Documents.Item... items) {
        if (Documents.registered != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
            Documents.registered = RuntimeEnvironment.getApplication();
        }
        ClipData clip = null;
        for (Documents.Item item : items) {
            Uri uri = Uri.parse("content://" + Documents.AUTHORITY + "/" + Documents.ITEMS.size());
            Documents.ITEMS.put(uri.toString(), item);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(item.bytes));
            if (clip == null) clip = ClipData.newRawUri(item.name, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** The system's document provider, for what the user picks: names, sizes and types (the
     *  content itself is registered with the resolver). */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "device.documents";
        static final Map<String, Item> ITEMS = new HashMap<>();
        static Object registered;

        static final class Item {
            final String name;
            final String mime;
            final byte[] bytes;
            final long size;

            /** size is what the provider reports, which may differ from the bytes. */
            Item(String name, String mime, byte[] bytes, long size) {
                this.name = name; this.mime = mime; this.bytes = bytes; this.size = size;
            }
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Item item = ITEMS.get(uri.toString());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (item != null) cursor.addRow(new Object[] {item.name, item.size});
            return cursor;
        }

        @Override public String getType(Uri uri) { return ITEMS.get(uri.toString()).mime; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A device's AudioTrack: its playback head moves in real time at the track's rate, up to what
     *  was written, and waits there for more (Robolectric's jumps to the end of each write). */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack real;
        private long written;
        private long base;
        private long baseAt = System.nanoTime();

        private synchronized long head() {
            return Math.min(written, base + (System.nanoTime() - baseAt) * real.getSampleRate() / 1_000_000_000L);
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            int wrote = super.native_write_byte(data, offset, size, format, blocking);
            synchronized (this) {
                // A track that had played all it was given starts again from here.
                if (head() >= written) { base = written; baseAt = System.nanoTime(); }
                if (wrote > 0) written += wrote / 2;
            }
            return wrote;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() { return (int) head(); }

        @Implementation
        @Override
        protected synchronized void flush() {
            super.flush();
            written = base = 0;
            baseAt = System.nanoTime();
        }
    }

    /** Robolectric has no WebView provider, so the service worker controller is a plain one. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's WebView, keeping every evaluated script rather than the last one, sized as a
     *  real one is (Robolectric has no provider to measure it), and losing its renderer on
     *  chrome://crash as a real one does. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @RealObject private WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            boolean changed = real.getLeft() != left || real.getTop() != top
                || real.getRight() != right || real.getBottom() != bottom;
            ReflectionHelpers.setField(View.class, real, "mLeft", left);
            ReflectionHelpers.setField(View.class, real, "mTop", top);
            ReflectionHelpers.setField(View.class, real, "mRight", right);
            ReflectionHelpers.setField(View.class, real, "mBottom", bottom);
            return changed;
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if ("chrome://crash".equals(url)) new Handler(Looper.getMainLooper()).post(() -> renderGone(getWebViewClient(), real));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SCRIPTS) { SCRIPTS.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }
}
