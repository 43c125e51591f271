/*
 * Lazily builds the single process-wide voice-call runtime from the Android port implementations,
 * under the class lock so concurrent callers get the same instance.
 */
package ai.lorlatro.voice;

import android.content.Context;

final class VoiceCallRuntimeHolder {
    private static VoiceCallRuntime runtime;

    private VoiceCallRuntimeHolder() {}

    static synchronized VoiceCallRuntime get(Context context) {
        if (runtime != null) return runtime;
        // The one-slot array lets the audio event callbacks reach the runtime that is built after
        // them; events arriving before it is set are dropped.
        final VoiceCallRuntime[] ref = new VoiceCallRuntime[1];
        VoiceAndroidPorts.AudioEvents events = new VoiceAndroidPorts.AudioEvents() {
            @Override public void interruptionBegan() { VoiceCallRuntime r = ref[0]; if (r != null) r.handleInterruptionBegan(); }
            @Override public void interruptionEnded(boolean shouldResume) { VoiceCallRuntime r = ref[0]; if (r != null) r.handleInterruptionEnded(shouldResume); }
            @Override public void routeChanged(String reason) { VoiceCallRuntime r = ref[0]; if (r != null) r.handleRouteChange(reason); }
        };
        // Ports get the application context so the runtime does not keep an Activity alive.
        Context app = context.getApplicationContext();
        runtime = new VoiceCallRuntime(
            new VoiceAndroidPorts.HandlerScheduler(),
            new VoiceAndroidPorts.AndroidAudio(app, events),
            new VoiceAndroidPorts.OkHttpNetwork(),
            new VoiceAndroidPorts.AndroidMedia(app),
            new VoiceAndroidPorts.AndroidSystem(app)
        );
        ref[0] = runtime;
        return runtime;
    }

    /** Stops the current call if the runtime has been created. */
    static synchronized void stopIfCreated() {
        // Does nothing when no runtime exists, so it never creates one just to stop it.
        if (runtime != null) runtime.stopCall(null);
    }
}
