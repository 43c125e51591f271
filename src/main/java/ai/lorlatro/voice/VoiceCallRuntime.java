/*
 * Runs one voice call at a time and serialises every entry point onto the Scheduler queue, so call
 * state is only read and changed inside ordered steps. startCall validates the request, waits
 * until the app is active, primes the audio engine and opens the WebSocket. A "ready" frame
 * carrying the same uid authenticates the socket, and set_brain is resent until acknowledged; then
 * the start completion resolves and frames buffered before sync are replayed. Inbound frames pass
 * the ready gate, brain sync, the resume cursor and the media turn gate before they reach PCM
 * playback, remote media or the UI projection. Microphone blocks go through RMS endpointing into
 * the ride queue, which streams them back out through rideSend. Counters for socket, audio, PCM
 * and start-request generations turn late callbacks from replaced work into no-ops, and
 * performStop tears the call down, possibly leaving queued PCM draining for the pickup runtime.
 */
package ai.lorlatro.voice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Serial voice-call owner. All protocol state, socket callbacks, audio
 * callbacks, timers, and pickup mutations enter runtime-owned ordered steps.
 */
final class VoiceCallRuntime implements VoiceCallPolicy.PickupHost, VoiceRidePolicy.RideHost {
    /**
     * Settles a start request. Once stored in startCompletion, it is resolved by
     * completeStartOrResume or rejected by performStop, and each clears the field before calling
     * it; starts refused up front are rejected directly through rejectWith.
     */
    interface StartCompletion {
        void resolve(Map<String, Object> payload);
        void reject(String message, String code);
    }

    /**
     * Both DENIED values route to failRecordPermission with the matching MicDenial; GRANTED and
     * any other value continue to the active-wait and engine start.
     */
    enum MicPermission { GRANTED, DENIED_PROMPT, DENIED_EARLIER }

    /**
     * Receives events named "state", "frame", "level", "route" and "speech", plus whatever names
     * the ride queue passes through rideEmit.
     */
    interface Emitter {
        void emit(String event, Map<String, Object> payload);
    }

    /**
     * Sent as the Origin header on every socket opened by connectSocket.
     */
    static final String SOCKET_ORIGIN = "https://localhost";
    /**
     * Minimum seconds between mic "level" events; blocks arriving at 0.00, 0.05 and 0.10 s emit
     * only at 0.00 and 0.10.
     */
    static final double LEVEL_EMIT_INTERVAL = 0.09;
    /**
     * Seconds allowed between opening a socket and its matching ready frame before
     * handleTransportFailure("ready-timeout") runs for that generation.
     */
    static final double READY_TIMEOUT_SECONDS = 10.0;
    /**
     * Seconds the call waits in "reauth" for updateContext to deliver a refreshed URL before
     * stopping with auth-refresh-timeout.
     */
    static final double AUTH_REFRESH_TIMEOUT_SECONDS = 10.0;
    /**
     * Seconds between set_brain resends while the server has not acknowledged the desired brain.
     */
    static final double BRAIN_SYNC_RETRY_SECONDS = 0.7;
    /**
     * Debounce in seconds: each route change cancels the pending repair, so a burst of changes
     * applies the audio session once.
     */
    static final double ROUTE_REPAIR_DELAY_SECONDS = 0.18;
    /**
     * Control types that sendControl refuses while a new_session reset is waiting for its
     * session_reset receipt.
     */
    private static final Set<String> RESET_BLOCKED = new HashSet<>(Arrays.asList(
        "text", "audio", "audio_start", "audio_end", "user_file", "compact",
        "dispatch_to_agent", "wo_redispatch"));
    /**
     * The only control types accepted while a start is pending but callRequested is still false.
     */
    private static final Set<String> PRE_READY_CONTROLS = new HashSet<>(Arrays.asList(
        "set_brain", "set_assistant", "set_lang"));

    private final VoiceCallPorts.Scheduler queue;
    private final VoiceCallPorts.Audio audio;
    private final VoiceCallPorts.Network network;
    private final VoiceCallPorts.System system;
    /**
     * Package-visible so callers can read route and terminal diagnostics; record() and performStop
     * write to it.
     */
    final VoiceCallDiagnostics diagnosticLog;
    private final VoiceRemoteMedia remoteMedia;
    /**
     * Volatile because setEmitter and clearEmitter may be called outside the queue while emit
     * reads it.
     */
    private volatile Emitter emitter;

    /**
     * True from beginAuthorizedCall until performStop, and required by almost every send,
     * reconnect and media gate.
     */
    private boolean callRequested = false;
    private String socketURL;
    private String language = "en";
    private boolean languageIsManual = false;
    /**
     * Set when a start is accepted; it only counts as verified once a ready frame carries the same
     * uid.
     */
    private String credentialUID = "";
    private boolean credentialVerified = false;
    /**
     * The lastStopped fields outlive the call so statusPayload can still report the terminal
     * reason, uid and generation.
     */
    private String lastStoppedUID = "";
    private String lastStoppedReason = "";
    private int lastStoppedGeneration = 0;
    /**
     * A non-empty pending id marks a session reset in flight; media consumption, speech capture
     * and RESET_BLOCKED controls stay off until the matching session_reset arrives or the call
     * stops.
     */
    private String sessionResetPendingID = "";
    private String sessionResetPendingBrain = "";
    private int sessionResetAttempts = 0;

    private boolean webRecordHeld = false;
    private boolean webPlaybackHeld = false;
    /**
     * Tracks whether the last audio.activate succeeded; it is cleared on failure, on interruption
     * and in deactivateAudioSession.
     */
    private boolean sessionActive = false;
    private boolean appForeground = true;
    /**
     * True once startAudioEngine succeeds, even when pickup keeps capture suspended;
     * stopAudioEngine and captureFailed clear it.
     */
    private boolean engineRunning = false;
    private boolean foregroundHeld = false;
    /**
     * Replaced at each call start, so transport and auth-refresh attempts are counted per call.
     */
    private VoiceCallPolicy.RetryBudget retryBudget = new VoiceCallPolicy.RetryBudget();
    private final VoiceCallPolicy.InterruptionGate interruptionGate =
        new VoiceCallPolicy.InterruptionGate();
    private final VoiceCallPolicy.PCMQueueBudget pcmQueueBudget =
        new VoiceCallPolicy.PCMQueueBudget();
    private final VoiceCallPolicy.PCMBacklog pcmBacklog = new VoiceCallPolicy.PCMBacklog();
    /**
     * PCM chunks waiting for queue budget, kept in arrival order; pcmBacklog tracks the same
     * chunks as sample counts.
     */
    private final ArrayDeque<PcmChunk> pcmBacklogBuffers = new ArrayDeque<>();
    /**
     * Last failure label, copied into the terminal diagnostics when an active call stops.
     */
    private String lastFailureStage = "none";
    private VoiceCallPolicy.ControlSync controlSync = new VoiceCallPolicy.ControlSync();
    private VoiceCallPolicy.MediaTurnGate mediaTurnGate = new VoiceCallPolicy.MediaTurnGate();
    private final VoiceCallPolicy.StartBarrier startBarrier = new VoiceCallPolicy.StartBarrier();
    /**
     * Replaced at each start; connectSocket builds the socket URL through it, so reconnects within
     * a call can resume.
     */
    private VoiceCallPolicy.ResumeCursor resumeCursor = new VoiceCallPolicy.ResumeCursor();
    /**
     * Copy of the media turn gate taken at the first transport cut, restored only by a continuous
     * resume header.
     */
    private VoiceCallPolicy.MediaTurnGate resumeTurnGate = null;

    private StartCompletion startCompletion;
    /**
     * Bumped by each start and by performStop; any deferred start step holding an older value
     * returns without effect.
     */
    private int startRequestGeneration = 0;
    private VoiceCallPorts.Socket socket;
    /**
     * Bumped by connectSocket and stopSocket; socket callbacks, send receipts and timers compare
     * against it to ignore superseded sockets.
     */
    private int socketGeneration = 0;
    /**
     * Ids of sockets dropped by handleTransportFailure, so a late 1008 close from one of them can
     * still be treated as a policy violation.
     */
    private final Set<Integer> policyCloseCandidates = new HashSet<>();
    /**
     * Frames received after ready but before brain sync, capped at 100 frames and
     * PayloadBudget.MAX_BYTES.
     */
    private final List<Map<String, Object>> pendingProtocolFrames = new ArrayList<>();
    /**
     * Running byte total of pendingProtocolFrames, as measured by PayloadBudget.byteCount.
     */
    private int pendingProtocolBytes = 0;
    /**
     * Last state passed to publishState, reported by statusPayload.
     */
    private String currentState = "stopped";

    /**
     * Rolling window of the most recent 4000 samples before onset, so the start of speech is not
     * cut off.
     */
    private final FloatBuffer preRoll = new FloatBuffer();
    private final FloatBuffer utterance = new FloatBuffer();
    private boolean speechActive = false;
    private final VoiceCallPolicy.SpeechOnset onset = new VoiceCallPolicy.SpeechOnset();
    // A closed turn group sends its end frame for the current brain.
    private final VoiceTurnGroup turnGroup = new VoiceTurnGroup()
        .onClose(closed -> sendJSON(VoiceTurnGroup.endFrame(closed, controlSync.desiredBrain), null));
    /**
     * Count of trailing quiet samples in the current utterance, advanced by Endpoint.nextQuiet.
     */
    private int quietSamples = 0;
    /**
     * System.nanoTime seconds of the last block at or above the speech threshold; rideSend
     * compares an options value _captureSpeechAt against the same clock.
     */
    private Double captureSpeechAt = null;
    private double lastLevelEmit = 0.0;
    /**
     * Sample rate set by the last accepted voice_pcm_begin; voice_pcm frames carry no rate of
     * their own.
     */
    private double incomingPCMRate = 24_000.0;
    /**
     * PCM buffers handed to the player whose completion has not yet been counted in pcmPlayed.
     */
    private int playbackBuffers = 0;
    /**
     * Stamped on each capture listener; bumping it makes blocks and errors from an older capture
     * no-ops.
     */
    private int audioGeneration = 0;
    /**
     * Invalidated on every playback stop so completions of buffers queued before the stop are
     * ignored.
     */
    private final VoiceCallPolicy.MediaGeneration pcmGeneration = new VoiceCallPolicy.MediaGeneration();
    /**
     * Error from the last failed audio step; startAudioEngine rethrows it so the start failure
     * keeps the real cause.
     */
    private VoiceStartRecovery.AudioStepError lastAudioStepError = null;
    private final VoiceCallProjection projection = new VoiceCallProjection();
    /**
     * Random upper-case UUID stamped on status, state and speech payloads, so a listener can tell
     * this runtime instance's payloads from another's.
     */
    private final String runtimeID = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    private final VoiceCallPolicy.PickupRuntime pickupRuntime =
        new VoiceCallPolicy.PickupRuntime(this);
    private final VoiceRidePolicy.RideQueue rideQueue = new VoiceRidePolicy.RideQueue(this);
    /**
     * Handles for pending timers, kept so the work can be cancelled; each is cleared or replaced
     * when its work runs or is superseded.
     */
    private VoiceCallPorts.Cancellable reconnectWork;
    private VoiceCallPorts.Cancellable readyTimeoutWork;
    private VoiceCallPorts.Cancellable authRefreshWork;
    private VoiceCallPorts.Cancellable brainSyncWork;
    private VoiceCallPorts.Cancellable sessionResetRetryWork;
    private VoiceCallPorts.Cancellable routeRepairWork;
    private VoiceCallPorts.Cancellable activeWaitWork;
    /**
     * Callbacks waiting for the app to become active; they run together on foreground or when the
     * wait cap fires.
     */
    private final List<Consumer<String>> activeWaiters = new ArrayList<>();
    private VoiceCallPorts.Cancellable rideTimeoutWork;
    private VoiceCallPorts.Cancellable drainWatchdog;
    /**
     * Generation whose transport failure has already been handled, so close, receive failure and
     * ready timeout for one socket trigger one reconnect.
     */
    private Integer failureHandledGeneration = null;
    /**
     * Generation whose policy violation has already been handled, so a duplicate 1008 signal does
     * not consume a second auth refresh.
     */
    private Integer policyHandledGeneration = null;

    /**
     * Builds the runtime around its ports; only the diagnostics log and remote media are created
     * here, and both share the same queue and system ports.
     */
    VoiceCallRuntime(
        VoiceCallPorts.Scheduler queue,
        VoiceCallPorts.Audio audio,
        VoiceCallPorts.Network network,
        VoiceCallPorts.Media media,
        VoiceCallPorts.System system
    ) {
        this.queue = queue;
        this.audio = audio;
        this.network = network;
        this.system = system;
        this.diagnosticLog = new VoiceCallDiagnostics(system, audio);
        // Remote media asks whether call media may be consumed, reads the current socket URL and
        // reports playback state changes and diagnostics back into this runtime.
        remoteMedia = new VoiceRemoteMedia(
            queue,
            media,
            this::canConsumeCallMedia,
            () -> socketURL,
            state -> {
                // A state change from remote media is published only while the call can consume
                // media, but pickup always hears that playback settled.
                if (canConsumeCallMedia()) publishState(state, VoiceCallPolicy.map());
                pickupRuntime.playbackSettled();
            },
            this::record
        );
    }

    /**
     * Replaces the listener directly, not through the queue.
     */
    void setEmitter(Emitter emitter) { this.emitter = emitter; }
    /**
     * Clears only if the given emitter is still installed, so an old owner cannot remove a newer
     * listener.
     */
    synchronized void clearEmitter(Emitter expected) {
        if (emitter == expected) emitter = null;
    }

    /**
     * Reads the volatile field once, so the emitter cannot be cleared between the null check and
     * the call.
     */
    private void emit(String event, Map<String, Object> payload) {
        Emitter value = emitter;
        if (value != null) value.emit(event, payload);
    }

    // --- Web-owned audio sessions ---

    void beginWebAudio(String kind) {
        // Any kind other than "record" counts as playback; both kinds also call
        // interruptionGate.explicitStart().
        queue.post(() -> {
            interruptionGate.explicitStart();
            if ("record".equals(kind)) webRecordHeld = true;
            else webPlaybackHeld = true;
        });
    }

    void endWebAudio(String kind) {
        queue.post(() -> {
            if ("record".equals(kind)) webRecordHeld = false;
            else webPlaybackHeld = false;
        });
    }

    // --- Call commands ---

    void startCall(
        String url,
        String brain,
        String lang,
        String uid,
        String pickupMode,
        MicPermission microphonePermission,
        StartCompletion completion
    ) {
        // All start logic runs on the queue, so the duplicate check below sees every earlier start
        // and stop.
        queue.post(() -> {
            // One call at a time: refused while a call is requested or another start is still
            // waiting to settle.
            if (callRequested || startCompletion != null) {
                rejectWith(
                    completion,
                    new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.ALREADY_ACTIVE)
                );
                return;
            }
            // A new start first ends any hangup drain left by the previous call.
            if (pickupRuntime.draining) pickupRuntime.endHangupDrain("new-call");
            // Pickup is told the call started before the uid and URL checks, using an empty mode
            // when none is given.
            pickupRuntime.callStarted(pickupMode == null ? "" : pickupMode);
            String acceptedUID = uid == null ? "" : uid;
            // A start needs a non-empty uid and a socket URL accepted by MediaAccess; otherwise it
            // is rejected as INVALID_URL without touching call state.
            if (acceptedUID.isEmpty() || !VoiceCallPolicy.MediaAccess.acceptsSocketURL(url)) {
                rejectWith(
                    completion,
                    new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.INVALID_URL)
                );
                return;
            }
            // From here the request owns startCompletion, and per-call language, credential, brain
            // and resume state are reset.
            startCompletion = completion;
            socketURL = url;
            language = lang == null || lang.isEmpty() ? "en" : lang;
            // A fresh call starts in automatic language mode until a set_lang control says
            // otherwise.
            languageIsManual = false;
            credentialUID = acceptedUID;
            controlSync = new VoiceCallPolicy.ControlSync();
            controlSync.setDesiredBrain(brain);
            resumeCursor = new VoiceCallPolicy.ResumeCursor();
            resumeTurnGate = null;
            // Captured by the deferred steps below; a later start or a stop bumps the counter and
            // strands them.
            int generation = ++startRequestGeneration;
            switch (microphonePermission) {
                case DENIED_PROMPT:
                    failRecordPermission(generation, VoiceStartRecovery.MicDenial.PROMPT);
                    break;
                case DENIED_EARLIER:
                    failRecordPermission(generation, VoiceStartRecovery.MicDenial.EARLIER);
                    break;
                case GRANTED:
                default:
                    // Runs at once when whenActive finds no wait cap, otherwise after foreground
                    // or the cap; a reason other than "active" is only logged.
                    whenActive(reason -> {
                        if (generation != startRequestGeneration) return;
                        if (!"active".equals(reason)) {
                            record("start-waited-active", VoiceCallPolicy.map("resume", reason));
                        }
                        beginAuthorizedCall(generation, 0);
                    });
                    break;
            }
        });
    }

    /**
     * Arms the call and primes the audio engine before the socket opens, retrying the engine start
     * as VoiceStartRecovery allows; primeAttempt counts those retries from 0.
     */
    private void beginAuthorizedCall(int generation, int primeAttempt) {
        // Drops a retry or active-wait callback that belongs to an earlier start or arrives after
        // the start has settled.
        if (generation != startRequestGeneration || startCompletion == null) return;
        callRequested = true;
        protocolReady = false;
        lastStoppedReason = "";
        projection.beginCall();
        retryBudget = new VoiceCallPolicy.RetryBudget();
        lastAudioStepError = null;
        // Marks an explicit user start on the interruption gate before checking for a stale
        // interruption below.
        interruptionGate.explicitStart();
        // If the gate still shows an interruption, one activation attempt decides whether it is
        // stale; on failure the error is kept with step "interrupted", so startAudioEngine can
        // rethrow it.
        if (interruptionGate.interrupted) {
            try {
                audio.activate(true);
                interruptionGate.systemConfirmedAudioAvailable();
                record("interruption-stale-cleared", VoiceCallPolicy.map());
            } catch (VoiceStartRecovery.AudioStepError error) {
                lastFailureStage = "interruption-active";
                lastAudioStepError = new VoiceStartRecovery.AudioStepError(
                    "interrupted",
                    error.domain,
                    error.code,
                    error.getMessage()
                );
                record(
                    "interruption-still-active",
                    VoiceCallPolicy.map("error", error.domain + ":" + error.code)
                );
            }
        }
        // Media turns, buffered frames and the start barrier are reset so nothing from a previous
        // attempt leaks into this call.
        mediaTurnGate = new VoiceCallPolicy.MediaTurnGate();
        pendingProtocolFrames.clear();
        pendingProtocolBytes = 0;
        startBarrier.begin();
        try {
            startAudioEngine();
            record(
                "engine-primed-for-handshake",
                VoiceCallPolicy.map("attempt", primeAttempt)
            );
        } catch (Exception error) {
            record(
                "engine-prime-failed",
                VoiceCallPolicy.map(
                    "error", errorText(error),
                    "stage", VoiceStartRecovery.stage(error),
                    "attempt", primeAttempt
                )
            );
            // When recovery allows it, retry the engine start once the app is active.
            VoiceStartRecovery.AfterEngineFailure recovery =
                VoiceStartRecovery.afterEngineStartFailure(primeAttempt, error);
            // A retry waits for the app to become active and then retryAfter seconds; the
            // generation check at the top of this method cancels it if the call stopped meanwhile.
            if (recovery.retry()) {
                whenActive(reason -> queue.after(recovery.retryAfter, () -> {
                    beginAuthorizedCall(generation, primeAttempt + 1);
                }));
                return;
            }
            // Without a retry the call ends with the recovery stage and code wrapped in a
            // StartFailure, which performStop passes to the pending start rejection.
            lastFailureStage = recovery.stage;
            performStop("audio-start-failed", new VoiceStartRecovery.StartFailure(recovery.code, error), null);
            return;
        }
        // Only reached after the engine primes, so foreground holding and path watching start only
        // for calls that have audio.
        holdForeground();
        startPathMonitor();
        record("call-start-requested", VoiceCallPolicy.map("native", true));
        publishState("connecting", VoiceCallPolicy.map());
        connectSocket("call-start");
    }

    /**
     * Stops the call for a denied microphone; performStop rejects the pending start with the
     * denial failure and publishes "stopped".
     */
    private void failRecordPermission(int generation, VoiceStartRecovery.MicDenial denial) {
        if (generation != startRequestGeneration || startCompletion == null) return;
        record("mic-permission-denied", VoiceCallPolicy.map("why", denial.raw));
        performStop("microphone-permission-denied", VoiceStartRecovery.micDeniedFailure(denial), null);
    }

    /**
     * A user stop always goes through performStop, even with no call active; the completion runs
     * at the end of that stop.
     */
    void stopCall(Runnable completion) {
        queue.post(() -> performStop(
            "user",
            new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.STOPPED),
            completion
        ));
    }

    /**
     * Stops local playback and any hangup drain without ending the call, then reports "listening"
     * if media is still allowed.
     */
    void stopPlaybackOnly(String why, Runnable completion) {
        queue.post(() -> {
            stopAllPlayback(why, false);
            pickupRuntime.endHangupDrain("stopped-by-user");
            if (canConsumeCallMedia()) publishState("listening", VoiceCallPolicy.map());
            if (completion != null) completion.run();
        });
    }

    /**
     * Pickup changes run on the queue and reply with whatever map pickupRuntime.apply returns.
     */
    void setPickup(
        String rawMode,
        Boolean holding,
        boolean cancel,
        Consumer<Map<String, Object>> completion
    ) {
        queue.post(() -> completion.accept(
            pickupRuntime.apply(rawMode, holding, cancel)
        ));
    }

    /**
     * Replay is refused before media is allowed or with an empty list; otherwise current playback
     * stops first and ok is true only if remote media accepted at least one URL.
     */
    void replayMedia(List<String> urls, Consumer<Map<String, Object>> completion) {
        queue.post(() -> {
            if (!canConsumeCallMedia() || urls.isEmpty()) {
                completion.accept(VoiceCallPolicy.map("ok", false, "reason", "not-ready"));
                return;
            }
            stopAllPlayback("manual_replay", false);
            int accepted = remoteMedia.replay(urls);
            record("manual-replay", VoiceCallPolicy.map("count", accepted));
            completion.accept(VoiceCallPolicy.map("ok", accepted > 0, "accepted", accepted));
        });
    }

    /**
     * Ends an active call as AUTHENTICATION_REQUIRED; without a call it does nothing.
     */
    void authenticationRefreshFailed() {
        queue.post(() -> {
            if (callRequested) performStop(
                "auth-required",
                new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.AUTHENTICATION_REQUIRED),
                null
            );
        });
    }

    /**
     * Each argument is optional: null leaves that part unchanged, and an empty lang is ignored.
     */
    void updateContext(String brain, String lang, String authenticatedURL, Integer rideCount) {
        queue.post(() -> {
            if (brain != null) updateDesiredBrain(brain);
            if (rideCount != null) rideQueue.setRideCount(rideCount);
            // The language frame is sent only after ready; before that, the ready handler sends
            // the stored language.
            if (lang != null && !lang.isEmpty()) {
                language = lang;
                if (protocolReady) {
                    sendJSON(VoiceCallPolicy.LanguageIntent.frame(lang, languageIsManual), null);
                }
            }
            // An unacceptable refreshed URL stops the call outright instead of reconnecting with
            // it.
            if (authenticatedURL != null) {
                if (!VoiceCallPolicy.MediaAccess.acceptsSocketURL(authenticatedURL)) {
                    performStop(
                        "invalid-refresh-url",
                        new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.INVALID_URL),
                        null
                    );
                    return;
                }
                // Reconnect with the refreshed URL; the resume cursor is kept.
                socketURL = authenticatedURL;
                cancel(authRefreshWork);
                authRefreshWork = null;
                // Cancelling the refresh timer stops the auth-refresh-timeout; clearing the
                // candidates means late policy closes from sockets of the old credential are no
                // longer acted on.
                policyCloseCandidates.clear();
                scheduleReconnect("credential-refreshed");
            }
        });
    }

    /**
     * The reply callback receives true only for a command taken as handled, and for sent commands
     * only after the socket settles the send.
     */
    void sendControl(Map<String, Object> command, Consumer<Boolean> reply) {
        queue.post(() -> {
            String type = VoiceCallPolicy.str(command.get("type"));
            if (type == null) {
                reply.accept(false);
                return;
            }
            // While a reset is pending, media and session-changing types are refused so they
            // cannot reach the old session.
            if (!sessionResetPendingID.isEmpty() && RESET_BLOCKED.contains(type)) {
                reply.accept(false);
                return;
            }
            // Once a call is requested every type passes this check; during a pending start only
            // brain and language controls do.
            boolean preReadyControl = callRequested ||
                (startCompletion != null && PRE_READY_CONTROLS.contains(type));
            if (!preReadyControl) {
                reply.accept(false);
                return;
            }
            switch (type) {
                case "set_brain":
                case "set_assistant": {
                    // If the brain did not change on an already synced call, the current speaking
                    // or listening state is republished so the caller sees a fresh state event.
                    String previous = controlSync.desiredBrain;
                    String brain = VoiceCallPolicy.str(command.get("brain"));
                    updateDesiredBrain(brain == null ? VoiceCallPolicy.str(command.get("assistant")) : brain);
                    if (previous.equals(controlSync.desiredBrain) &&
                        protocolReady && controlSync.isSynced()) {
                        publishState(isSpeaking() ? "speaking" : "listening", VoiceCallPolicy.map());
                    }
                    reply.accept(true);
                    break;
                }
                case "set_lang":
                    String control = VoiceCallPolicy.str(command.get("lang"));
                    if (control != null && !control.isEmpty()) {
                        language = control;
                        // The language counts as manual unless the command carries auto true; for
                        // example {"lang":"de","auto":true} sets de in automatic mode.
                        languageIsManual = !Boolean.TRUE.equals(command.get("auto"));
                        if (protocolReady) sendJSON(
                            VoiceCallPolicy.LanguageIntent.frame(control, languageIsManual),
                            null
                        );
                        reply.accept(true);
                    } else reply.accept(false);
                    break;
                case "barge_in": {
                    // Local playback stops before the barge_in is sent; the copy carries the
                    // runtime's desired brain, not the caller's.
                    boolean speechCommitted = VoiceCallPolicy.BargeIn.isSpeech(command);
                    stopAllPlayback("barge-in", speechCommitted);
                    Map<String, Object> confirmed = new LinkedHashMap<>(command);
                    confirmed.put("brain", controlSync.desiredBrain);
                    sendControlConfirmed(confirmed, reply);
                    break;
                }
                // Raw audio frames from the caller are refused; audio leaves only through
                // rideSend.
                case "audio":
                case "audio_start":
                case "audio_end":
                    reply.accept(false);
                    break;
                // Starts or retries a session reset for the current desired brain, keyed by
                // clientMessageId.
                case "new_session": {
                    String clientMessageId = VoiceCallPolicy.str(command.get("clientMessageId"));
                    String target = controlSync.desiredBrain;
                    if (clientMessageId == null || clientMessageId.isEmpty() ||
                        (!sessionResetPendingID.isEmpty() && (
                            !clientMessageId.equals(sessionResetPendingID) ||
                            !target.equals(sessionResetPendingBrain)
                        ))) {
                        // Only a retry of the pending reset for the same brain is accepted.
                        reply.accept(false);
                        break;
                    }
                    // Only the first request for a reset drops queued rides, capture state and
                    // playback; a retry of the same id just resends.
                    if (sessionResetPendingID.isEmpty()) {
                        sessionResetPendingID = clientMessageId;
                        sessionResetPendingBrain = target;
                        sessionResetAttempts = 0;
                        rideQueue.dropAll("new-session");
                        resetCaptureState();
                        stopAllPlayback("new-session", false);
                    }
                    // Replies through the first send attempt; later resends have no reply.
                    sendPendingSessionReset(reply);
                    break;
                }
                default:
                    // Any other type is sent as-is once the socket is ready and synced.
                    sendControlConfirmed(command, reply);
                    break;
            }
        });
    }

    // --- App lifecycle ---

    void setAppForeground(boolean value) {
        // Repeated values are ignored, so each foreground or background transition runs once.
        queue.post(() -> {
            if (appForeground == value) return;
            appForeground = value;
            if (value) {
                // Frames are only emitted while in the foreground, so coming back replays the
                // projection snapshot to catch the UI up.
                for (Map<String, Object> frame : projection.snapshot()) {
                    emit("frame", frame);
                }
            }
            record(value ? "app-foreground" : "app-background", VoiceCallPolicy.map());
            if (!value) rideQueue.appBackgrounded();
            if (value) {
                // Starts waiting for activity before repairing audio and the socket.
                runActiveWaiters("became-active");
                repairRouteAndEngine("foreground");
                // Reconnect if the transport did not survive the background period.
                if (callRequested &&
                    (!protocolReady || socket == null || !socket.isOpen())) {
                    scheduleReconnect("foreground-resume");
                }
            } else if (callRequested) {
                // In the background the session is re-applied, and the engine is repaired only if
                // it is not running.
                applyAudioSession("background");
                if (!engineRunning) repairRouteAndEngine("background");
            }
        });
    }

    // --- Interruption and route repair ---

    void handleInterruptionBegan() {
        // Marks the interruption before stopping playback and the engine, so later repair and
        // session attempts stay blocked until it ends.
        queue.post(() -> {
            interruptionGate.began();
            sessionActive = false;
            stopAllPlayback("interruption", false);
            stopAudioEngine();
            record("interruption-began", VoiceCallPolicy.map());
            publishState("interrupted", VoiceCallPolicy.map());
        });
    }

    void handleInterruptionEnded(boolean shouldResume) {
        queue.post(() -> {
            interruptionGate.ended(shouldResume);
            record("interruption-ended", VoiceCallPolicy.map("shouldResume", shouldResume));
            // Without permission to resume, the call or pending start stops as INTERRUPTED; with
            // permission, audio is repaired in place.
            if (!shouldResume) {
                if (callRequested || startCompletion != null) {
                    performStop(
                        "interruption-no-resume",
                        new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.INTERRUPTED),
                        null
                    );
                }
                return;
            }
            repairRouteAndEngine("interruption-ended");
        });
    }

    void handleRouteChange(String reason) {
        queue.post(() -> {
            record("route-change", VoiceCallPolicy.map("reason", reason));
            // Ignored when nothing needs audio or an interruption blocks activation.
            if (!hasAudioDemand() || interruptionGate.interrupted || !interruptionGate.shouldResume) return;
            cancel(routeRepairWork);
            // Only the latest change within ROUTE_REPAIR_DELAY_SECONDS applies the session; each
            // new change cancels the previous timer.
            routeRepairWork = queue.after(ROUTE_REPAIR_DELAY_SECONDS, () -> {
                routeRepairWork = null;
                applyAudioSession("route-change");
            });
        });
    }

    // --- Read APIs / store ---

    private Map<String, Object> statusPayload() {
        // "connected" needs both an authenticated ready and a synced brain; uid and generation
        // fall back to the last stopped call when no verified call is active.
        Map<String, Object> payload = VoiceCallPolicy.map(
            "native", true,
            "active", callRequested,
            "connected", protocolReady && controlSync.isSynced(),
            "state", currentState,
            "speaking", isSpeaking(),
            "brain", controlSync.desiredBrain,
            "uid", callRequested && credentialVerified ? credentialUID : lastStoppedUID,
            "_nativeGeneration", callRequested
                ? projection.currentGeneration() : lastStoppedGeneration,
            "_nativeRuntimeID", runtimeID,
            "route", diagnosticLog.routeSnapshot(),
            "pickup", VoiceCallPolicy.CallPickup.CAPABILITY,
            "replay", VoiceCallPolicy.CallPickup.REPLAY_CAPABILITY,
            "pickupMode", pickupRuntime.pickup.mode.raw,
            "holding", pickupRuntime.pickup.holding,
            "speechActive", hasPlaybackWork(),
            "voiceRide", VoiceRidePolicy.CAPABILITY
        );
        // Exposes a pending reset so the caller can retry new_session with the same id and brain.
        if (!sessionResetPendingID.isEmpty()) {
            payload.put("_nativeSessionResetPendingID", sessionResetPendingID);
            payload.put("_nativeSessionResetPendingBrain", sessionResetPendingBrain);
        }
        // Only after a stop does the status carry the terminal reason.
        if (!callRequested && !lastStoppedReason.isEmpty()) {
            payload.put("terminal", true);
            payload.put("reason", lastStoppedReason);
        }
        return payload;
    }

    void status(Consumer<Map<String, Object>> reply) {
        queue.post(() -> reply.accept(statusPayload()));
    }

    /**
     * Status plus the full UI frame projection and the terminal diagnostics, gathered in one queue
     * step so they match.
     */
    void drainSnapshot(Consumer<Map<String, Object>> reply) {
        queue.post(() -> {
            Map<String, Object> payload = statusPayload();
            payload.put("frames", projection.snapshot());
            payload.put("terminalDiagnostics", diagnosticLog.terminalSnapshot());
            reply.accept(payload);
        });
    }

    /**
     * Hands the UI's acknowledgement of frames up to upTo in the given generation to the
     * projection.
     */
    void acknowledgeUIFrames(int generation, int upTo) {
        queue.post(() -> projection.acknowledge(generation, upTo));
    }

    void diagnosticSnapshot(Consumer<List<Map<String, Object>>> reply) {
        queue.post(() -> reply.accept(diagnosticLog.snapshot()));
    }

    /**
     * Hands the acknowledgement of terminal diagnostics up to upTo to the diagnostics log.
     */
    void acknowledgeTerminalDiagnostics(int upTo) {
        queue.post(() -> diagnosticLog.acknowledgeTerminal(upTo));
    }

    // --- Voice Ride replies ---

    void voiceRideReply(
        String reqId,
        Object files,
        Object filesFailed,
        Object filesFailedWhy,
        Consumer<Boolean> reply
    ) {
        // The reply callback gets the boolean rideQueue.reply returns for this request id.
        queue.post(() -> reply.accept(rideQueue.reply(
            reqId,
            files,
            filesFailed,
            filesFailedWhy
        )));
    }

    // --- Protocol state ---

    private boolean protocolReady = false;

    /**
     * Audio may start for the handshake as soon as a call is requested and no interruption blocks
     * it, before the socket is ready.
     */
    private boolean canCaptureForHandshake() {
        return !interruptionGate.interrupted && interruptionGate.shouldResume && callRequested;
    }

    /**
     * Media flows only when the interruption gate allows activation for the call and ready state,
     * the brain is synced and no session reset is pending.
     */
    private boolean canConsumeCallMedia() {
        return interruptionGate.canActivate(callRequested, protocolReady) &&
            controlSync.isSynced() && sessionResetPendingID.isEmpty();
    }

    /**
     * Passes true as readiness, so speech can still be captured while reconnecting, as long as the
     * credential was verified once and no reset is pending.
     */
    private boolean canCaptureCallSpeech() {
        return credentialVerified && sessionResetPendingID.isEmpty() &&
            interruptionGate.canActivate(callRequested, true);
    }

    /**
     * Audio is still needed after hangup while pickup drains queued playback.
     */
    private boolean hasAudioDemand() {
        return callRequested || pickupRuntime.draining;
    }

    /**
     * Recording is wanted only while the handshake could capture and pickup is in a capturing
     * mode.
     */
    private boolean wantsRecord() {
        return canCaptureForHandshake() && pickupRuntime.capturing();
    }

    private boolean wantsPlayback() {
        // Playback keeps the session up for the whole call, or while audio is still playing after
        // it.
        return callRequested || isSpeaking();
    }

    /**
     * Counts as speaking while PCM buffers are outstanding or remote media is playing.
     */
    private boolean isSpeaking() {
        return playbackBuffers > 0 || remoteMedia.isPlaying();
    }

    /**
     * Broader than isSpeaking: also true for queued remote media and PCM waiting in the backlog.
     */
    private boolean hasPlaybackWork() {
        return playbackBuffers > 0 || remoteMedia.hasWork() || !pcmBacklogBuffers.isEmpty();
    }

    // --- Audio session and engine repair ---

    private void applyAudioSession(String reason) {
        // Activation is refused during or after an interruption that should not resume; the block
        // is logged and recorded as the failure stage.
        if (interruptionGate.interrupted || !interruptionGate.shouldResume) {
            lastFailureStage = "session-activation-blocked";
            record(
                "session-activation-blocked",
                VoiceCallPolicy.map("reason", reason)
            );
            return;
        }
        // With no demand, or no wish to record or play, the session is released instead.
        if (!hasAudioDemand() || (!wantsRecord() && !wantsPlayback())) {
            deactivateAudioSession(reason);
            return;
        }
        try {
            // Activates for recording only when wantsRecord holds; playback-only calls use
            // activate(false).
            audio.activate(wantsRecord());
            sessionActive = true;
            lastAudioStepError = null;
            record("session-applied", VoiceCallPolicy.map("reason", reason));
        } catch (VoiceStartRecovery.AudioStepError error) {
            sessionActive = false;
            lastAudioStepError = error;
            record(
                "session-apply-failed",
                VoiceCallPolicy.map(
                    "reason", reason,
                    "step", error.step,
                    "error", error.domain + ":" + error.code
                )
            );
        }
    }

    private void deactivateAudioSession(String reason) {
        // Deactivates if either this runtime or the audio port thinks the session is active.
        if (sessionActive || audio.active()) audio.deactivate();
        sessionActive = false;
        record("session-idle", VoiceCallPolicy.map("reason", reason));
    }

    /**
     * Throws when audio cannot start, preferring the recorded interruption or activation error
     * over a generic CallError.
     */
    private void startAudioEngine() throws Exception {
        if (!canCaptureForHandshake()) {
            // A failure from the stale-interruption check in beginAuthorizedCall is rethrown so
            // the start reports that cause.
            if (lastAudioStepError != null && "interrupted".equals(lastAudioStepError.step)) {
                throw lastAudioStepError;
            }
            throw new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.ACTIVATION_BLOCKED);
        }
        applyAudioSession("engine-start");
        if (!sessionActive) {
            if (lastAudioStepError != null) throw lastAudioStepError;
            throw new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.AUDIO_SESSION_UNAVAILABLE);
        }
        // If pickup does not want capture, the engine counts as running for playback only and any
        // capture is stopped.
        if (!pickupRuntime.capturing()) {
            suspendCapture();
            engineRunning = true;
            record(
                "engine-started",
                VoiceCallPolicy.map("capture", false, "pickup", pickupRuntime.pickup.mode.raw)
            );
            return;
        }
        // An existing capture keeps its listener; only a fresh capture gets a new audio
        // generation.
        if (!audio.capturing()) {
            int generation = ++audioGeneration;
            audio.startCapture(new VoiceCallPorts.CaptureListener() {
                @Override public void onBlock(float[] samples) {
                    // Blocks are posted onto the queue and dropped if a later stop or restart has
                    // bumped the generation.
                    queue.post(() -> {
                        if (generation == audioGeneration) consume(samples);
                    });
                }
                @Override public void onError(String domain, int code) {
                    queue.post(() -> captureFailed(generation, domain, code));
                }
            });
        }
        engineRunning = true;
        record(
            "engine-started",
            VoiceCallPolicy.map("capture", true, "pickup", pickupRuntime.pickup.mode.raw)
        );
    }

    /**
     * Handles only the error of the current capture during a call, then bumps the generation so
     * further blocks from it are ignored before repairing.
     */
    private void captureFailed(int generation, String domain, int code) {
        if (generation != audioGeneration || !callRequested) return;
        record(
            "capture-failed",
            VoiceCallPolicy.map("error", domain + ":" + code)
        );
        audioGeneration++;
        audio.stopCapture();
        engineRunning = false;
        // For example domain "audio" and code 5 give the stage "capture_audio_5", after safeReason
        // cleans the domain.
        lastFailureStage = "capture_" + VoiceCallPolicy.safeReason(domain) + "_" + code;
        repairRouteAndEngine("capture-failed");
    }

    /**
     * Stops capture and clears endpointing state but leaves PCM playback running.
     */
    private void suspendCapture() {
        audioGeneration++;
        resetCaptureState();
        if (audio.capturing()) audio.stopCapture();
    }

    /**
     * Stops capture and PCM alike; invalidating the PCM generation makes completions of already
     * queued buffers no-ops in pcmPlayed.
     */
    private void stopAudioEngine() {
        audioGeneration++;
        resetCaptureState();
        audio.stopCapture();
        pcmGeneration.invalidate();
        audio.stopPcm();
        playbackBuffers = 0;
        pcmQueueBudget.reset();
        pcmBacklog.clear();
        pcmBacklogBuffers.clear();
        engineRunning = false;
    }

    /**
     * Restarts the engine when the session or route no longer supports it, then completes a start
     * or resume if media is allowed; any failure stops the call.
     */
    private void repairRouteAndEngine(String reason) {
        if (interruptionGate.interrupted || !interruptionGate.shouldResume) {
            lastFailureStage = "repair-blocked";
            record("repair-blocked", VoiceCallPolicy.map("reason", reason));
            return;
        }
        if (!callRequested || !canCaptureForHandshake()) return;
        // A running engine whose session has gone inactive is stopped first, so startAudioEngine
        // below rebuilds it.
        if (engineRunning && (!sessionActive || !audio.active())) stopAudioEngine();
        try {
            if (!engineRunning) startAudioEngine();
            if (canConsumeCallMedia()) {
                completeStartOrResume(reason);
                // The ride queue is told the connection is ready only when media can flow.
                rideQueue.connectionReady();
            }
        } catch (Exception error) {
            record(
                "engine-repair-failed",
                VoiceCallPolicy.map("reason", reason, "error", errorText(error))
            );
            lastFailureStage = VoiceStartRecovery.stage(error);
            performStop("audio-start-failed", error, null);
        }
    }

    /**
     * Marks audio started on the barrier and resolves the pending start once the barrier allows
     * it; canResolve decides from the steps reported by socketOpened, the ready handler,
     * acknowledgeBrain and this method.
     */
    private void completeStartOrResume(String reason) {
        if (!canConsumeCallMedia()) return;
        try {
            if (!engineRunning) startAudioEngine();
            startBarrier.audioStarted();
            publishState("listening", VoiceCallPolicy.map());
            if (startBarrier.canResolve() && startCompletion != null) {
                // The field is cleared before resolve, so the start cannot settle twice.
                StartCompletion completion = startCompletion;
                startCompletion = null;
                completion.resolve(VoiceCallPolicy.map(
                    "native", true,
                    "state", "ready",
                    "uid", credentialUID,
                    "_nativeGeneration", projection.currentGeneration(),
                    "pickup", VoiceCallPolicy.CallPickup.CAPABILITY,
                    "replay", VoiceCallPolicy.CallPickup.REPLAY_CAPABILITY,
                    "pickupMode", pickupRuntime.pickup.mode.raw,
                    "voiceRide", VoiceRidePolicy.CAPABILITY
                ));
            }
        } catch (Exception error) {
            record(
                "engine-start-failed",
                VoiceCallPolicy.map("reason", reason, "error", errorText(error))
            );
            lastFailureStage = VoiceStartRecovery.stage(error);
            performStop("audio-start-failed", error, null);
        }
    }

    // --- Capture / endpointing ---

    private void consume(float[] samples) {
        // Turns a microphone block into level events and endpointing; blocks are ignored unless
        // speech capture is allowed.
        if (!canCaptureCallSpeech()) return;
        double sumSquares = 0.0;
        for (float sample : samples) sumSquares += sample * sample;
        // RMS of the block, for example samples 0.3 and -0.4 give sqrt(0.25 / 2) ≈ 0.354; Math.max
        // guards against an empty block, which yields 0.
        float level = (float) Math.sqrt(sumSquares / Math.max(1, samples.length));
        double now = queue.now();
        if (now - lastLevelEmit >= LEVEL_EMIT_INTERVAL) {
            lastLevelEmit = now;
            emit("level", VoiceCallPolicy.map("level", (double) level, "source", "mic"));
        }
        // When pickup consumes the block itself, turn grouping resets and normal endpointing is
        // skipped.
        if (pickupRuntime.capture(samples)) {
            turnGroup.reset();
            return;
        }

        // While playback is audible a different threshold applies, so speech has to exceed
        // SPEAKING_RMS instead of IDLE_RMS.
        float threshold = isSpeaking()
            ? VoiceCallPolicy.SpeechOnset.SPEAKING_RMS : VoiceCallPolicy.SpeechOnset.IDLE_RMS;
        if (level >= threshold) captureSpeechAt = System.nanoTime() / 1_000_000_000.0;
        // The turn group counts every block, tagged as voiced or not, whether or not an utterance
        // is open.
        turnGroup.tick(samples.length, level >= threshold);
        if (!speechActive) {
            preRoll.append(samples);
            // Before onset only the last 4000 samples are kept, so the pre-roll never grows
            // without bound.
            preRoll.keepLast(4000);
            if (onset.feed(level, samples.length, isSpeaking()) ==
                VoiceCallPolicy.SpeechOnset.Event.TENTATIVE) {
                speechActive = true;
                // The utterance starts with the buffered pre-roll.
                turnGroup.speechStarted();
                utterance.clear();
                utterance.append(preRoll.toArray());
                preRoll.clear();
                quietSamples = 0;
            }
            return;
        }

        // Once speech is active, every block joins the utterance before the commit and endpoint
        // checks.
        utterance.append(samples);
        boolean wasSpeaking = isSpeaking();
        // The COMMIT event confirms the tentative onset; if playback was audible then, the speech
        // counts as a barge-in and the server is told before local playback stops.
        if (onset.feed(level, samples.length, wasSpeaking) ==
            VoiceCallPolicy.SpeechOnset.Event.COMMIT) {
            if (wasSpeaking) sendJSON(
                VoiceCallPolicy.map("type", "barge_in", "brain", controlSync.desiredBrain, "why", "speech"),
                null
            );
            if (hasPlaybackWork()) stopAllPlayback("barge-in", wasSpeaking);
            if (canConsumeCallMedia()) publishState("listening", VoiceCallPolicy.map());
        }

        quietSamples = VoiceCallPolicy.Endpoint.nextQuiet(
            quietSamples,
            level,
            samples.length,
            wasSpeaking
        );
        // An utterance ends after QUIET_SAMPLES of quiet, but only once it holds at least 6400
        // samples; otherwise a long one is cut into SEGMENT_SAMPLES pieces, with the remainder
        // kept in the utterance.
        if (quietSamples >= VoiceCallPolicy.Endpoint.QUIET_SAMPLES &&
            utterance.size() >= 6400) {
            finishUtterance(true);
        } else if (utterance.size() >= VoiceCallPolicy.UtteranceCap.SEGMENT_SAMPLES) {
            sendSpilledSegment(utterance.takeFirst(VoiceCallPolicy.UtteranceCap.SEGMENT_SAMPLES));
        }
    }

    private void sendSpilledSegment(float[] segment) {
        // A segment spilled before the onset commits is discarded and only logged.
        if (!onset.committed) {
            record(
                "onset-discarded",
                VoiceCallPolicy.map("hotMs", onset.hotMs(), "barge", onset.barge, "samples", segment.length)
            );
            return;
        }
        // The resume cursor hears about user speech even when capture is no longer allowed and the
        // segment is not sent.
        resumeCursor.noteUserSpoke(queue.now());
        if (!canCaptureCallSpeech()) return;
        record(
            "utterance-spilled",
            VoiceCallPolicy.map("samples", segment.length)
        );
        rideQueue.submit(segment, controlSync.desiredBrain, turnGroup.stamp());
    }

    /**
     * Closes the open utterance, trims trailing silence and submits it only if the onset
     * committed, capture is allowed and it is long enough.
     */
    private void finishUtterance(boolean submit) {
        if (!speechActive) return;
        speechActive = false;
        // The quiet count is saved before reset because trimCount uses it to size the trailing
        // silence.
        int trailingSilence = quietSamples;
        quietSamples = 0;
        turnGroup.segmentOver();
        VoiceCallPolicy.SpeechOnset.End end = onset.end();
        float[] samples = utterance.toArray();
        utterance.clear();
        // Utterances of 3200 samples or fewer are kept untrimmed.
        if (samples.length > 3200) {
            int keep = samples.length - VoiceCallPolicy.Endpoint.trimCount(
                samples.length,
                trailingSilence
            );
            samples = Arrays.copyOf(samples, keep);
        }
        if (!end.committed) {
            record(
                "onset-discarded",
                VoiceCallPolicy.map("hotMs", end.hotMs, "barge", end.barge, "samples", samples.length)
            );
            return;
        }
        resumeCursor.noteUserSpoke(queue.now());
        // A barge-in needs 19200 samples and ordinary speech 6400; an 8000-sample barge-in is
        // dropped while the same length without barge-in is sent.
        if (submit && canCaptureCallSpeech() &&
            samples.length >= (end.barge ? 19200 : 6400)) {
            rideQueue.submit(
                samples,
                controlSync.desiredBrain,
                turnGroup.sent(),
                captureSpeechAt
            );
        }
    }

    /**
     * Clears everything endpointing holds, so the next block starts fresh onset detection with an
     * empty pre-roll.
     */
    private void resetCaptureState() {
        captureSpeechAt = null;
        speechActive = false;
        onset.reset();
        quietSamples = 0;
        turnGroup.reset();
        preRoll.clear();
        utterance.clear();
    }

    // --- Socket state machine ---

    private void connectSocket(String reason) {
        // Opens a new socket for the current generation, resetting readiness and brain sync first;
        // it does nothing without a call or URL.
        if (!callRequested || socketURL == null) return;
        // Only the first connection of a call reports "connecting".
        publishState(
            reason.equals("call-start") ? "connecting" : "reconnecting",
            VoiceCallPolicy.map("reason", reason)
        );
        // Pending reconnect, ready-timeout and brain-sync timers belong to the old socket and are
        // cancelled before it is replaced.
        cancel(reconnectWork);
        cancel(readyTimeoutWork);
        cancel(brainSyncWork);
        protocolReady = false;
        pendingProtocolFrames.clear();
        pendingProtocolBytes = 0;
        controlSync.protocolWasLost();
        rideQueue.connectionLost();
        startBarrier.connectionLost();
        // A reconnect marks a transport cut so the resume cursor can continue.
        if (!reason.equals("call-start")) noteTransportCut();
        // Playback is stopped and the turn gate reset, so media from the old socket cannot carry
        // into the new one.
        stopAllPlayback("socket-reconnect", false);
        mediaTurnGate = new VoiceCallPolicy.MediaTurnGate();
        // The new generation is taken before the old socket closes, so its close and failure
        // callbacks no longer match the current socket.
        int generation = ++socketGeneration;
        failureHandledGeneration = null;
        policyHandledGeneration = null;
        if (socket != null) socket.close(1001);

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Origin", SOCKET_ORIGIN);
        // The one-element array lets listener callbacks refer to the socket that network.open
        // returns, as they are posted to the queue and run after the assignment.
        final VoiceCallPorts.Socket[] created = new VoiceCallPorts.Socket[1];
        socket = created[0] = network.open(resumeCursor.socketURL(socketURL), headers, new VoiceCallPorts.SocketListener() {
            @Override public void onOpen() {
                queue.post(() -> socketOpened(created[0], generation));
            }
            @Override public void onText(String text) {
                queue.post(() -> socketText(created[0], generation, text));
            }
            @Override public void onClosed(int code) {
                queue.post(() -> socketClosed(created[0], code));
            }
            @Override public void onFailure(String summary) {
                queue.post(() -> socketFailed(created[0], generation, summary));
            }
        });
        // Each socket gets its own ready timeout, tied to its generation.
        scheduleReadyTimeout(generation);
        record("socket-connecting", VoiceCallPolicy.map("reason", reason, "generation", generation));
    }

    /**
     * A callback is current only if it comes from the installed socket and its generation is still
     * the latest.
     */
    private boolean isCurrent(VoiceCallPorts.Socket candidate, int generation) {
        return candidate != null && candidate == socket && generation == socketGeneration;
    }

    /**
     * Transport open only moves the state to "authenticating"; the call becomes ready on the ready
     * frame.
     */
    private void socketOpened(VoiceCallPorts.Socket candidate, int generation) {
        if (!callRequested || !isCurrent(candidate, generation)) return;
        startBarrier.transportOpened();
        record("socket-transport-open", VoiceCallPolicy.map());
        publishState("authenticating", VoiceCallPolicy.map());
    }

    private void socketText(VoiceCallPorts.Socket candidate, int generation, String text) {
        if (callRequested && isCurrent(candidate, generation)) handleTextFrame(text);
    }

    /**
     * Receive failures from the current socket take the shared reconnect path.
     */
    private void socketFailed(VoiceCallPorts.Socket candidate, int generation, String summary) {
        if (!callRequested || !isCurrent(candidate, generation)) return;
        record("socket-receive-failed", VoiceCallPolicy.map("error", summary));
        handleTransportFailure("receive-failed", generation);
    }

    /**
     * Close codes are handled by socket identity, not generation, because the close callback
     * carries none.
     */
    private void socketClosed(VoiceCallPorts.Socket candidate, int code) {
        if (!callRequested || candidate == null) return;
        int closedID = candidate.id();
        boolean current = candidate == socket;
        // A 1008 policy close is acted on only if SocketPolicyCloseGate accepts it given the
        // closed id, the current socket id, readiness and the candidate set, which lets a late
        // close from a dropped socket still count.
        if (code == 1008) {
            if (!VoiceCallPolicy.SocketPolicyCloseGate.accepts(
                closedID,
                socket == null ? null : socket.id(),
                protocolReady,
                policyCloseCandidates
            )) return;
            policyCloseCandidates.remove(closedID);
            int generation = socketGeneration;
            record("socket-closed", VoiceCallPolicy.map("code", code, "late", !current));
            handlePolicyViolation(generation);
            return;
        }
        // Ordinary closes of old sockets only remove them from the candidate set.
        if (!current) {
            policyCloseCandidates.remove(closedID);
            return;
        }
        record("socket-closed", VoiceCallPolicy.map("code", code));
        handleTransportFailure("closed", socketGeneration);
    }

    /**
     * The timeout fires handleTransportFailure for its generation; after ready or a newer socket
     * that call finds nothing to do.
     */
    private void scheduleReadyTimeout(int generation) {
        readyTimeoutWork = queue.after(READY_TIMEOUT_SECONDS, () -> {
            handleTransportFailure("ready-timeout", generation);
        });
    }

    // --- Hello/protocol gate ---

    private void handleTextFrame(String text) {
        Map<String, Object> parsed = VoiceJson.parseObject(text);
        // Text that does not parse as a JSON object is ignored.
        if (parsed == null) return;
        handleFrame(parsed);
    }

    /**
     * Routes one parsed frame through the ready gate, brain sync buffering, resume cursor and
     * media turn gate before playback or forwarding to the UI.
     */
    private void handleFrame(Map<String, Object> frame) {
        String type = VoiceCallPolicy.str(frame.get("type"));
        if (type == null) return;

        // Before ready, every frame except "ready" is dropped; after ready, a "resume" header goes
        // only to adoptResumeHeader.
        if (!type.equals("ready")) {
            if (!protocolReady) return;
            if (type.equals("resume")) {
                adoptResumeHeader(frame);
                return;
            }
        } else {
            // A second ready on the same socket is ignored.
            if (protocolReady) return;
            // The ready frame must carry exactly the uid given at start; an empty credential never
            // matches.
            boolean uidMatches = credentialUID.length() > 0 &&
                credentialUID.equals(frame.get("uid"));
            if (!uidMatches) {
                // A ready frame for another credential is a policy violation.
                handlePolicyViolation(socketGeneration);
                return;
            }
            // Readiness verifies the credential, stops the ready timeout and tells the sync state,
            // start barrier and retry budget that the socket is authenticated.
            protocolReady = true;
            credentialVerified = true;
            policyCloseCandidates.clear();
            cancel(readyTimeoutWork);
            readyTimeoutWork = null;
            controlSync.protocolBecameReady();
            startBarrier.authenticatedReady();
            retryBudget.noteAuthenticatedReady(queue.now());
            record("socket-authenticated-ready", VoiceCallPolicy.map());
            // The stored language is sent first, then the first set_brain of the sync loop.
            sendJSON(VoiceCallPolicy.LanguageIntent.frame(language, languageIsManual), null);
            sendNextBrainSync();
            return;
        }

        // During a start, a selection frame that completes brain sync is consumed here and not
        // forwarded; otherwise it continues down the normal path.
        boolean startingCall = startCompletion != null;
        if (type.equals("brain_switched") &&
            acknowledgeBrain(VoiceCallPolicy.str(frame.get("brain"))) && startingCall) return;
        if (type.equals("assistant_switched") &&
            acknowledgeBrain(VoiceCallPolicy.str(frame.get("assistant"))) && startingCall) return;
        // A history frame can also confirm the brain, but it is still processed and forwarded
        // below.
        if (type.equals("history")) {
            acknowledgeBrain(VoiceCallPolicy.str(frame.get("brain")));
        }
        // Until the brain is synced, selection frames are dropped and the rest are buffered for
        // flushPendingProtocolFrames.
        if (!controlSync.isSynced()) {
            if (type.equals("brain_switched") || type.equals("assistant_switched")) {
                record("pre-sync-selection-dropped", VoiceCallPolicy.map("type", type));
                return;
            }
            // Frames arriving before brain sync are held in a bounded buffer
            // and replayed once the brain is synced.
            int frameBytes = VoiceCallPolicy.PayloadBudget.byteCount(frame);
            // The byte cap is PayloadBudget.MAX_BYTES (12 MiB). A single frame above it is never
            // buffered; the UI gets a projection-gap marker instead.
            if (frameBytes > VoiceCallPolicy.PayloadBudget.MAX_BYTES) {
                forwardToUI(VoiceCallPolicy.map(
                    "type", "native_projection_gap",
                    "reason", "pre-sync-frame-limit"
                ));
                return;
            }
            boolean evicted = false;
            // The oldest frames are evicted first until this frame fits under both limits: at most
            // 100 frames and PayloadBudget.MAX_BYTES in total. For example, with 100 frames held,
            // one is dropped before the new one goes in.
            while (!pendingProtocolFrames.isEmpty() &&
                (pendingProtocolFrames.size() >= 100 ||
                    pendingProtocolBytes + frameBytes > VoiceCallPolicy.PayloadBudget.MAX_BYTES)) {
                Map<String, Object> dropped = pendingProtocolFrames.remove(0);
                pendingProtocolBytes = Math.max(
                    0,
                    pendingProtocolBytes - VoiceCallPolicy.PayloadBudget.byteCount(dropped)
                );
                evicted = true;
            }
            if (evicted) {
                forwardToUI(VoiceCallPolicy.map(
                    "type", "native_projection_gap",
                    "reason", "pre-sync-buffer-limit"
                ));
            }
            pendingProtocolFrames.add(frame);
            pendingProtocolBytes += frameBytes;
            return;
        }

        // The resume cursor may drop a frame already delivered before a transport cut, or admit
        // only its media part.
        VoiceCallPolicy.ResumeCursor.Take resume = resumeCursor.take(frame, queue.now());
        if (resume.kind == VoiceCallPolicy.ResumeCursor.TakeKind.DROP) return;
        if (resume.kind == VoiceCallPolicy.ResumeCursor.TakeKind.MEDIA_ONLY) {
            replayMediaOnly(frame);
            return;
        }

        // Only a receipt with the pending id and the same normalised brain clears the reset; any
        // other session_reset is forwarded as an ordinary frame.
        if (type.equals("session_reset")) {
            String receiptID = VoiceCallPolicy.str(frame.get("clientMessageId"));
            if (receiptID != null && receiptID.equals(sessionResetPendingID) &&
                VoiceCallPolicy.ControlSync.normalizeBrain(VoiceCallPolicy.str(frame.get("brain")))
                    .equals(sessionResetPendingBrain)) {
                cancel(sessionResetRetryWork);
                sessionResetRetryWork = null;
                sessionResetPendingID = "";
                sessionResetPendingBrain = "";
                sessionResetAttempts = 0;
                completeStartOrResume("session-reset-receipt");
                forwardToUI(frame);
                return;
            }
        }
        // Input acks settle the matching ride and are still forwarded to the UI by the default
        // case.
        if (type.equals("input_ack")) {
            rideQueue.inputAcked(VoiceCallPolicy.str(frame.get("inputId")));
        }
        String turnId = VoiceCallPolicy.FrameTurn.of(frame);
        // reply_start opens a media turn only for a frame with an accepted brain and a turn id;
        // frames that fail these checks are logged and not forwarded.
        if (type.equals("reply_start")) {
            if (controlSync.acceptsFrameBrain(VoiceCallPolicy.str(frame.get("brain"))) &&
                turnId != null) {
                boolean callGone = !canConsumeCallMedia();
                if (callGone) {
                    // Consume the turn id so the same turn is not admitted later.
                    if (mediaTurnGate.replyStarted(turnId)) mediaTurnGate.cancelCurrent();
                    record("reply-turn-suppressed", VoiceCallPolicy.map());
                    forwardToUI(frame);
                    return;
                }
                if (!mediaTurnGate.replyStarted(turnId, controlSync.desiredBrain)) {
                    record("reply-turn-rejected", VoiceCallPolicy.map());
                    return;
                }
                forwardToUI(frame);
                return;
            }
            record("reply-turn-rejected", VoiceCallPolicy.map());
            return;
        }

        // Media frames must belong to the admitted turn of the current brain.
        switch (type) {
            case "voice_pcm_begin":
            case "voice_pcm":
            case "voice_pcm_end":
            case "voice":
            case "voice_chunk":
            case "voice_end":
                if (!controlSync.acceptsFrameBrain(VoiceCallPolicy.str(frame.get("brain"))) ||
                    turnId == null || !mediaTurnGate.accepts(turnId)) {
                    record("media-frame-rejected", VoiceCallPolicy.map("type", type));
                    Map<String, Object> spilled = VoiceCallPolicy.MediaGateSpill.uiFrame(frame);
                    if (spilled != null) forwardToUI(spilled);
                    return;
                }
                break;
            default:
                break;
        }

        // Playback handling for admitted media frames; every other type reaching here is forwarded
        // to the UI unchanged.
        switch (type) {
            case "voice_pcm_begin":
                forwardMediaMetadata(frame);
                if (!canConsumeCallMedia()) break;
                // A missing rate means 24000 Hz; an unsupported rate stops playback and is not
                // forwarded further.
                Double declaredRate = VoiceCallPolicy.doubleOf(frame.get("rate"));
                double rate = declaredRate == null ? 24_000.0 : declaredRate;
                if (!VoiceCallPolicy.PCMCodec.acceptsSampleRate(rate)) {
                    // An unsupported rate stops playback instead of using the default.
                    record("pcm-rate-rejected", VoiceCallPolicy.map());
                    stopAllPlayback("pcm-rate-rejected", false);
                    return;
                }
                incomingPCMRate = rate;
                publishState("speaking", VoiceCallPolicy.map());
                return;
            // Raw PCM frames go to playback only and are never forwarded to the UI.
            case "voice_pcm": {
                if (!canConsumeCallMedia()) return;
                byte[] pcm = VoiceCallPolicy.decodeBase64(VoiceCallPolicy.str(frame.get("b64")));
                if (pcm != null) schedulePCM(pcm, incomingPCMRate);
                return;
            }
            case "voice_pcm_end":
                forwardMediaMetadata(frame);
                // An "rs" sequence tells the resume cursor how far voice playback reached.
                Integer resumeSequence = VoiceCallPolicy.intOf(frame.get("rs"));
                if (resumeSequence != null) resumeCursor.voiceEnded(resumeSequence);
                return;
            // Quiet frames are forwarded for the UI but not played; if remote media refuses the
            // frame over its budget, all playback stops.
            case "voice":
                forwardMediaMetadata(frame);
                if (!VoiceCallPolicy.ResumeCursor.isQuiet(frame) && canConsumeCallMedia() &&
                    !remoteMedia.enqueue(frame, true)) {
                    stopAllPlayback("remote-media-budget", false);
                }
                return;
            case "voice_chunk":
                forwardMediaMetadata(frame);
                if (!VoiceCallPolicy.ResumeCursor.isQuiet(frame) && canConsumeCallMedia() &&
                    !remoteMedia.enqueue(frame, false)) {
                    stopAllPlayback("remote-media-budget", false);
                }
                return;
            // End markers close the turn in remote media so it can finish what is queued.
            case "voice_end":
                remoteMedia.markTurnEnded(frame);
                forwardToUI(frame);
                return;
            // The call returns to "listening" only when the reply has ended and nothing is left to
            // play.
            case "reply_end":
                remoteMedia.markTurnEnded(frame);
                if (canConsumeCallMedia() && !hasPlaybackWork()) {
                    publishState("listening", VoiceCallPolicy.map());
                }
                forwardToUI(frame);
                return;
            case "noinput":
                if (canConsumeCallMedia() && !hasPlaybackWork()) {
                    publishState("listening", VoiceCallPolicy.map());
                }
                forwardToUI(frame);
                return;
            default:
                forwardToUI(frame);
        }
    }

    /**
     * A null brain means "assistant"; an unchanged brain does nothing, while a change drops
     * capture and playback and starts a new sync.
     */
    private void updateDesiredBrain(String brain) {
        String previous = controlSync.desiredBrain;
        controlSync.setDesiredBrain(brain == null ? "assistant" : brain);
        if (previous.equals(controlSync.desiredBrain)) return;
        resetCaptureState();
        stopAllPlayback("brain-changed", false);
        sendNextBrainSync();
    }

    /**
     * Sends the next set_brain candidate and schedules a resend; when ControlSync has no candidate
     * left and sync has not been reached, the socket is treated as failed.
     */
    private void sendNextBrainSync() {
        cancel(brainSyncWork);
        brainSyncWork = null;
        if (!callRequested || !protocolReady) return;
        String next = controlSync.nextBrainToSend();
        if (next == null) {
            if (!controlSync.isSynced()) {
                handleTransportFailure(
                    "brain-sync-exhausted",
                    socketGeneration
                );
                return;
            }
            return;
        }
        sendJSON(VoiceCallPolicy.map("type", "set_brain", "brain", next), null);
        // The resend is tied to this socket generation and skipped once the brain is synced or
        // readiness is lost.
        int generation = socketGeneration;
        brainSyncWork = queue.after(BRAIN_SYNC_RETRY_SECONDS, () -> {
            if (generation != socketGeneration || !protocolReady || controlSync.isSynced()) return;
            sendNextBrainSync();
        });
    }

    /**
     * "master" is accepted as another name for "assistant"; a match completes the start, replays
     * buffered frames, resends a pending reset and wakes the ride queue.
     */
    private boolean acknowledgeBrain(String raw) {
        String brain = raw;
        if ("master".equals(brain)) brain = "assistant";
        if (!controlSync.acknowledge(brain)) return false;
        cancel(brainSyncWork);
        brainSyncWork = null;
        startBarrier.controlAcknowledged();
        record("brain-synced", VoiceCallPolicy.map("brain", controlSync.desiredBrain));
        completeStartOrResume("brain-synced");
        flushPendingProtocolFrames();
        sendPendingSessionReset(null);
        rideQueue.connectionReady();
        return true;
    }

    /**
     * Replays frames buffered before brain sync; it does nothing unless the socket is ready and
     * synced.
     */
    private void flushPendingProtocolFrames() {
        if (!callRequested || !protocolReady || !controlSync.isSynced()) return;
        // The list is copied and cleared first because handling a replayed frame can itself add to
        // or clear it.
        List<Map<String, Object>> frames = new ArrayList<>(pendingProtocolFrames);
        pendingProtocolFrames.clear();
        pendingProtocolBytes = 0;
        for (Map<String, Object> frame : frames) {
            // Buffered history frames are rescoped for the synced brain by PreSyncHistory, or
            // dropped, instead of being handled again.
            if ("history".equals(frame.get("type"))) {
                forwardPreSyncHistory(frame);
                continue;
            }
            handleFrame(frame);
        }
    }

    // --- Outbound sends ---

    private void sendControlConfirmed(Map<String, Object> payload, Consumer<Boolean> reply) {
        // Replies false at once unless the socket is open, ready and synced during a call;
        // otherwise the reply waits for the socket's send receipt.
        if (!protocolReady || !controlSync.isSynced() || !callRequested ||
            socket == null || !socket.isOpen()) {
            reply.accept(false);
            return;
        }
        String json;
        try {
            json = VoiceJson.stringify(payload);
        } catch (IllegalArgumentException error) {
            reply.accept(false);
            return;
        }
        // A receipt after a reconnect or stop replies false even if the old socket sent the frame.
        int generation = socketGeneration;
        socket.sendText(json, sent -> queue.post(() -> {
            if (generation != socketGeneration || !callRequested) {
                reply.accept(false);
                return;
            }
            if (!sent) {
                record("socket-send-failed", VoiceCallPolicy.map("error", "send"));
                handleTransportFailure("send-failed", generation);
                reply.accept(false);
                return;
            }
            reply.accept(true);
        }));
    }

    /**
     * Sends the pending new_session and schedules a resend; it gives up after 3 attempts by
     * stopping the call.
     */
    private void sendPendingSessionReset(Consumer<Boolean> reply) {
        cancel(sessionResetRetryWork);
        sessionResetRetryWork = null;
        // With no pending reset, or not yet ready and synced, nothing is sent; acknowledgeBrain
        // calls this again after a later sync.
        if (sessionResetPendingID.isEmpty() || sessionResetPendingBrain.isEmpty()) {
            if (reply != null) reply.accept(false);
            return;
        }
        if (!protocolReady || !controlSync.isSynced() || !callRequested ||
            socket == null || !socket.isOpen()) {
            if (reply != null) reply.accept(false);
            return;
        }
        if (sessionResetAttempts >= 3) {
            // Give up with a stop after repeated unconfirmed resets.
            if (reply != null) reply.accept(false);
            performStop(
                "session-reset-retry-exhausted",
                new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.STOPPED),
                null
            );
            return;
        }
        // The id and brain are captured so the receipt can tell whether this reset is still the
        // pending one.
        String clientMessageId = sessionResetPendingID;
        String targetBrain = sessionResetPendingBrain;
        sessionResetAttempts++;
        sendControlConfirmed(
            VoiceCallPolicy.map(
                "type", "new_session",
                "brain", targetBrain,
                "clientMessageId", clientMessageId
            ),
            sent -> {
                // A send receipt is not the server's receipt; resend with
                // backoff until session_reset arrives.
                if (reply != null) reply.accept(sent);
                if (!clientMessageId.equals(sessionResetPendingID) ||
                    !targetBrain.equals(sessionResetPendingBrain) ||
                    !callRequested) return;
                // Backoff from the attempt count, capped at 8 s: attempt 1 waits 2 s, attempt 2
                // waits 4 s, attempt 3 waits 8 s, and the next call then sees 3 attempts and stops
                // the call.
                double delay = Math.min(
                    8.0,
                    Math.pow(2.0, Math.max(0, sessionResetAttempts - 1)) * 2.0
                );
                sessionResetRetryWork = queue.after(delay, () -> {
                    sessionResetRetryWork = null;
                    // A resend that finds the socket not ready or not synced is skipped; the
                    // brain-sync path sends it again.
                    if (protocolReady && controlSync.isSynced()) sendPendingSessionReset(null);
                });
            }
        );
    }

    /**
     * Returns false without sending when there is no ready open socket or the payload cannot be
     * serialised; a send that fails later is treated as a transport failure for its generation.
     */
    private boolean sendJSON(Map<String, Object> payload, VoiceCallPorts.Receipt completion) {
        if (!callRequested || !protocolReady || socket == null || !socket.isOpen()) return false;
        String json;
        try {
            json = VoiceJson.stringify(payload);
        } catch (IllegalArgumentException error) {
            return false;
        }
        // The failure is tied to the socket that sent, so a failed send on an older socket is
        // ignored by handleTransportFailure.
        int generation = socketGeneration;
        return socket.sendText(json, sent -> queue.post(() -> {
            if (completion != null) completion.settled(sent);
            if (sent) return;
            record("socket-send-failed", VoiceCallPolicy.map("error", "send"));
            handleTransportFailure("send-failed", generation);
        }));
    }

    /**
     * Binary audio needs the full media gate; otherwise the receipt settles false at once.
     */
    private void sendBinary(byte[] data, VoiceCallPorts.Receipt completion) {
        if (!canConsumeCallMedia() || socket == null || !socket.isOpen()) {
            if (completion != null) completion.settled(false);
            return;
        }
        int generation = socketGeneration;
        socket.sendBinary(data, sent -> queue.post(() -> {
            if (completion != null) completion.settled(sent);
            if (sent) return;
            record("audio-send-failed", VoiceCallPolicy.map("error", "send"));
            handleTransportFailure("audio-send-failed", generation);
        }));
    }

    // --- Reconnect and credential repair ---

    private void handleTransportFailure(String stage, int generation) {
        // Handles one failure per socket generation: it drops readiness and playback, closes the
        // socket and schedules a reconnect.
        if (!callRequested || generation != socketGeneration ||
            (failureHandledGeneration != null && failureHandledGeneration == generation)) return;
        failureHandledGeneration = generation;
        lastFailureStage = stage;
        // The failed socket's id becomes a policy-close candidate, so a late 1008 close from it
        // still triggers reauthentication.
        if (socket != null) policyCloseCandidates.add(socket.id());
        protocolReady = false;
        controlSync.protocolWasLost();
        startBarrier.connectionLost();
        cancel(readyTimeoutWork);
        cancel(brainSyncWork);
        noteTransportCut();
        stopAllPlayback(stage, false);
        if (socket != null) socket.close(1001);
        scheduleReconnect(stage);
    }

    /**
     * Treats the current socket as rejected for its credential: it closes without a plain
     * reconnect and either waits for a refreshed URL or stops when refreshes are exhausted.
     */
    private void handlePolicyViolation(int generation) {
        if (!callRequested || generation != socketGeneration ||
            !VoiceCallPolicy.SocketPolicyCloseGate.shouldHandle(
                generation,
                policyHandledGeneration
            )) return;
        policyHandledGeneration = generation;
        // Also marking the generation as failed keeps the close of this socket from also
        // scheduling a plain reconnect.
        failureHandledGeneration = generation;
        lastFailureStage = "policy-violation";
        policyCloseCandidates.clear();
        if (socket != null) socket.close(1001);
        cancel(reconnectWork);
        reconnectWork = null;
        protocolReady = false;
        controlSync.protocolWasLost();
        startBarrier.connectionLost();
        cancel(readyTimeoutWork);
        cancel(brainSyncWork);
        stopAllPlayback("policy-violation", false);
        // Each violation uses up one auth refresh from the retry budget; when none is left, the
        // call stops as AUTHENTICATION_REQUIRED.
        if (!retryBudget.consumeAuthRefresh(queue.now())) {
            performStop(
                "auth-retry-exhausted",
                new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.AUTHENTICATION_REQUIRED),
                null
            );
            return;
        }
        // Stop if no refreshed credential arrives in time.
        publishState("reauth", VoiceCallPolicy.map("attempt", retryBudget.authRefreshAttempts));
        authRefreshWork = queue.after(AUTH_REFRESH_TIMEOUT_SECONDS, () -> {
            performStop(
                "auth-refresh-timeout",
                new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.AUTHENTICATION_REQUIRED),
                null
            );
        });
    }

    /**
     * Schedules a single reconnect after the budget's delay, which depends on background state;
     * when the budget returns no delay, the call stops.
     */
    private void scheduleReconnect(String stage) {
        if (!callRequested) return;
        lastFailureStage = stage;
        cancel(reconnectWork);
        Double delay = retryBudget.nextTransportDelay(!appForeground, queue.now());
        if (delay == null) {
            performStop(
                "network-retry-exhausted",
                new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.NETWORK_RETRY_EXHAUSTED),
                null
            );
            return;
        }
        publishState(
            "reconnecting",
            VoiceCallPolicy.map("attempt", retryBudget.transportAttempts, "delay", delay)
        );
        reconnectWork = queue.after(delay, () -> connectSocket(stage));
    }

    /**
     * Cancels every socket timer and bumps the generation so all callbacks of the closing socket
     * become stale.
     */
    private void stopSocket() {
        cancel(reconnectWork);
        cancel(readyTimeoutWork);
        cancel(authRefreshWork);
        cancel(brainSyncWork);
        reconnectWork = null;
        readyTimeoutWork = null;
        authRefreshWork = null;
        brainSyncWork = null;
        socketGeneration++;
        if (socket != null) {
            VoiceCallPorts.Socket closing = socket;
            // The socket closes with 1000 only after the ride queue finishes flushing, but it
            // stops being the current socket immediately.
            rideQueue.closeAfterFlush(() -> closing.close(1000));
        }
        socket = null;
        protocolReady = false;
        controlSync.protocolWasLost();
    }

    // --- Playback ---

    private static final class PcmChunk {
        /**
         * A PCM16 buffer with its integer rate and sample count, which is half its byte length.
         */
        final byte[] data;
        final int rate;
        final int samples;

        PcmChunk(byte[] data, int rate, int samples) {
            this.data = data;
            this.rate = rate;
            this.samples = samples;
        }
    }

    /**
     * Plays a decoded PCM frame directly if the queue budget allows, otherwise holds it in the
     * ordered backlog; it needs media consumption and a running engine.
     */
    private void schedulePCM(byte[] pcm, double rate) {
        if (!canConsumeCallMedia() || !engineRunning) return;
        if (!VoiceCallPolicy.PCMCodec.acceptsSampleRate(rate) ||
            !VoiceCallPolicy.PCMCodec.acceptsPCMData(pcm)) {
            record("pcm-frame-rejected", VoiceCallPolicy.map());
            stopAllPlayback("pcm-frame-rejected", false);
            return;
        }
        // An all-zero chunk is dropped before any budget, cursor or state change.
        if (isSilent(pcm)) return;
        // Two bytes per PCM16 sample, so 4800 bytes are 2400 samples.
        int samples = pcm.length / 2;
        if (!VoiceCallPolicy.PCMBacklog.canEverFit(samples)) {
            record("pcm-frame-rejected", VoiceCallPolicy.map());
            // A frame too large for the backlog stops playback rather than
            // dropping samples silently.
            stopAllPlayback("pcm-frame-rejected", false);
            return;
        }
        PcmChunk chunk = new PcmChunk(pcm, (int) rate, samples);
        // Direct play only happens when nothing is backlogged, so a chunk cannot overtake earlier
        // ones waiting for budget.
        if (pcmBacklogBuffers.isEmpty() && pcmQueueBudget.reserve(chunk.samples)) {
            scheduleBuiltPCMBuffer(chunk);
        } else {
            // Backpressure is logged once, when the backlog goes from empty to non-empty.
            if (pcmBacklogBuffers.isEmpty()) {
                record("pcm-queue-backpressure", VoiceCallPolicy.map());
            }
            pcmBacklog.hold(chunk.samples);
            pcmBacklogBuffers.addLast(chunk);
        }
        resumeCursor.pcmQueued();
        publishState("speaking", VoiceCallPolicy.map());
        pickupRuntime.speechChanged();
    }

    private static boolean isSilent(byte[] pcm) {
        for (byte sample : pcm) {
            if (sample != 0) return false;
        }
        return true;
    }

    /**
     * The buffer's completion is tagged with the current PCM generation, so completions after a
     * stop are ignored.
     */
    private void scheduleBuiltPCMBuffer(PcmChunk chunk) {
        int generation = pcmGeneration.value;
        playbackBuffers++;
        // If the player refuses the buffer, the count and the reserved budget are given back.
        if (!audio.playPcm(chunk.data, chunk.rate, () -> queue.post(() -> pcmPlayed(generation, chunk.samples)))) {
            playbackBuffers = Math.max(0, playbackBuffers - 1);
            pcmQueueBudget.release(chunk.samples);
            record("pcm-player-failed", VoiceCallPolicy.map("rate", chunk.rate));
        }
    }

    /**
     * Counts a finished buffer and moves as many backlog chunks as releaseAndDrain allows into the
     * player.
     */
    private void pcmPlayed(int generation, int samples) {
        if (!pcmGeneration.accepts(generation)) return;
        resumeCursor.pcmPlayed();
        playbackBuffers = Math.max(0, playbackBuffers - 1);
        int drained = pcmBacklog.releaseAndDrain(samples, pcmQueueBudget);
        for (int i = 0; i < drained && !pcmBacklogBuffers.isEmpty(); i++) {
            scheduleBuiltPCMBuffer(pcmBacklogBuffers.removeFirst());
        }
        // The state returns to "listening" only once no PCM, backlog or remote media remains.
        if (canConsumeCallMedia() && !hasPlaybackWork()) publishState("listening", VoiceCallPolicy.map());
        pickupRuntime.playbackSettled();
    }

    /**
     * Stops all local playback; if this cancelled a media turn, PlaybackDeath frames tell the
     * server, with speechCommitted marking a confirmed barge-in.
     */
    private void stopAllPlayback(String reason, boolean speechCommitted) {
        pcmGeneration.invalidate();
        // The buffer count is read before it is zeroed, because the death frames report it.
        int pendingBuffers = playbackBuffers;
        String cancelledTurnBrain = mediaTurnGate.cancelCurrent();
        audio.stopPcm();
        playbackBuffers = 0;
        pcmQueueBudget.reset();
        pcmBacklog.clear();
        pcmBacklogBuffers.clear();
        remoteMedia.cancelAll(reason);
        if (cancelledTurnBrain != null) {
            record("playback-killed", VoiceCallPolicy.map("reason", reason));
            // Only a stop that cancelled a turn notifies the server.
            for (Map<String, Object> notification : VoiceCallPolicy.PlaybackDeath.frames(
                reason,
                cancelledTurnBrain,
                controlSync.desiredBrain,
                pendingBuffers,
                pcmGeneration.value,
                speechCommitted
            )) sendJSON(notification, null);
        }
        resumeCursor.playbackDropped();
        pickupRuntime.playbackSettled();
    }

    // --- Foreground and network path ---

    private void startPathMonitor() {
        // On a network path change the socket reconnects at once; on an unchanged path a closed
        // socket goes through the retry budget.
        system.startPathWatch((signature, changed) -> queue.post(() -> {
            if (!callRequested) return;
            record("network-satisfied", VoiceCallPolicy.map("signature", signature, "changed", changed));
            if (changed) connectSocket("network-change");
            else if (socket == null || !socket.isOpen()) scheduleReconnect("network-unsatisfied");
        }));
    }

    /**
     * Holds the foreground once per call, with the call language; a failed hold is only logged.
     */
    private void holdForeground() {
        if (foregroundHeld) return;
        foregroundHeld = system.holdForeground(language);
        record(foregroundHeld ? "foreground-held" : "foreground-hold-failed", VoiceCallPolicy.map());
    }

    /**
     * Releases only a hold that was obtained.
     */
    private void releaseForeground() {
        if (!foregroundHeld) return;
        foregroundHeld = false;
        system.releaseForeground();
        record("foreground-released", VoiceCallPolicy.map());
    }

    // --- Shutdown, resume, and projection ---

    private void performStop(String reason, Exception error, Runnable completion) {
        // Ends the call or pending start: records the terminal details, tells the server when
        // needed, cancels timers and the socket, and either tears audio down or leaves it
        // draining.
        boolean wasActive = callRequested;
        String stoppedUID = credentialUID;
        int stoppedGeneration = projection.currentGeneration();
        lastStoppedUID = stoppedUID;
        lastStoppedReason = reason;
        lastStoppedGeneration = stoppedGeneration;
        // Bumping the start generation strands any active wait, engine retry or permission step
        // still pending for this start.
        ++startRequestGeneration;
        cancel(activeWaitWork);
        activeWaitWork = null;
        activeWaiters.clear();
        // Terminal diagnostics are queued only for a call that was actually requested.
        if (wasActive) {
            diagnosticLog.queueTerminal(
                reason,
                lastFailureStage,
                retryBudget.transportAttempts,
                appForeground,
                engineRunning,
                sessionActive,
                interruptionGate.interrupted,
                (long) (queue.now() * 1000.0)
            );
        }
        // The call-end frame goes out before callRequested is cleared, because sendJSON refuses to
        // send afterwards.
        if (wasActive && VoiceCallPolicy.HangupVoid.sendsCallEnd(reason)) {
            sendJSON(VoiceCallPolicy.HangupVoid.callEndFrame(), null);
        }
        rideQueue.callEnded(reason);
        callRequested = false;
        credentialUID = "";
        credentialVerified = false;
        cancel(sessionResetRetryWork);
        sessionResetRetryWork = null;
        sessionResetPendingID = "";
        sessionResetPendingBrain = "";
        sessionResetAttempts = 0;
        policyCloseCandidates.clear();
        cancel(routeRepairWork);
        routeRepairWork = null;
        // Pickup decides whether queued PCM keeps draining; if it does, the engine, session and
        // foreground stay up until pickupTeardownAfterDrain.
        boolean draining = pickupRuntime.beginHangupDrain(reason, playbackBuffers > 0);
        if (draining) {
            // While draining, queued PCM keeps playing; remote media is cancelled.
            remoteMedia.cancelAll("call-stop");
        } else {
            stopAllPlayback("call-stop", false);
            stopAudioEngine();
        }
        stopSocket();
        system.stopPathWatch();
        if (!draining) {
            deactivateAudioSession("call-stop");
            releaseForeground();
        }
        // The URL, projection and pre-sync buffer are reset, so a later start begins clean.
        socketURL = null;
        pickupRuntime.callEnded();
        projection.beginCall();
        pendingProtocolFrames.clear();
        pendingProtocolBytes = 0;

        // A start still pending is rejected with the given error, or STOPPED when none is given.
        if (startCompletion != null) {
            StartCompletion pending = startCompletion;
            startCompletion = null;
            rejectWith(
                pending,
                error != null
                    ? error
                    : new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.STOPPED)
            );
        }
        if (wasActive) record("call-stop", VoiceCallPolicy.map("reason", reason));
        // "stopped" is always published with the stopped call's uid and generation, even when no
        // call was active.
        publishState(
            "stopped",
            VoiceCallPolicy.map(
                "terminal", true,
                "reason", reason,
                "uid", stoppedUID,
                "_nativeGeneration", stoppedGeneration
            )
        );
        if (completion != null) completion.run();
    }

    /**
     * Only the first cut before a resume header saves the turn gate, so repeated cuts keep the
     * earliest copy.
     */
    private void noteTransportCut() {
        if (resumeTurnGate == null) resumeTurnGate = mediaTurnGate.copy();
        resumeCursor.transportCut();
    }

    /**
     * Non-header takes are ignored; the saved gate is restored only for a continuous resume and
     * discarded in either case.
     */
    private void adoptResumeHeader(Map<String, Object> frame) {
        VoiceCallPolicy.ResumeCursor.Take take = resumeCursor.take(frame, queue.now());
        if (take.kind != VoiceCallPolicy.ResumeCursor.TakeKind.HEADER) return;
        // A continuous resume restores the turn gate saved at the transport cut.
        if (take.continuous && resumeTurnGate != null) mediaTurnGate = resumeTurnGate;
        resumeTurnGate = null;
        forwardToUI(frame);
    }

    /**
     * Forwards the history scoped by PreSyncHistory for the synced brain, or logs that it was
     * dropped.
     */
    private void forwardPreSyncHistory(Map<String, Object> frame) {
        Map<String, Object> scoped = VoiceCallPolicy.PreSyncHistory.afterSync(frame, controlSync);
        if (scoped != null) {
            forwardToUI(scoped);
            return;
        }
        record("pre-sync-history-dropped", VoiceCallPolicy.map());
    }

    /**
     * Media allowed by the resume cursor is played only if its turn is still admitted; nothing
     * here is forwarded to the UI.
     */
    private void replayMediaOnly(Map<String, Object> frame) {
        String turnId = VoiceCallPolicy.FrameTurn.of(frame);
        if (turnId == null ||
            !controlSync.acceptsFrameBrain(VoiceCallPolicy.str(frame.get("brain"))) ||
            !mediaTurnGate.accepts(turnId)) return;
        String type = VoiceCallPolicy.str(frame.get("type"));
        if ("voice_chunk".equals(type)) {
            if (canConsumeCallMedia() && !VoiceCallPolicy.ResumeCursor.isQuiet(frame) &&
                !remoteMedia.enqueue(frame, false)) {
                stopAllPlayback("remote-media-budget", false);
            }
        } else if ("voice".equals(type)) {
            if (canConsumeCallMedia() && !VoiceCallPolicy.ResumeCursor.isQuiet(frame) &&
                !remoteMedia.enqueue(frame, true)) {
                stopAllPlayback("remote-media-budget", false);
            }
        } else if ("voice_end".equals(type) || "reply_end".equals(type)) {
            remoteMedia.markTurnEnded(frame);
        }
    }

    /**
     * Media frames reach the UI marked nativePlayback, so the UI can tell that playback happens
     * here.
     */
    private void forwardMediaMetadata(Map<String, Object> frame) {
        forwardToUI(VoiceCallPolicy.merged(frame, "nativePlayback", true));
    }

    /**
     * Every frame is sequenced into the projection, but emitted only in the foreground;
     * setAppForeground replays the snapshot later.
     */
    private void forwardToUI(Map<String, Object> frame) {
        Map<String, Object> sequenced = projection.append(frame);
        if (appForeground) emit("frame", sequenced);
    }

    /**
     * The state is stored even with no emitter, so statusPayload reports it; the extra keys can
     * override the standard fields.
     */
    private void publishState(String nextState, Map<String, Object> extra) {
        currentState = nextState;
        Map<String, Object> payload = VoiceCallPolicy.map(
            "state", nextState,
            "active", callRequested,
            "uid", credentialUID,
            "_nativeGeneration", projection.currentGeneration(),
            "_nativeRuntimeID", runtimeID
        );
        payload.putAll(extra);
        emit("state", payload);
    }

    /**
     * Every diagnostic entry carries the call, foreground and interruption flags; the log may emit
     * a "route" event through the callback.
     */
    private void record(String label, Map<String, Object> details) {
        diagnosticLog.record(
            label,
            callRequested,
            appForeground,
            interruptionGate.interrupted,
            details,
            payload -> emit("route", payload)
        );
    }

    /**
     * Runs the body at once when no wait is needed; otherwise it queues the body until foreground
     * or the wait cap, whichever comes first.
     */
    private void whenActive(Consumer<String> body) {
        Double waitCap = VoiceStartRecovery.afterPermissionGranted(appForeground);
        if (waitCap == null) {
            body.accept("active");
            return;
        }
        activeWaiters.add(body);
        // All waiters share one cap timer, started by the first waiter.
        if (activeWaitWork == null) {
            activeWaitWork = queue.after(waitCap, () -> {
                activeWaitWork = null;
                runActiveWaiters("wait-cap");
            });
        }
    }

    /**
     * Runs and clears all waiters with the given reason; the list is copied first because a waiter
     * may register a new one.
     */
    private void runActiveWaiters(String reason) {
        if (activeWaiters.isEmpty()) return;
        cancel(activeWaitWork);
        activeWaitWork = null;
        List<Consumer<String>> waiters = new ArrayList<>(activeWaiters);
        activeWaiters.clear();
        for (Consumer<String> waiter : waiters) waiter.accept(reason);
    }

    /**
     * The message and code of the rejection both come from VoiceStartRecovery.
     */
    private static void rejectWith(StartCompletion completion, Exception error) {
        completion.reject(
            VoiceStartRecovery.message(error),
            VoiceStartRecovery.rejectCode(error)
        );
    }

    private static void cancel(VoiceCallPorts.Cancellable work) {
        if (work != null) work.cancel();
    }

    /**
     * Formats an error for diagnostics; a CallError yields "<domain>:0" and another exception, for
     * example IllegalStateException, yields "IllegalStateException:0".
     */
    private static String errorText(Exception error) {
        if (error instanceof VoiceStartRecovery.AudioStepError) {
            VoiceStartRecovery.AudioStepError step = (VoiceStartRecovery.AudioStepError) error;
            return step.domain + ":" + step.code;
        }
        if (error instanceof VoiceCallPolicy.CallError) {
            return ((VoiceCallPolicy.CallError) error).kind.domain + ":0";
        }
        return error.getClass().getSimpleName() + ":0";
    }

    /**
     * Growable float array for pre-roll and utterance samples; size counts the valid prefix of
     * data.
     */
    private static final class FloatBuffer {
        private float[] data = new float[0];
        private int size = 0;

        int size() { return size; }
        void clear() { size = 0; }

        /**
         * Capacity at least doubles when it runs out; appending 512 to an empty buffer allocates
         * 512, and appending 512 again grows it to 1024.
         */
        void append(float[] samples) {
            if (size + samples.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + samples.length));
            }
            System.arraycopy(samples, 0, data, size, samples.length);
            size += samples.length;
        }

        /**
         * Removes and returns the first count samples, shifting the rest down; count must not
         * exceed size.
         */
        float[] takeFirst(int count) {
            float[] value = Arrays.copyOf(data, count);
            System.arraycopy(data, count, data, 0, size - count);
            size -= count;
            return value;
        }

        /**
         * Keeps only the newest count samples, shifted to the front.
         */
        void keepLast(int count) {
            if (size <= count) return;
            System.arraycopy(data, size - count, data, 0, count);
            size = count;
        }

        float[] toArray() { return Arrays.copyOf(data, size); }
    }

    // --- VoiceCallPolicy.PickupHost ---

    @Override public boolean pickupCallActive() { return callRequested; }
    /**
     * Pickup sees the broad playback-work check, including queued media and backlog.
     */
    @Override public boolean pickupHasPlaybackWork() { return hasPlaybackWork(); }
    @Override public boolean pickupIsSpeaking() { return isSpeaking(); }
    @Override public void pickupRecord(String name, Map<String, Object> details) {
        record(name, details);
    }

    /**
     * Reapplies audio after a pickup change; if the engine cannot start, it is marked stopped and
     * the general repair path, which may stop the call, takes over.
     */
    @Override
    public void pickupApplyAudio(String reason) {
        try {
            startAudioEngine();
            record(
                "pickup-applied",
                VoiceCallPolicy.map("reason", reason, "capture", pickupRuntime.capturing())
            );
        } catch (Exception error) {
            record(
                "pickup-apply-failed",
                VoiceCallPolicy.map("reason", reason, "error", errorText(error))
            );
            engineRunning = false;
            repairRouteAndEngine("pickup-apply-failed");
        }
    }

    @Override public void pickupSuspendCapture() { suspendCapture(); }
    @Override public void pickupStopPlayback(String reason, boolean committedBargeIn) {
        stopAllPlayback(reason, committedBargeIn);
    }
    @Override public void pickupSendBargeIn() {
        sendJSON(
            VoiceCallPolicy.map("type", "barge_in", "brain", controlSync.desiredBrain, "why", "speech"),
            null
        );
    }
    /**
     * The submit result is discarded here; pickupSubmit returns it.
     */
    @Override public void pickupSendUtterance(float[] waveform) {
        pickupSubmit(waveform);
    }

    /**
     * Returns "dropped" when speech capture is not allowed; otherwise it returns what
     * rideQueue.submitting reports.
     */
    @Override public String pickupSubmit(float[] waveform) {
        if (!canCaptureCallSpeech()) return "dropped";
        return rideQueue.submitting(
            waveform,
            controlSync.desiredBrain,
            null,
            null
        );
    }
    /**
     * The audio teardown performStop skips while pickup drains, run once the drain ends.
     */
    @Override public void pickupTeardownAfterDrain() {
        stopAudioEngine();
        deactivateAudioSession("call-stop");
        releaseForeground();
    }
    @Override public void pickupEmitSpeech(Map<String, Object> payload) {
        Map<String, Object> value = new LinkedHashMap<>(payload);
        value.put("_nativeRuntimeID", runtimeID);
        emit("speech", value);
    }
    /**
     * A new deadline replaces any earlier one; when it fires, the drain ends as "drain-timeout".
     */
    @Override public void pickupScheduleDrainDeadline() {
        cancel(drainWatchdog);
        drainWatchdog = queue.after(VoiceCallPolicy.HangupDrain.MAX_SECONDS, () -> {
            drainWatchdog = null;
            pickupRuntime.endHangupDrain("drain-timeout");
        });
    }
    @Override public void pickupCancelDrainDeadline() {
        cancel(drainWatchdog);
        drainWatchdog = null;
    }

    // --- VoiceRidePolicy.RideHost ---

    @Override public boolean rideCanAsk() { return appForeground; }
    @Override public void rideEmit(String event, Map<String, Object> payload) {
        emit(event, payload);
    }
    /**
     * Only one ride timeout exists at a time; scheduling another cancels the previous one.
     */
    @Override public void rideScheduleTimeout(String reqId, double delay) {
        cancel(rideTimeoutWork);
        rideTimeoutWork = queue.after(delay, () -> {
            rideTimeoutWork = null;
            rideQueue.timeout(reqId);
        });
    }
    @Override public void rideCancelTimeout() {
        cancel(rideTimeoutWork);
        rideTimeoutWork = null;
    }
    @Override public void rideRecord(String label, Map<String, Object> details) {
        record(label, details);
    }
    /**
     * The flush cap timer is not stored, so it cannot be cancelled here.
     */
    @Override public void rideScheduleFlushCap(double delay, Runnable body) {
        queue.after(delay, body);
    }

    /**
     * Streams one utterance as audio_start, PCM16 binary chunks and audio_end under one client
     * message id, returning null when nothing was sent.
     */
    @Override
    public String rideSend(
        float[] waveform,
        String brain,
        Map<String, Object> options
    ) {
        if (!canConsumeCallMedia()) return null;
        // The ride's wire id is reused when present, so a resend keeps its id; otherwise a fresh
        // "c_" id is made.
        String wireMessageID = VoiceOutbox.wireId(options);
        String messageID = wireMessageID == null
            ? "c_" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT)
            : wireMessageID;
        Map<String, Object> start = VoiceCallPolicy.map(
            "type", "audio_start",
            "clientMessageId", messageID,
            "brain", brain,
            "kind", "audio",
            "clientCreatedAt", (long) (queue.now() * 1000.0)
        );
        // Options fill in extra keys but cannot override the fields set above, and the capture
        // timestamp stays local.
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            if (!entry.getKey().equals("_captureSpeechAt") && !start.containsKey(entry.getKey())) {
                start.put(entry.getKey(), entry.getValue());
            }
        }
        // If the start frame cannot be sent, no audio or end frame follows.
        if (!sendJSON(start, sent -> queue.post(() -> rideQueue.wireSettled(messageID, sent, false)))) return null;
        // Audio goes out as PCM16 in bounded binary chunks.
        for (int[] range : VoiceCallPolicy.UtteranceCap.chunkRanges(waveform.length)) {
            // Each chunk's receipt reports to the ride queue as non-final; only the end frame's
            // settlement is final.
            sendBinary(
                VoiceCallPolicy.PCMCodec.encodePCM16LE(Arrays.copyOfRange(waveform, range[0], range[1])),
                sent -> queue.post(() -> rideQueue.wireSettled(messageID, sent, false))
            );
        }
        Map<String, Object> end = VoiceCallPolicy.map("type", "audio_end", "clientMessageId", messageID);
        // silenceMs is the time from the last loud block to now on the same nanoTime clock; last
        // speech at 100.00 s and now 100.65 s give 650 ms.
        Object lastSpeechValue = options.get("_captureSpeechAt");
        if (lastSpeechValue instanceof Double) {
            Double lastSpeechAt = (Double) lastSpeechValue;
            if (Double.isFinite(lastSpeechAt)) {
                double now = System.nanoTime() / 1_000_000_000.0;
                if (now >= lastSpeechAt) end.put("silenceMs", (now - lastSpeechAt) * 1000.0);
            }
        }
        // If the end frame is refused at once, the ride still gets a final failed settlement
        // through the queue.
        if (!sendJSON(end, sent -> queue.post(() -> rideQueue.wireSettled(messageID, sent, true)))) {
            queue.post(() -> rideQueue.wireSettled(messageID, false, true));
        }
        // The call shows "thinking" once the utterance is on its way.
        publishState("thinking", VoiceCallPolicy.map());
        return messageID;
    }
}
