package ai.lorlatro.voice;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.ArrayDeque;

/**
 * Handles WebView renderer death without letting it kill the process: the
 * event is reported, the dead WebView is detached and destroyed, and the
 * Activity is recreated (or finished when recent recoveries were too frequent).
 */
final class NativeRenderGoneGuard extends WebViewListener {
    private static final String TAG = "YaahCrash";

    /**
     * Static so the recovery history survives Activity recreation, where a new guard is built;
     * guarded by its own monitor.
     */
    private static final ArrayDeque<Long> recent = new ArrayDeque<>();

    private final BridgeActivity activity;

    NativeRenderGoneGuard(BridgeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // didCrash exists only from API 26, so older devices always report "killed by system".
        boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && detail != null && detail.didCrash();
        // Renderer priority at exit, or -1 when unavailable
        int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null
            ? detail.rendererPriorityAtExit() : -1;
        boolean recoverAllowed;
        synchronized (recent) {
            // The policy decides from past recoveries and the monotonic clock, which wall-clock
            // changes do not affect.
            recoverAllowed = NativeCrashPolicy.recoverAllowed(recent, SystemClock.elapsedRealtime());
        }
        // Reported before teardown so the event is logged even if recovery fails.
        NativeCrashReporter.step("webview.render-gone");
        NativeCrashReporter.reportNow(
            "webview-render-gone",
            (crashed ? "renderer crashed" : "renderer killed by system") + " priority=" + priority,
            recoverAllowed ? "recreate" : "finish"
        );

        // Detach and destroy the dead WebView.
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        // The WebView is taken out of the view hierarchy before destroy so no parent keeps drawing
        // a destroyed view.
        if (parent != null) parent.removeView(view);
        view.destroy();

        // Recreate or finish the Activity in the next main-loop turn, outside
        // this callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The Activity may have finished between posting and running, so nothing is done then.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (recoverAllowed) activity.recreate();
            else activity.finish();
        });
        // Returning true tells the framework the app handled the death; false would let it kill
        // the process.
        return true;
    }

    /**
     * Debug-build-only synthetic fault injection, driven by the
     * {@code yaah_crash_test} intent extra:
     * <ul>
     *   <li>render: navigate the WebView to chrome://crash, a real renderer
     *       death through the path above;</li>
     *   <li>java: an uncaught Java exception on the main thread;</li>
     *   <li>anr: blocks the main thread long enough to trigger an ANR.</li>
     * </ul>
     * The debuggable gate means no release build honors this extra.
     */
    static void debugTrigger(BridgeActivity activity, Intent intent) {
        if (intent == null) return;
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        String test = intent.getStringExtra("yaah_crash_test");
        if (test == null) return;
        // Removed so a recreated Activity, which reuses this intent, does not fire the test again.
        intent.removeExtra("yaah_crash_test");
        Log.w(TAG, "debug crash test: " + test);
        // Delay the fault so the WebView is fully attached.
        Handler deferred = new Handler(Looper.getMainLooper());
        switch (test) {
            case "render":
                deferred.postDelayed(() -> {
                    if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
                        activity.getBridge().getWebView().loadUrl("chrome://crash");
                    }
                }, 1500);
                return;
            case "java":
                deferred.postDelayed(() -> {
                    // Thrown inside a main-looper callback, so nothing catches it and the process
                    // crashes.
                    throw new IllegalStateException("yaah_crash_test java");
                }, 1500);
                return;
            case "anr":
                deferred.postDelayed(() -> {
                    // Main-thread block well past the ANR threshold.
                    SystemClock.sleep(20_000);
                }, 1500);
                return;
            default:
                Log.w(TAG, "unknown crash test: " + test);
        }
    }

}
