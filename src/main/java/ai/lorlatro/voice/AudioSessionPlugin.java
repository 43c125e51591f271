/*
 * Bridges web-side plugin calls to one shared VoiceCallRuntime, fetched from
 * VoiceCallRuntimeHolder in load, so every method here depends on load having run first. Most
 * methods read their options from the PluginCall and forward them to the runtime, then resolve
 * either at once or from a runtime callback. Callbacks and emitted events are posted to the
 * main-looper Handler before they touch a PluginCall or notifyListeners. Results therefore reach
 * the bridge on the main thread, whatever thread the runtime calls back on. The app's foreground
 * state follows the plugin's start and stop lifecycle hooks.
 */
package ai.lorlatro.voice;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/** The native audio-session plugin, bridging the web side to the voice call runtime. */
@CapacitorPlugin(
    name = "AudioSession",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { "android.permission.RECORD_AUDIO" }
        )
    }
)
public class AudioSessionPlugin extends Plugin {
    private VoiceCallRuntime runtime;
    // Kept so that handleOnDestroy passes the same emitter instance that load registered.
    private VoiceCallRuntime.Emitter emitter;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        runtime = VoiceCallRuntimeHolder.get(getContext());
        // Event fields go through toJS, so a map that cannot be serialized reaches listeners as
        // {error: "unserializable"} instead of being dropped.
        emitter = (name, fields) -> main.post(() -> notifyListeners(name, toJS(fields)));
        runtime.setEmitter(emitter);
    }

    @Override
    protected void handleOnDestroy() { runtime.clearEmitter(emitter); }

    @PluginMethod
    public void begin(PluginCall call) {
        // A missing mode defaults to "playback"; end uses the same default.
        runtime.beginWebAudio(call.getString("mode", "playback"));
        call.resolve();
    }

    @PluginMethod
    public void end(PluginCall call) {
        runtime.endWebAudio(call.getString("mode", "playback"));
        call.resolve();
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        String url = call.getString("url", "");
        // A missing or empty URL is rejected before any permission check, so no prompt appears for
        // a call that cannot start.
        if (url == null || url.isEmpty()) {
            call.reject("Missing voice WebSocket URL");
            return;
        }
        // GRANTED and DENIED start the call at once. Any other state opens the system prompt, and
        // the start is deferred to afterMicrophonePermission.
        PermissionState state = getPermissionState("microphone");
        if (state == PermissionState.GRANTED) {
            beginCall(call, VoiceCallRuntime.MicPermission.GRANTED);
        } else if (state == PermissionState.DENIED) {
            beginCall(call, VoiceCallRuntime.MicPermission.DENIED_EARLIER);
        } else {
            requestPermissionForAlias("microphone", call, "afterMicrophonePermission");
        }
    }

    @PermissionCallback
    private void afterMicrophonePermission(PluginCall call) {
        // After the prompt, anything but a grant maps to DENIED_PROMPT, which keeps a refusal at
        // this prompt apart from the earlier denial passed in startCall.
        beginCall(call, getPermissionState("microphone") == PermissionState.GRANTED
            ? VoiceCallRuntime.MicPermission.GRANTED
            : VoiceCallRuntime.MicPermission.DENIED_PROMPT);
    }

    // Shared by the direct path and the permission callback, so every start option is read here
    // from the same PluginCall.
    private void beginCall(PluginCall call, VoiceCallRuntime.MicPermission permission) {
        runtime.startCall(
            call.getString("url", ""),
            call.getString("brain", "assistant"),
            call.getString("lang", "en"),
            call.getString("uid", ""),
            call.getString("pickup", ""),
            permission,
            new VoiceCallRuntime.StartCompletion() {
                @Override public void resolve(Map<String, Object> value) {
                    main.post(() -> call.resolve(toJS(value)));
                }
                @Override public void reject(String code, String message) {
                    main.post(() -> call.reject(code, message));
                }
            }
        );
    }

    @PluginMethod
    public void stopCall(PluginCall call) {
        // Resolves only when the runtime invokes the completion, so the reply follows the
        // runtime's stop, not this call.
        runtime.stopCall(() -> main.post(call::resolve));
    }

    /** Stops playback only; the call itself is left to the runtime. */
    @PluginMethod
    public void stopPlayback(PluginCall call) {
        // Any reason other than "speak-stop", including a missing one, is treated as "leave-chat".
        String reason = VoiceCallPolicy.HangupDrain.SPEAK_STOP_REASON.equals(call.getString("reason", ""))
            ? VoiceCallPolicy.HangupDrain.SPEAK_STOP_REASON : "leave-chat";
        // As with stopCall, the reply waits for the runtime's completion.
        runtime.stopPlaybackOnly(reason, () -> main.post(call::resolve));
    }

    @PluginMethod
    public void setPickup(PluginCall call) {
        // mode and holding have no defaults and may reach the runtime as null, while a missing
        // cancel becomes false.
        runtime.setPickup(
            call.getString("mode"),
            call.getBoolean("holding"),
            Boolean.TRUE.equals(call.getBoolean("cancel", false)),
            payload -> main.post(() -> call.resolve(toJS(payload)))
        );
    }

    @PluginMethod
    public void replayMedia(PluginCall call) {
        List<String> urls = new ArrayList<>();
        // URLs arrive as one newline-separated string; each entry is trimmed, blanks are skipped,
        // and only the first 8 are kept. Example: "a\n\n b \nc" gives [a, b, c].
        for (String item : call.getString("urls", "").split("\n")) {
            String value = item.trim();
            if (!value.isEmpty() && urls.size() < 8) urls.add(value);
        }
        runtime.replayMedia(urls, payload -> main.post(() -> call.resolve(toJS(payload))));
    }

    @PluginMethod
    public void updateCall(PluginCall call) {
        // Fields have no defaults, so absent ones reach the runtime as null. The call resolves
        // without waiting on the runtime.
        runtime.updateContext(
            call.getString("brain"),
            call.getString("lang"),
            call.getString("url"),
            call.getInt("rideCount")
        );
        call.resolve();
    }

    @PluginMethod
    public void sendControl(PluginCall call) {
        JSObject source = call.getObject("frame");
        // The frame is re-parsed from its JSON text. A missing frame or any parse result that is
        // not a map is rejected before the runtime sees it.
        Object frame = source == null ? null : VoiceJson.parseObject(source.toString());
        if (!(frame instanceof Map<?, ?>)) {
            call.reject("Invalid voice control frame");
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> value = (Map<String, Object>) frame;
        runtime.sendControl(value, accepted -> main.post(() -> {
            JSObject result = new JSObject();
            result.put("accepted", accepted);
            call.resolve(result);
        }));
    }

    @PluginMethod
    public void voiceRideReply(PluginCall call) {
        JSArray filesArray = call.getArray("files");
        // The files array is passed on as its parsed value, or as null when it is absent.
        Object files = filesArray == null ? null : VoiceJson.parse(filesArray.toString());
        runtime.voiceRideReply(
            call.getString("reqId", ""),
            files,
            call.getInt("filesFailed", 0),
            call.getString("filesFailedWhy", ""),
            accepted -> main.post(() -> {
                JSObject result = new JSObject();
                result.put("accepted", accepted);
                call.resolve(result);
            })
        );
    }

    /** The web side reports that its authentication refresh failed. */
    @PluginMethod
    public void authRefreshFailed(PluginCall call) {
        runtime.authenticationRefreshFailed();
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        runtime.status(payload -> main.post(() -> call.resolve(toJS(payload))));
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        runtime.diagnosticSnapshot(events -> main.post(() ->
            call.resolve(toJS(VoiceCallPolicy.map("events", events)))
        ));
    }

    @PluginMethod
    public void drainEvents(PluginCall call) {
        runtime.drainSnapshot(payload -> main.post(() -> call.resolve(toJS(payload))));
    }

    @PluginMethod
    public void ackEvents(PluginCall call) {
        // A missing generation or sequence is passed on as -1.
        runtime.acknowledgeUIFrames(call.getInt("generation", -1), call.getInt("sequence", -1));
        call.resolve();
    }

    @PluginMethod
    public void ackTerminalDiagnostics(PluginCall call) {
        runtime.acknowledgeTerminalDiagnostics(call.getInt("sequence", -1));
        call.resolve();
    }

    @Override
    protected void handleOnStart() { runtime.setAppForeground(true); }

    @Override
    protected void handleOnStop() { runtime.setAppForeground(false); }

    private static JSObject toJS(Map<String, Object> value) {
        try {
            // Round-trips the map through VoiceJson text. A JSONException or
            // IllegalArgumentException yields {error: "unserializable"} instead, so callers still
            // resolve with an object.
            return new JSObject(VoiceJson.stringify(value));
        } catch (JSONException | IllegalArgumentException ignored) {
            JSObject result = new JSObject();
            result.put("error", "unserializable");
            return result;
        }
    }
}
