package ai.lorlatro.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The call keep-alive plugin: starts {@link CallKeepAliveService} under the web holder
 * tag while a call is active and stops it on hang-up.
 *
 * A start requires the microphone grant; without it the start is rejected and the
 * service is not started. On Android 13+ the notification permission is requested first,
 * but its outcome does not block the start.
 *
 * The start is stale-safe (CallKeepAlivePolicy.Gate): a start superseded by stop() while
 * the permission prompt was open starts nothing and reports itself as cancelled.
 */
@CapacitorPlugin(
    name = "NativeCallKeepAlive",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    }
)
public class NativeCallKeepAlivePlugin extends Plugin {

    /** The stale-start gate. */
    private final CallKeepAlivePolicy.Gate gate = new CallKeepAlivePolicy.Gate();

    /** The tickets of the starts waiting on the Android 13+ notification prompt, by call. */
    private final Map<String, Long> pendingTickets = new HashMap<>();

    @PluginMethod
    public void start(PluginCall call) {
        // A start supersedes any prior request.
        long ticket = gate.request();
        // Android 13+: ask for the notification permission first, then begin either way.
        if (Build.VERSION.SDK_INT >= 33
            && getPermissionState("notifications") == PermissionState.PROMPT) {
            // The permission callback gets only the call, so the ticket is kept here for it.
            pendingTickets.put(call.getCallbackId(), ticket);
            requestPermissionForAlias("notifications", call, "afterNotificationPermission");
        } else {
            begin(call, ticket);
        }
    }

    @PermissionCallback
    private void afterNotificationPermission(PluginCall call) {
        begin(call, pendingTickets.remove(call.getCallbackId())); // granted or denied, the start goes on
    }

    private void begin(PluginCall call, long ticket) {
        Context context = getContext();
        // The microphone check runs before commit, so a missing grant rejects without marking the
        // gate active.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("no_mic_permission", "no_mic_permission");
            return;
        }
        // A ticket superseded while the prompt was open must not bring the service up.
        if (!gate.commit(ticket)) {
            JSObject late = new JSObject();
            late.put("active", false);
            late.put("cancelled", true);
            call.resolve(late); // nothing was started
            return;
        }
        // A refused foreground-service start surfaces as an IllegalStateException.
        try {
            // An empty lang lets the service fall back to the phone locale, then English.
            CallKeepAliveService.hold(context, CallKeepAlivePolicy.Holders.WEB, call.getString("lang", ""));
        } catch (IllegalStateException failure) {
            // The gate is released on failure, so it never stays active without a running hold.
            gate.release();
            call.reject("not_allowed", "not_allowed", failure);
            return;
        } catch (RuntimeException failure) {
            gate.release();
            call.reject("start_failed", "start_failed", failure);
            return;
        }
        JSObject result = new JSObject();
        result.put("active", true);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Release before resolving, so the reply reflects the finished teardown.
        boolean wasActive = stopService();
        JSObject result = new JSObject();
        result.put("active", false);
        // True when this stop released an active start or a held web tag.
        result.put("wasActive", wasActive);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", CallKeepAliveService.isRunning());
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Only the web hold is dropped; a native holder keeps the service running.
        stopService();
    }

    /** Invalidates every pending start, then drops the web hold; returns whether either was active. */
    private boolean stopService() {
        // The gate is released first, so a start still waiting on the prompt resolves as
        // cancelled.
        boolean gateWasActive = gate.release(); // every in-flight start is now obsolete
        boolean tagWasHeld = CallKeepAliveService.release(getContext(), CallKeepAlivePolicy.Holders.WEB);
        return tagWasHeld || gateWasActive;
    }
}
