/*
 * Android-backed implementations of the voice call's platform seams: a foreground hold, network
 * path watching and diagnostic storage; remote media download and playback; a WebSocket transport
 * whose send receipts settle when OkHttp's outgoing queue drains; microphone capture and PCM
 * playback with audio focus and routing; and a handler-thread scheduler. AndroidAudio owns at most
 * one Capture and one PcmPlayer per sample rate, and OkHttpNetwork hands out OkSocket objects that
 * share one receipt-polling thread. Work runs on several threads: a download executor, a mic
 * thread, a pcm-out thread per player, the receipt poller and the call-runtime handler. Callbacks
 * from each port therefore arrive on those threads, not the caller's.
 */
package ai.lorlatro.voice;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Android implementations of the {@link VoiceCallPorts} seams.
 */
final class VoiceAndroidPorts {
    /**
     * Log tag shared by the warnings of every nested class; warnings log only exception class
     * names, never messages.
     */
    private static final String TAG = "YaahVoiceCall";

    /**
     * Only a holder for the nested classes; it is never instantiated.
     */
    private VoiceAndroidPorts() {
    }

    static final class AndroidSystem implements VoiceCallPorts.System {
        private static final String PREFS = "yaah.voice";
        /**
         * Terminal diagnostics are stored as one JSON string under this key, in the private
         * preferences file named by PREFS.
         */
        private static final String TERMINAL_KEY = "yaah.voice-terminal-diagnostics.v1";
        private final Context context;
        /**
         * The network callback currently registered, or null when no watch is active;
         * startPathWatch and stopPathWatch keep at most one registered at a time.
         */
        private ConnectivityManager.NetworkCallback callback;

        AndroidSystem(Context context) {
            // Keeping the application context means this long-lived object does not retain
            // whatever activity or service context was passed in.
            this.context = context.getApplicationContext();
        }

        @Override
        public boolean holdForeground(String lang) {
            try {
                CallKeepAliveService.hold(context, CallKeepAlivePolicy.Holders.NATIVE, lang);
                return true;
            } catch (RuntimeException error) {
                Log.w(TAG, "foreground service not started: " + error.getClass().getSimpleName());
                return false;
            }
        }

        @Override
        public void releaseForeground() {
            // Uses the same NATIVE holder as holdForeground, so this release pairs with that hold.
            CallKeepAliveService.release(context, CallKeepAlivePolicy.Holders.NATIVE);
        }

        @Override
        public void startPathWatch(VoiceCallPorts.PathListener listener) {
            // Unregistering any earlier callback first means repeated starts never leave two
            // callbacks registered, and the path key history restarts from nothing.
            stopPathWatch();
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // With no connectivity service there is no watch; callback stays null, so
            // stopPathWatch is then a no-op.
            if (manager == null) return;
            // A one-element array lets the anonymous callback keep the previous path key between
            // invocations; it starts as null, so the first report after a start always has changed
            // == false.
            final String[] lastKey = { null };
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Networks without the internet capability are ignored completely: they are
                    // neither reported nor recorded as the last key.
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
                    // Transports are checked in order wifi, cellular, ethernet, so a network with
                    // several transports gets the first that matches.
                    String kind = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "wired"
                            : "other";
                    // Path key: transport plus whether the network is metered.
                    String key = kind + ":" + (caps.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 0 : 1);
                    // Example: "wifi:0" then "cellular:1" reports changed == true; "wifi:0" twice
                    // in a row reports false; a first report has no previous key and reports
                    // false.
                    boolean changed = lastKey[0] != null && !lastKey[0].equals(key);
                    lastKey[0] = key;
                    // The listener is called on every capability change that passes the internet
                    // check, including repeats of the same key, so it must tolerate duplicate
                    // reports.
                    listener.onSatisfied(key, changed);
                }
            };
            try {
                // The default-network callback follows whichever network the system currently uses
                // by default, so a switch of default network produces a report for the new one.
                manager.registerDefaultNetworkCallback(callback);
            } catch (RuntimeException error) {
                Log.w(TAG, "network callback unavailable: " + error.getClass().getSimpleName());
                // Clearing the field on failure keeps stopPathWatch from unregistering a callback
                // that was never registered.
                callback = null;
            }
        }

        @Override
        public void stopPathWatch() {
            // No-op when no watch is active.
            if (callback == null) return;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // Unregister failures are swallowed; the field is cleared below in every case,
                    // so a later start registers afresh.
                    manager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
            callback = null;
        }

        @Override
        public String loadTerminalDiagnostics() {
            // When nothing has been saved the result is "[]", an empty JSON array, so callers can
            // parse a list either way.
            return prefs().getString(TERMINAL_KEY, "[]");
        }

        @Override
        public void saveTerminalDiagnostics(String json) {
            // apply() queues the disk write and returns at once; a load in the same process still
            // sees the new value through the preferences' in-memory copy.
            prefs().edit().putString(TERMINAL_KEY, json).apply();
        }

        private SharedPreferences prefs() {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        @Override
        public void appendDiagnostic(String line) {
            // The file lives in the cache directory, which the system may clear, so the
            // diagnostics are best-effort.
            File file = new File(context.getCacheDir(), "voice-call-diagnostics.jsonl");
            try {
                // Start the file over once it grows past ~1 MB.
                long size = file.exists() ? file.length() : 0L;
                // Example: at 1_000_001 bytes append is false and the stream truncates the file,
                // leaving only this line; at exactly 1_000_000 it still appends, so the file can
                // pass 1 MB by one line before it restarts.
                boolean append = size <= 1_000_000L;
                try (FileOutputStream stream = new FileOutputStream(file, append)) {
                    // One line per call, newline-terminated, giving a JSON-lines file when callers
                    // pass single JSON objects.
                    stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException error) {
                // A write failure is logged and the line dropped; the method never throws to its
                // caller.
                Log.w(TAG, "diagnostic write failed: " + error.getClass().getSimpleName());
            }
        }
    }

    static final class AndroidMedia implements VoiceCallPorts.Media {
        private final Context context;
        /**
         * A single thread runs downloads one at a time in submission order, so a slow download
         * delays every later fetch.
         */
        private final ExecutorService downloads = Executors.newSingleThreadExecutor();

        AndroidMedia(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public VoiceCallPorts.Cancellable fetch(VoiceCallPolicy.MediaRequest request,
                                                String sessionURL,
                                                VoiceCallPorts.FetchCallback callback) {
            // cancelled and current are shared between the download task and the returned
            // canceller; both are updated under the monitor of the current array.
            boolean[] cancelled = { false };
            HttpURLConnection[] current = { null };
            downloads.execute(() -> {
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) request.url.toURL().openConnection();
                    // Publishing the connection and checking cancellation under one lock closes
                    // the gap between opening and cancelling: a cancel that ran earlier is seen
                    // here, and a cancel that runs later finds the connection to disconnect.
                    synchronized (current) {
                        current[0] = connection;
                        if (cancelled[0]) {
                            connection.disconnect();
                            return;
                        }
                    }
                    // Redirects are not followed, so a 3xx response is caught by the status check
                    // below instead of being fetched from the redirected location.
                    connection.setInstanceFollowRedirects(false);
                    // The same timeout applies to connecting and to each read; the read timeout
                    // bounds the wait between reads, not the total download time.
                    connection.setConnectTimeout(request.timeoutMs);
                    connection.setReadTimeout(request.timeoutMs);
                    connection.setUseCaches(false);
                    for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // getResponseCode sends the request and reads the status line; no body bytes
                    // are read before the checks below.
                    int status = connection.getResponseCode();
                    // Any 3xx is reported with its status, e.g. 302 gives "status:302", and the
                    // body is never read.
                    if (status >= 300 && status < 400) {
                        callback.failed("remote-media-redirect-rejected",
                                "status:" + status);
                        return;
                    }
                    String type = connection.getContentType();
                    if (type == null) type = "";
                    // Media-type parameters are dropped, so "audio/mpeg; charset=x" becomes
                    // "audio/mpeg"; a missing type becomes "".
                    type = type.split(";")[0].trim();
                    // The content length is -1 when the server gave none; the policy check sees
                    // status, final URL, media type and declared length together.
                    VoiceCallPolicy.MediaResponse response =
                            new VoiceCallPolicy.MediaResponse(status, connection.getURL().toString(),
                                    type, connection.getContentLengthLong());
                    // The header check runs before any body bytes are read, so a rejected response
                    // costs only the status and headers.
                    if (!VoiceCallPolicy.MediaAccess.acceptsHeaders(response, sessionURL)) {
                        callback.failed("remote-media-response-rejected", "invalid-response");
                        return;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[16_384];
                        while (true) {
                            int read = input.read(buffer);
                            // A read of -1 marks the end of the stream; a read of 0 is also
                            // treated as the end.
                            if (read <= 0) break;
                            // MAX_BYTES is 12 MiB. The check runs before writing, so the buffer
                            // never holds more than that.
                            if (output.size() + read > VoiceCallPolicy.MediaAccess.MAX_BYTES) {
                                callback.failed("remote-media-too-large", "too-large");
                                return;
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // The callback receives the whole body as one array, on the download thread,
                    // not the caller's.
                    callback.done(response, output.toByteArray());
                } catch (IOException | RuntimeException error) {
                    // Errors after cancellation are silent; together with the early return above,
                    // a cancelled fetch can end with neither done nor failed being called.
                    if (!cancelled[0]) {
                        callback.failed("remote-media-download-failed",
                                error.getClass().getSimpleName());
                    }
                } finally {
                    synchronized (current) {
                        // The connection is disconnected on every exit path, including the
                        // rejection and too-large returns.
                        if (current[0] != null) current[0].disconnect();
                    }
                }
            });
            // The canceller sets the flag and disconnects under the same lock as the download
            // task; calling it more than once only disconnects again.
            return () -> {
                synchronized (current) {
                    cancelled[0] = true;
                    if (current[0] != null) current[0].disconnect();
                }
            };
        }

        @Override
        public VoiceCallPorts.Playback play(byte[] audio, VoiceCallPorts.PlaybackCallback callback) {
            // A random file name keeps concurrent playbacks from overwriting each other's audio;
            // release deletes the file.
            File file = new File(context.getCacheDir(), "voice-media-" + UUID.randomUUID() + ".audio");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(audio);
            } catch (IOException error) {
                file.delete();
                // A write failure returns null without calling the callback, so callers must treat
                // null as "not started".
                return null;
            }
            MediaPlayer player = new MediaPlayer();
            // The released flag, guarded by its own monitor, makes release idempotent: completion,
            // error and the caller's stop can all run it, and only the first resets, releases and
            // deletes.
            boolean[] released = { false };
            Runnable release = () -> {
                synchronized (released) {
                    if (released[0]) return;
                    released[0] = true;
                }
                try {
                    player.reset();
                    player.release();
                } catch (RuntimeException ignored) {
                }
                file.delete();
            };
            try {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                player.setDataSource(file.getAbsolutePath());
                // Playback starts only after asynchronous preparation finishes, and started is
                // reported at that moment.
                player.setOnPreparedListener(started -> {
                    started.start();
                    callback.started();
                });
                // The player and file are released before finished(true) is reported.
                player.setOnCompletionListener(done -> {
                    release.run();
                    callback.finished(true);
                });
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener, and finished is reported only once, as false.
                player.setOnErrorListener((failed, what, extra) -> {
                    release.run();
                    callback.finished(false);
                    return true;
                });
                player.prepareAsync();
            } catch (IOException | RuntimeException error) {
                // A setup failure releases the player, deletes the file and returns null without
                // any callback.
                release.run();
                return null;
            }
            // Stopping through the returned Playback only releases; it does not call finished, so
            // the caller learns nothing more from the callback.
            return release::run;
        }
    }

    static final class OkHttpNetwork implements VoiceCallPorts.Network {
        /**
         * A 15 s ping keeps the WebSocket alive and detects a dead peer; a read timeout of 0
         * disables read timeouts so a quiet socket is not dropped, and connecting is bounded at 10
         * s.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .pingInterval(15, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        /**
         * Socket ids start at 1 because incrementAndGet runs before first use, and are unique per
         * network instance.
         */
        private final AtomicInteger ids = new AtomicInteger();
        /**
         * One handler thread polls the receipt queues of every socket this network opens.
         */
        private final Handler poller;

        OkHttpNetwork() {
            // The thread is started here so its looper exists before the Handler is built on it.
            HandlerThread thread = new HandlerThread("ai.lorlatro.voice.ws-receipts");
            thread.start();
            poller = new Handler(thread.getLooper());
        }

        @Override
        public VoiceCallPorts.Socket open(String url, Map<String, String> headers,
                                          VoiceCallPorts.SocketListener listener) {
            // header() replaces any earlier value of the same name, so each map entry sets exactly
            // one request header.
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            // The socket object exists before the WebSocket so the listener below can refer to it;
            // until ws is assigned, sends fail because ws is null.
            OkSocket socket = new OkSocket(ids.incrementAndGet(), poller);
            socket.ws = client.newWebSocket(builder.build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // open is set before the listener is told, so the listener can send from
                    // inside onOpen.
                    socket.open = true;
                    listener.onOpen();
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Text frames are forwarded unchanged on OkHttp's listener thread.
                    listener.onText(text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // binary frames are ignored
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Marking the socket not open before replying makes concurrent sends fail from
                    // here on.
                    socket.open = false;
                    // 1005 (no status) may not be sent back; answer with a normal close
                    webSocket.close(code == 1005 ? 1000 : code, null);
                    // Receipts still pending cannot drain any more, so they settle false.
                    socket.settleAll(false);
                    // reportOnce lets only the first of onClosing, onClosed and onFailure reach
                    // the listener; e.g. a peer close followed by onClosed yields one
                    // onClosed(code).
                    if (socket.reportOnce()) {
                        listener.onClosed(code);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    socket.open = false;
                    socket.settleAll(false);
                    if (socket.reportOnce()) {
                        listener.onClosed(code);
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                    socket.open = false;
                    socket.settleAll(false);
                    if (socket.reportOnce()) {
                        // Only the exception class name is reported; the response object is not
                        // used.
                        listener.onFailure(error.getClass().getSimpleName());
                    }
                }
            });
            return socket;
        }
    }

    /** OkHttp send() returns queue admission, not transport completion. A
     *  receipt therefore settles `true` once the socket's outgoing queue has
     *  drained (polled on the shared poller handler), and `false` if the
     *  socket closes or fails first. */
    private static final class OkSocket implements VoiceCallPorts.Socket {
        /**
         * Id handed out by OkHttpNetwork, used by callers to tell sockets apart.
         */
        private final int id;
        private final Handler poller;
        /**
         * Assigned by OkHttpNetwork right after construction and read by senders and the poller
         * thread, hence volatile.
         */
        volatile WebSocket ws;
        /**
         * Set from OkHttp's listener thread when the handshake completes and cleared on close or
         * failure.
         */
        volatile boolean open = false;
        /**
         * Guarded by this through reportOnce; true once a close or failure has been reported.
         */
        private boolean reported = false;
        /**
         * Set by close(), so isOpen turns false as soon as a local close is requested, before any
         * close frame comes back.
         */
        private boolean closing = false;
        /**
         * Guarded by this; true while a poll is posted, so at most one poll per socket is queued
         * at a time.
         */
        private boolean polling = false;
        /**
         * Receipts for sent messages that have not settled yet, guarded by this.
         */
        private final List<VoiceCallPorts.Receipt> pending = new ArrayList<>();

        OkSocket(int id, Handler poller) {
            this.id = id;
            this.poller = poller;
        }

        /**
         * Returns true to the first caller only; every later call returns false.
         */
        synchronized boolean reportOnce() {
            if (reported) return false;
            reported = true;
            return true;
        }

        @Override
        public int id() {
            return id;
        }

        @Override
        public boolean isOpen() {
            // True only after the handshake and before any local close.
            return open && !closing;
        }

        @Override
        public boolean sendText(String text, VoiceCallPorts.Receipt receipt) {
            // The send is not attempted on a closed socket, and a false return from OkHttp, which
            // refuses messages once closing or when its outgoing buffer is full, also counts as
            // not sent.
            boolean sent = ws != null && isOpen() && ws.send(text);
            return track(sent, receipt);
        }

        @Override
        public boolean sendBinary(byte[] bytes, VoiceCallPorts.Receipt receipt) {
            boolean sent = ws != null && isOpen() && ws.send(ByteString.of(bytes));
            return track(sent, receipt);
        }

        /**
         * An unsent message settles its receipt false at once on the caller's thread; a sent one
         * with a receipt is queued for polling; a null receipt means the send is not tracked.
         */
        private boolean track(boolean sent, VoiceCallPorts.Receipt receipt) {
            if (!sent) {
                if (receipt != null) receipt.settled(false);
                return false;
            }
            if (receipt != null) {
                synchronized (this) {
                    pending.add(receipt);
                }
                schedulePoll();
            }
            return true;
        }

        /**
         * Collapses requests: if a poll is already posted nothing more is posted; otherwise one
         * runs 20 ms later on the poller thread.
         */
        private synchronized void schedulePoll() {
            if (polling) return;
            polling = true;
            poller.postDelayed(this::poll, 20L);
        }

        /**
         * Example: three sends queued; at 20 ms queueSize() is 1200 bytes so the poll reposts; at
         * 40 ms it is 0 and all three receipts settle true together. A drained queue means OkHttp
         * handed the bytes to the connection, not that the peer received them.
         */
        private void poll() {
            List<VoiceCallPorts.Receipt> done = null;
            synchronized (this) {
                // polling is cleared first so a send arriving during this poll can post the next
                // one.
                polling = false;
                // settleAll may have emptied the list already; the poll then stops without
                // reposting.
                if (pending.isEmpty()) return;
                WebSocket current = ws;
                if (current != null && current.queueSize() == 0L) {
                    done = new ArrayList<>(pending);
                    pending.clear();
                }
            }
            // Receipts are settled outside the lock so their code can call back into this socket.
            if (done != null) {
                for (VoiceCallPorts.Receipt receipt : done) receipt.settled(true);
            } else {
                schedulePoll();
            }
        }

        /**
         * Called from the close and failure callbacks; because both this and poll remove receipts
         * under the lock, each receipt settles exactly once.
         */
        void settleAll(boolean success) {
            List<VoiceCallPorts.Receipt> leftover;
            synchronized (this) {
                leftover = new ArrayList<>(pending);
                pending.clear();
            }
            for (VoiceCallPorts.Receipt receipt : leftover) receipt.settled(success);
        }

        @Override
        public void close(int code) {
            // closing is set first so sends stop at once; close() returns false when a shutdown is
            // already under way or the socket is gone, and cancel then tears it down. Pending
            // receipts are settled by the listener callbacks that follow, not here.
            closing = true;
            WebSocket current = ws;
            if (current != null && !current.close(code, null)) current.cancel();
        }
    }

    /**
     * Local microphone capture: 20 ms blocks handed to the listener as floats.
     * Tries 16 kHz first and falls back to 48 kHz, which is mapped down by
     * source index. Echo cancellation and noise suppression are best-effort.
     */
    private static final class Capture {
        /**
         * Rate the record actually runs at: 16000, or 48000 after the fallback.
         */
        final int rate;
        /**
         * True only when an echo canceler was created and reports itself enabled after
         * setEnabled(true).
         */
        final boolean aec;
        final AudioRecord record;
        private final AcousticEchoCanceler echo;
        private final NoiseSuppressor noise;
        /**
         * Set in open() after construction and before the thread starts.
         */
        private Thread thread;
        /**
         * Cleared by stop() or when the loop ends; capturing() reads it from other threads.
         */
        volatile boolean running = true;

        private Capture(AudioRecord record, int rate, AcousticEchoCanceler echo, NoiseSuppressor noise) {
            this.record = record;
            this.rate = rate;
            this.echo = echo;
            this.noise = noise;
            this.aec = echo != null && echo.getEnabled();
        }

        /**
         * Steps: build at 16 kHz, else 48 kHz; attach effects; start recording; check it is
         * recording; then start the read thread. Each failure after a record exists releases the
         * record and effects before throwing, so nothing is left open.
         */
        static Capture open(VoiceCallPorts.CaptureListener listener) throws VoiceStartRecovery.AudioStepError {
            int rate = 16000;
            AudioRecord record = build(16000);
            if (record == null) {
                rate = 48000;
                record = build(48000);
            }
            if (record == null) {
                throw new VoiceStartRecovery.AudioStepError(
                        "mic", "AudioRecord",
                        AudioRecord.SUCCESS, "AudioRecord not initialized");
            }
            AcousticEchoCanceler echo = null;
            NoiseSuppressor noise = null;
            try {
                // Effect setup is best-effort: an exception is logged and skips any remaining
                // effect while keeping those already created, and capture carries on.
                if (AcousticEchoCanceler.isAvailable()) {
                    echo = AcousticEchoCanceler.create(record.getAudioSessionId());
                    if (echo != null) echo.setEnabled(true);
                }
                if (NoiseSuppressor.isAvailable()) {
                    noise = NoiseSuppressor.create(record.getAudioSessionId());
                    if (noise != null) noise.setEnabled(true);
                }
            } catch (RuntimeException error) {
                Log.w(TAG, "audio effect unavailable: " + error.getClass().getSimpleName());
            }
            try {
                // Effects are attached before recording starts, so the first block already passes
                // through them.
                record.startRecording();
            } catch (IllegalStateException error) {
                release(record, echo, noise);
                throw new VoiceStartRecovery.AudioStepError(
                        "mic-start", "AudioRecord", -1,
                        error.getClass().getSimpleName());
            }
            // startRecording can return without recording; the observed state is passed as the
            // error code.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                int state = record.getRecordingState();
                release(record, echo, noise);
                throw new VoiceStartRecovery.AudioStepError(
                        "mic-start", "AudioRecord", state,
                        "AudioRecord not recording");
            }
            Capture capture = new Capture(record, rate, echo, noise);
            // The loop thread starts only once the Capture is fully built, and runs at maximum
            // priority to keep up with 20 ms reads.
            capture.thread = new Thread(() -> capture.loop(listener), "ai.lorlatro.voice.mic");
            capture.thread.setPriority(Thread.MAX_PRIORITY);
            capture.thread.start();
            return capture;
        }

        /**
         * Returns an initialized mono 16-bit record at the given rate, or null; a minimum buffer
         * size of zero or less means the rate or format is unsupported.
         */
        private static AudioRecord build(int rate) {
            int min = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) return null;
            try {
                // rate / 5 * 2 bytes is 200 ms of 16-bit mono: at 16000 that is 6400 bytes, 3200
                // samples; at 48000 it is 19200 bytes.
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, rate / 5 * 2));  // >= 200 ms
                // A record that fails to initialize is released here so the fallback rate can be
                // tried.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                record.release();
            } catch (RuntimeException error) {
                Log.w(TAG, "AudioRecord @" + rate + " failed: " + error.getClass().getSimpleName());
            }
            return null;
        }

        private void loop(VoiceCallPorts.CaptureListener listener) {
            // A block is 320 samples at 16000 and 960 at 48000.
            int samplesPerBlock = rate / 50;  // 20 ms
            short[] pcm = new short[samplesPerBlock];
            // At 16 kHz samples pass straight through; otherwise the index table for a full block
            // is computed once, and a short read gets a table for its own length.
            int[] indices = (rate == 16000)
                    ? null : VoiceCallPolicy.MicDownmix.sourceIndices(samplesPerBlock, rate);
            try {
                while (running) {
                    int read = record.read(pcm, 0, samplesPerBlock);
                    if (!running) return;  // stop() clears `running` while blocked in read()
                    // A negative read is an error code; it is forwarded and the loop ends, which
                    // releases the record in finally.
                    if (read < 0) {
                        listener.onError("AudioRecord", read);
                        return;
                    }
                    // A zero-length read produces no block and the loop reads again.
                    if (read == 0) continue;
                    float[] block;
                    if (indices == null) {
                        block = new float[read];
                        for (int i = 0; i < read; i++) {
                            // Scaling by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
                            block[i] = pcm[i] / 32768f;
                        }
                    } else {
                        // pick samples from the higher-rate block by source index
                        int[] current = (read == samplesPerBlock) ? indices
                                : VoiceCallPolicy.MicDownmix.sourceIndices(read, rate);
                        block = new float[current.length];
                        for (int i = 0; i < current.length; i++) {
                            block[i] = pcm[current[i]] / 32768f;
                        }
                    }
                    // onBlock runs on the mic thread, so a slow listener delays the next read;
                    // each block is a new array the listener may keep.
                    listener.onBlock(block);
                }
            } finally {
                // The record and effects are released on the capture thread when the loop ends,
                // whether it ended by stop(), by a read error or by a listener exception, and
                // capturing() turns false with them.
                running = false;
                release(record, echo, noise);
            }
        }

        /**
         * running is cleared before stopping the record, so a block returned by the unblocked read
         * is discarded. The join is bounded to 300 ms and skipped when stop() runs on the capture
         * thread itself, which would otherwise wait on its own exit.
         */
        void stop() {
            running = false;
            try {
                record.stop();  // unblocks a pending read -> loop exits, AEC released
            } catch (IllegalStateException ignored) {
            }
            Thread current = thread;
            if (current != null && current != Thread.currentThread()) {
                try {
                    current.join(300);
                } catch (InterruptedException error) {
                    // Restores the interrupt flag so callers up the stack still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Each release has its own try, so one failing release does not keep the others from
         * running.
         */
        private static void release(AudioRecord record, AcousticEchoCanceler echo, NoiseSuppressor noise) {
            if (echo != null) {
                try {
                    echo.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (noise != null) {
                try {
                    noise.release();
                } catch (RuntimeException ignored) {
                }
            }
            try {
                record.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Events AndroidAudio reports: focus interruptions from its focus listener and device
     * additions and removals from its device callback.
     */
    interface AudioEvents {
        void interruptionBegan();

        /**
         * In the shown code AndroidAudio passes true here only, after a transient focus loss is
         * followed by a regain.
         */
        void interruptionEnded(boolean shouldResume);

        void routeChanged(String kind);
    }

    /**
     * One AudioTrack per sample rate, fed by its own thread from a queue; each chunk's played
     * callback runs once the playback head passes the chunk's last frame, or at once when a write
     * fails. A generation counter invalidates queued and in-flight chunks when stopNow runs.
     */
    private static final class PcmPlayer {
        /**
         * A queued chunk with the generation current when it was enqueued.
         */
        private static final class Chunk {
            final byte[] data;
            final Runnable played;
            final int generation;
            Chunk(byte[] data, Runnable played, int generation) {
                this.data = data;
                this.played = played;
                this.generation = generation;
            }
        }

        /**
         * Cumulative frame count at the end of a written chunk; when the playback head reaches
         * endFrame, the chunk has been played.
         */
        private static final class Marker {
            final long endFrame;
            final Runnable played;
            final int generation;
            Marker(long endFrame, Runnable played, int generation) {
                this.endFrame = endFrame;
                this.played = played;
                this.generation = generation;
            }
        }

        private final AudioTrack track;
        final int rate;
        private final LinkedBlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();
        private final ArrayDeque<Marker> markers = new ArrayDeque<>();
        /**
         * Bumped by stopNow; chunks and markers carrying an older value are dropped without
         * running their callbacks.
         */
        private volatile int generation = 0;
        private volatile boolean alive = true;
        /**
         * Set by other threads; only the player thread touches the track to flush it.
         */
        private volatile boolean flushRequested = false;
        private final int bufferFrames;  // configured output buffer, in frames
        /** Chunks enqueued whose played callback has not run yet. */
        private final AtomicInteger outstanding = new AtomicInteger();

        // Stall watchdog: the playback head moves only while samples are being
        // consumed. If it stops advancing for 120 ms while markers are still
        // pending and nothing else is waiting to be written, write one buffer
        // of silence so the head can pass the last marker; once per stall
        // (padded), re-armed by the next fully written chunk.
        private long written = 0;  // frames written to the track since the last flush
        /**
         * Head position when it last moved, compared against the current head to detect a stall.
         */
        private long lastHead = 0;
        /**
         * Wall-clock milliseconds when the head last moved or the marker list was last seen empty.
         */
        private long headStuckSince = 0;
        /**
         * True once silence was written for the current stall; stops a second pad until a new
         * chunk is fully written.
         */
        private boolean padded = false;

        private PcmPlayer(AudioTrack track, int rate, int bufferFrames) {
            this.track = track;
            this.rate = rate;
            this.bufferFrames = bufferFrames;
            // The player thread starts with the object and runs until release or interruption.
            Thread thread = new Thread(this::loop, "ai.lorlatro.voice.pcm-out");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        static PcmPlayer create(int rate) {
            int min = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) return null;
            // at least twice the minimum and at least 200 ms
            int buffer = Math.max(min * 2, rate * 2 / 5);
            try {
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(buffer)
                        .build();
                // An uninitialized track is released and null returned, so the caller sees the
                // same failure as an exception.
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    track.release();
                    return null;
                }
                // start playing once ~40 ms are buffered (API 31+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // At 24000 Hz the threshold is 960 frames, 40 ms.
                    track.setStartThresholdInFrames(Math.max(1, rate / 25));  // ~40 ms
                }
                // The track is playing before any data arrives, so written audio is heard once the
                // start threshold is reached.
                track.play();
                return new PcmPlayer(track, rate, buffer / 2);  // 16-bit mono: frames = bytes/2
            } catch (RuntimeException error) {
                Log.w(TAG, "AudioTrack @" + rate + " failed: " + error.getClass().getSimpleName());
                return null;
            }
        }

        /**
         * Returns false after release. outstanding is raised before the offer so idle() cannot
         * report idle while the chunk sits in the queue; offer on this unbounded queue does not
         * reject.
         */
        boolean enqueue(byte[] samples, Runnable played) {
            if (!alive) return false;
            outstanding.incrementAndGet();
            return queue.offer(new Chunk(samples, played, generation));
        }

        /**
         * Zero means every enqueued chunk has had its callback run or was discarded by stopNow.
         */
        boolean idle() {
            return outstanding.get() == 0;
        }

        /**
         * The generation is bumped before the queue is cleared, so a chunk the player thread
         * dequeues in between is dropped by its generation check; callbacks of discarded chunks
         * never run, and outstanding is zeroed so idle() is true at once.
         */
        void stopNow() {
            generation += 1;  // discard not-yet-written audio AND pending confirmations
            queue.clear();
            outstanding.set(0);
            // the player thread performs the flush itself
            flushRequested = true;
        }

        /**
         * Clearing alive rejects new chunks and ends the loop, whose finally pauses, flushes and
         * releases the track.
         */
        void release() {
            alive = false;
            stopNow();  // tears the track down on the player thread, then the loop exits
        }

        /**
         * Each pass: perform a requested flush, take a chunk with a 10 ms wait, write it, settle
         * markers the head has passed, then check for a stall.
         */
        private void loop() {
            Chunk current = null;
            int offset = 0;
            try {
                while (alive) {
                    if (flushRequested) {
                        flushRequested = false;
                        // Pausing first lets flush drop the buffered audio; the head position
                        // restarts from zero, so written and lastHead are reset to match.
                        track.pause();
                        track.flush();  // audio STOPS NOW, not at the head
                        written = 0;
                        lastHead = 0;
                        markers.clear();
                        padded = false;
                        track.play();
                        // A partially written chunk is dropped along with the flushed audio.
                        current = null;
                    }
                    if (current == null) {
                        // The 10 ms wait keeps the loop checking flush requests, markers and alive
                        // when no data arrives.
                        current = queue.poll(10, TimeUnit.MILLISECONDS);
                        offset = 0;
                        // stopNow can bump the generation between enqueue and dequeue
                        if (current != null && current.generation != generation) current = null;
                    }
                    if (current != null) {
                        int wrote = track.write(current.data, offset, current.data.length - offset,
                                AudioTrack.WRITE_BLOCKING);
                        // On a write error the chunk's callback runs at once, if still current, so
                        // callers are not left waiting; no marker is added.
                        if (wrote < 0) {
                            Log.w(TAG, "AudioTrack write " + wrote);
                            if (current.generation == generation) {
                                outstanding.decrementAndGet();
                                current.played.run();
                            }
                            current = null;
                            continue;
                        }
                        offset += wrote;
                        if (offset >= current.data.length) {
                            // Frames are bytes / 2 for 16-bit mono: two 960-byte chunks give
                            // markers at 480 and 960.
                            written += current.data.length / 2;
                            markers.addLast(new Marker(written, current.played, current.generation));
                            // A fully written chunk re-arms the stall pad.
                            padded = false;
                            current = null;
                        } else if (wrote == 0) {
                            // no progress; back off briefly
                            Thread.sleep(10);
                        }
                    }
                    // settle chunks whose last frame the playback head has passed
                    long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                    // Markers are added in write order with rising endFrame, so settling stops at
                    // the first one the head has not reached.
                    while (!markers.isEmpty() && markers.peekFirst().endFrame <= head) {
                        Marker marker = markers.removeFirst();
                        // Markers from an older generation are dropped without a callback.
                        if (marker.generation == generation) {
                            outstanding.decrementAndGet();
                            marker.played.run();
                        }
                    }
                    // Stall: the head has not advanced for 120 ms and nothing else
                    // is waiting to be written.
                    long now = System.currentTimeMillis();
                    // Any head movement, or nothing left to settle, restarts the 120 ms stall
                    // timer.
                    if (head != lastHead || markers.isEmpty()) {
                        lastHead = head;
                        headStuckSince = now;
                    } else if (current == null && queue.isEmpty() && !markers.isEmpty()
                            && !padded && now - headStuckSince >= 120) {
                        // Example: 4800 buffer frames give 9600 zero bytes.
                        int padBytes = bufferFrames * 2;  // one buffer of s16 mono silence
                        byte[] zeros = new byte[padBytes];
                        int wrote = track.write(zeros, 0, zeros.length, AudioTrack.WRITE_BLOCKING);
                        // The pad frames count toward written so later markers stay aligned with
                        // the head, but carry no marker of their own.
                        if (wrote > 0) written += wrote / 2;
                        padded = true;
                    }
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the loop ends; finally still releases the
                // track.
                Thread.currentThread().interrupt();
            } finally {
                // The track is torn down on the player thread on every exit path.
                try {
                    track.pause();
                    track.flush();
                    track.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    static final class AndroidAudio implements VoiceCallPorts.Audio {
        private final Context context;
        private final AudioManager manager;
        private final AudioEvents events;
        /**
         * One player per sample rate; playPcm creates them and reclaims idle ones.
         */
        private final HashMap<Integer, PcmPlayer> players = new HashMap<>();
        private Capture capture;
        /**
         * Kept so deactivate abandons the same request that was granted.
         */
        private AudioFocusRequest focusRequest;
        private volatile boolean active = false;
        private volatile boolean focusHeld = false;
        /**
         * True between a transient focus loss and the regain that ends it.
         */
        private volatile boolean interruptedByFocus = false;
        /**
         * Tracks whether this object started SCO, so it only stops SCO it started.
         */
        private boolean scoStarted = false;

        /**
         * A transient loss reports an interruption and remembers it; a later gain ends it; a
         * permanent loss only clears focusHeld, so the next activate asks again, and no event is
         * sent. Other changes, such as a duckable loss, are ignored.
         */
        private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                interruptedByFocus = true;
                eventsInterruption(true);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && interruptedByFocus) {
                interruptedByFocus = false;
                eventsInterruption(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusHeld = false;
            }
        };

        AndroidAudio(Context context, AudioEvents events) {
            this.context = context.getApplicationContext();
            this.manager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            this.events = events;
            // With a null handler, device callbacks arrive on the main looper; they only report,
            // and routing is reapplied when activate runs again.
            manager.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                    events.routeChanged("devices-added");
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    events.routeChanged("devices-removed");
                }
            }, null);
        }

        private void eventsInterruption(boolean began) {
            if (began) events.interruptionBegan();
            else events.interruptionEnded(true);  // transient focus loss -> allowed to resume
        }

        @Override
        public void activate(boolean record) throws VoiceStartRecovery.AudioStepError {
            if (!focusHeld) {
                int result = requestFocus();
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new VoiceStartRecovery.AudioStepError("focus", "AudioFocus", result, "audio focus not granted");
                }
                focusHeld = true;
            }
            try {
                // The mode is set only when it differs.
                if (manager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            } catch (RuntimeException error) {
                throw new VoiceStartRecovery.AudioStepError("mode", "AudioManager", -1, error.getClass().getSimpleName());
            }
            applyRoute();
            active = true;
        }

        private int requestFocus() {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A transient, may-duck request: other apps may lower their volume instead of
                // stopping while the call holds focus.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(focusListener)
                        .setWillPauseWhenDucked(false)
                        .build();
                return manager.requestAudioFocus(focusRequest);
            }
            return legacyRequestFocus();
        }

        @SuppressWarnings("deprecation")
        private int legacyRequestFocus() {
            // Before API 26 focus is requested on the voice-call stream with the same listener.
            return manager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        private void applyRoute() {
            // Given whether external output exists, the policy decides between the built-in
            // speaker and the headset preference list.
            boolean speaker = VoiceCallPolicy.RoutePolicy.wantsSpeaker(hasExternalOutput());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int[] preference = speaker
                        ? new int[] { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        : new int[] {
                        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER };
                AudioDeviceInfo chosen = null;
                List<AudioDeviceInfo> devices = manager.getAvailableCommunicationDevices();
                // The preference list, not the device list order, decides: with both a Bluetooth
                // SCO device and a wired headset available, SCO wins; with no match the
                // communication device is cleared.
                for (int type : preference) {
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == type) {
                            chosen = device;
                            break;
                        }
                    }
                    if (chosen != null) break;
                }
                if (chosen != null) manager.setCommunicationDevice(chosen);
                else manager.clearCommunicationDevice();
            } else {
                legacyRoute(speaker);
            }
        }

        @SuppressWarnings("deprecation")
        private void legacyRoute(boolean speaker) {
            manager.setSpeakerphoneOn(speaker);
            boolean bluetooth = !speaker && hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            if (bluetooth && !scoStarted) {
                manager.startBluetoothSco();
                manager.setBluetoothScoOn(true);
                scoStarted = true;
            } else if (!bluetooth && scoStarted) {
                manager.setBluetoothScoOn(false);
                manager.stopBluetoothSco();
                scoStarted = false;
            }
        }

        @Override
        public void deactivate() {
            // Focus is abandoned through the same API that requested it; the state below is
            // cleared whether or not focus was held.
            if (focusHeld) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                    manager.abandonAudioFocusRequest(focusRequest);
                } else {
                    legacyAbandonFocus();
                }
            }
            focusHeld = false;
            interruptedByFocus = false;
            // Route reset: clear the communication device, or turn the speaker off and stop any
            // SCO this object started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice();
            } else {
                legacyRoute(false);
            }
            // Mode errors are ignored so deactivation always reaches active = false; capture and
            // players are left running.
            try {
                manager.setMode(AudioManager.MODE_NORMAL);
            } catch (RuntimeException ignored) {
            }
            active = false;
        }

        @SuppressWarnings("deprecation")
        private void legacyAbandonFocus() {
            manager.abandonAudioFocus(focusListener);
        }

        @Override
        public boolean active() {
            return active;
        }

        @Override
        public boolean hasExternalOutput() {
            // External means any output whose type isExternal accepts.
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (isExternal(device.getType())) return true;
            }
            return false;
        }

        private boolean hasOutput(int type) {
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == type) return true;
            }
            return false;
        }

        @Override
        public void startCapture(VoiceCallPorts.CaptureListener listener) throws VoiceStartRecovery.AudioStepError {
            // Any current capture is stopped first, so this object holds at most one AudioRecord;
            // the permission is checked before opening.
            stopCapture();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new VoiceStartRecovery.AudioStepError("permission", "RecordPermission", -1, "RECORD_AUDIO not granted");
            }
            // If open throws, capture stays null from the stop above.
            capture = Capture.open(listener);
        }

        @Override
        public void stopCapture() {
            Capture current = capture;
            if (current != null) current.stop();
            capture = null;
        }

        @Override
        public boolean capturing() {
            Capture current = capture;
            // Turns false when the capture loop ends on its own, even before stopCapture clears
            // the field.
            return current != null && current.running;
        }

        @Override
        public boolean playPcm(byte[] pcm16, int rate, Runnable played) {
            PcmPlayer player = players.get(rate);
            // Only when no player exists for this rate are idle players at other rates released;
            // busy ones are kept, so two rates may play at once. Example: an idle 24000 player is
            // released when 16000 audio arrives.
            if (player == null) {
                for (Iterator<PcmPlayer> iterator = players.values().iterator(); iterator.hasNext(); ) {
                    PcmPlayer old = iterator.next();
                    if (old.idle()) {
                        old.release();
                        iterator.remove();
                    }
                }
                player = PcmPlayer.create(rate);
                // If no track can be built, false is returned and played never runs.
                if (player == null) {
                    return false;
                }
                players.put(rate, player);
            }
            return player.enqueue(pcm16, played);
        }

        @Override
        public void stopPcm() {
            // Players are kept for reuse; discarded chunks' callbacks never run.
            for (PcmPlayer player : players.values()) {
                player.stopNow();
            }
        }

        // Raw route facts as a diagnostic snapshot.
        @Override
        public Map<String, Object> routeSnapshot() {
            // Devices are recorded by numeric type only.
            List<Map<String, Object>> outputs = new ArrayList<>();
            List<Map<String, Object>> inputs = new ArrayList<>();
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                outputs.add(VoiceCallPolicy.map("type", device.getType()));
            }
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                inputs.add(VoiceCallPolicy.map("type", device.getType()));
            }
            Capture current = capture;
            Map<String, Object> fields = VoiceCallPolicy.map(
                    "mode", manager.getMode(),
                    "focus", focusHeld,
                    "outputs", outputs,
                    "inputs", inputs,
                    "capturing", capturing(),
                    "aec", current != null && current.aec);
            // On API 31 and newer the current communication device is added, with -1 when none is
            // set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo communication = manager.getCommunicationDevice();
                fields.put("communicationDevice",
                        communication == null ? -1 : communication.getType());
            }
            return fields;
        }

        private static boolean isExternal(int type) {
            // The built-in earpiece, built-in speaker and every other type count as not external.
            switch (type) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_HEARING_AID:
                    return true;
                default:
                    return false;
            }
        }
    }

    /** One handler thread for the call's posted tasks and timers. */
    static final class HandlerScheduler implements VoiceCallPorts.Scheduler {
        /**
         * All posted tasks and timers run in order on this one thread.
         */
        final Handler handler;

        HandlerScheduler() {
            HandlerThread thread = new HandlerThread("ai.lorlatro.voice.call-runtime");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void post(Runnable task) {
            handler.post(task);
        }

        @Override
        public VoiceCallPorts.Cancellable after(double seconds, Runnable task) {
            // Wrapping gives each call a distinct Runnable, so cancelling removes only this timer
            // even if the same task is scheduled twice.
            Runnable delayed = () -> task.run();
            // Seconds become whole milliseconds: 1.5 gives 1500, 0.0004 gives 0, a negative delay
            // gives 0; cancelling after the task ran has no effect.
            handler.postDelayed(delayed, Math.max(0L, (long) (seconds * 1000.0)));
            return () -> handler.removeCallbacks(delayed);
        }

        @Override
        public double now() {
            // Wall-clock seconds with millisecond precision, which can jump when the clock is
            // changed, while the handler's delays follow the uptime clock.
            return System.currentTimeMillis() / 1000.0;
        }
    }
}
