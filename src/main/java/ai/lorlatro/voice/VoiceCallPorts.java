/*
 * Declares the narrow interfaces through which the voice-call code reaches time, audio,
 * networking, media fetch and playback, and system services, grouped as nested types of an
 * uninstantiable holder. Long-running operations hand back a Cancellable, Playback or Socket
 * handle, and results arrive through callback interfaces rather than return values.
 */
package ai.lorlatro.voice;

import java.util.Map;

/**
 * All external authorities consumed by the native voice-call domain. The domain
 * depends on these narrow contracts; Android types remain only in the port
 * implementations.
 */
final class VoiceCallPorts {
    private VoiceCallPorts() {}

    interface Scheduler {
        double now();
        void post(Runnable task);
        /**
         * Delays are in seconds as a double, the same unit as now(); the returned handle cancels
         * the pending task.
         */
        Cancellable after(double seconds, Runnable task);
    }

    interface Cancellable { void cancel(); }

    interface Media {
        Cancellable fetch(VoiceCallPolicy.MediaRequest request, String sessionURL, FetchCallback callback);
        Playback play(byte[] pcm, PlaybackCallback callback);
    }

    interface FetchCallback {
        void done(VoiceCallPolicy.MediaResponse response, byte[] body);
        void failed(String reason, String detail);
    }

    interface Playback { void stop(); }
    interface PlaybackCallback { void started(); void finished(boolean completed); }

    interface Network {
        Socket open(String url, Map<String, String> headers, SocketListener listener);
    }

    interface Socket {
        int id();
        boolean isOpen();
        /**
         * A send reports acceptance as its boolean result, while the Receipt later reports whether
         * it finally succeeded.
         */
        boolean sendText(String text, Receipt receipt);
        boolean sendBinary(byte[] bytes, Receipt receipt);
        void close(int code);
    }

    interface SocketListener {
        void onOpen();
        void onText(String text);
        void onClosed(int code);
        void onFailure(String reason);
    }

    interface Receipt { void settled(boolean success); }

    interface Audio {
        /**
         * Activation and capture start can fail with AudioStepError, which every caller must
         * handle.
         */
        void activate(boolean record) throws VoiceStartRecovery.AudioStepError;
        void deactivate();
        void startCapture(CaptureListener listener) throws VoiceStartRecovery.AudioStepError;
        void stopCapture();
        boolean playPcm(byte[] pcm16, int rate, Runnable played);
        void stopPcm();
        Map<String, Object> routeSnapshot();
        boolean capturing();
        boolean active();
        boolean hasExternalOutput();
    }

    interface CaptureListener {
        void onBlock(float[] samples);
        void onError(String reason, int code);
    }

    interface PathListener { void onSatisfied(String network, boolean expensive); }

    interface System {
        void startPathWatch(PathListener listener);
        void stopPathWatch();
        /**
         * Terminal diagnostics are loaded and saved as one JSON string, while appendDiagnostic
         * receives one JSON row per call.
         */
        String loadTerminalDiagnostics();
        void saveTerminalDiagnostics(String json);
        void appendDiagnostic(String json);
        boolean holdForeground(String lang);
        void releaseForeground();
    }
}
