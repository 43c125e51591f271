/*
 * Holds the client-side rules for a native voice call, as static helpers and small stateful
 * classes that read loosely typed frame maps and return decisions. ResumeCursor follows server
 * sequence numbers and epochs, builds reconnect socket URLs and sorts incoming frames into
 * headers, replays and normal frames. PickupRuntime switches between live and push-to-talk capture
 * through PickupHost callbacks, buffering held audio in HeldSegment and judging it with
 * PTTSegment. The PCM classes convert and budget 16-bit audio, and MediaAccess limits remote audio
 * fetches to the session's own origin. ControlSync, StartBarrier, RetryBudget and MediaTurnGate
 * hold connection state that callers must update as each event arrives.
 */
package ai.lorlatro.voice;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Only a namespace: the private constructor stops instantiation, and every member is static or
 * nested.
 */
final class VoiceCallPolicy {
    private VoiceCallPolicy() {}

    /**
     * Any non-string value, including numbers and booleans, reads as null, so callers treat a
     * wrongly typed field the same as a missing one.
     */
    static String str(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Only Boolean.TRUE counts; the string "true" or the number 1 reads as false.
     */
    static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Integral boxes narrow with intValue, so a Long outside the int range keeps only its low 32
     * bits; other numbers truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN and
     * infinities give null, and non-numbers give null.
     */
    static Integer intOf(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            return (int) v;
        }
        return null;
    }

    static Double doubleOf(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /**
     * Reads the arguments as key, value pairs into an insertion-ordered map; an unpaired trailing
     * key is ignored, keys must be String or the cast throws, and a repeated key keeps its first
     * position but takes the last value.
     */
    static Map<String, Object> map(Object... keyValues) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            out.put((String) keyValues[i], keyValues[i + 1]);
        }
        return out;
    }

    /**
     * Returns a new map, leaving base untouched; the pairs override base entries, so merged({a:1},
     * "a", 2, "b", 3) gives {a:2, b:3}.
     */
    static Map<String, Object> merged(Map<String, Object> base, Object... keyValues) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(base);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            out.put((String) keyValues[i], keyValues[i + 1]);
        }
        return out;
    }

    /**
     * Decodes the standard Base64 alphabet with or without '=' padding and returns null for null
     * input, any other character (whitespace and the URL-safe '-' and '_' included) or an
     * impossible length.
     */
    static byte[] decodeBase64(String value) {
        if (value == null) return null;
        int length = value.length();
        while (length > 0 && value.charAt(length - 1) == '=') length--;
        // Padded input must have a length that is a multiple of 4, while unpadded input may have
        // any length.
        if (value.length() % 4 != 0 && value.length() != length) return null;
        int remainder = length % 4;
        // One leftover character carries only 6 bits, too few for a byte, so that length is
        // rejected.
        if (remainder == 1) return null;
        // Each full group of 4 characters gives 3 bytes and a leftover of 2 or 3 characters gives
        // 1 or 2; for "TWE=" the length becomes 3 and the capacity 0 * 3 + 2 = 2.
        int capacity = (length / 4) * 3 + (remainder == 0 ? 0 : remainder - 1);
        byte[] out = new byte[capacity];
        int written = 0;
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < length; i++) {
            int ch = value.charAt(i);
            // Subtracting 'a' - 26 sends 'a'..'z' to 26..51, and subtracting '0' - 52 sends
            // '0'..'9' to 52..61.
            if (ch >= 'A' && ch <= 'Z') ch -= 'A';
            else if (ch >= 'a' && ch <= 'z') ch -= 'a' - 26;
            else if (ch >= '0' && ch <= '9') ch -= '0' - 52;
            else if (ch == '+') ch = 62;
            else if (ch == '/') ch = 63;
            else return null;
            // Only the low bitCount bits are still pending, so bits lost off the top of the int
            // never reach the output.
            bits = (bits << 6) | ch;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out[written++] = (byte) ((bits >> bitCount) & 0xff);
            }
        }
        return written == out.length ? out : Arrays.copyOf(out, written);
    }

    /**
     * Keeps only ASCII letters, digits, '-' and '_', stopping at 80 characters, so "pcm rate!"
     * becomes "pcmrate"; null input, or input with none of those characters, gives "unknown".
     */
    static String safeReason(String value) {
        StringBuilder out = new StringBuilder();
        if (value != null) {
            for (int i = 0; i < value.length() && out.length() < 80; i++) {
                char ch = value.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9') || ch == '-' || ch == '_') {
                    out.append(ch);
                }
            }
        }
        return out.length() == 0 ? "unknown" : out.toString();
    }

    static final class RoutePolicy {
        /**
         * The speaker is chosen only when no external output route is present.
         */
        static boolean wantsSpeaker(boolean externalRoute) {
            return !externalRoute;
        }
    }

    /**
     * Tracks what the client has received and played so that a reconnect can ask the server to
     * resume at the right place. id, ep, received and resumeFrom feed socketURL, take updates them
     * from server frames, and transportCut sets resumeFrom from the playback marks.
     */
    static final class ResumeCursor {
        enum TakeKind { HEADER, DROP, MEDIA_ONLY, NORMAL }

        /**
         * Immutable verdict from take. The non-header kinds are shared constants, a header carries
         * whether the stream continued, and equals and hashCode compare kind and flag, so results
         * can be compared by value with the constants.
         */
        static final class Take {
            static final Take DROP = new Take(TakeKind.DROP, false);
            static final Take MEDIA_ONLY = new Take(TakeKind.MEDIA_ONLY, false);
            static final Take NORMAL = new Take(TakeKind.NORMAL, false);

            final TakeKind kind;
            final boolean continuous;

            Take(TakeKind kind, boolean continuous) {
                this.kind = kind;
                this.continuous = continuous;
            }

            static Take header(boolean continuous) {
                return new Take(TakeKind.HEADER, continuous);
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof Take &&
                    ((Take) other).kind == kind && ((Take) other).continuous == continuous;
            }

            @Override
            public int hashCode() {
                return kind.hashCode() * 2 + (continuous ? 1 : 0);
            }

            @Override
            public String toString() {
                return kind + (kind == TakeKind.HEADER ? "(" + continuous + ")" : "");
            }
        }

        /**
         * Upper bound on stored playback marks; voiceEnded drops the oldest once it is passed.
         */
        static final int MAX_MARKS = 256;

        /**
         * Frame types that still reach playback when the server replays them; any other replayed
         * type is dropped.
         */
        private static final Set<String> MEDIA_TYPES = new HashSet<>(Arrays.asList(
            "voice_chunk", "voice", "voice_end", "reply_end"
        ));

        final String id;
        String ep = "";
        int received = 0;
        Integer resumeFrom = null;

        /**
         * Each mark pairs a reply sequence number with the count of PCM chunks queued when that
         * reply's voice ended.
         */
        private final ArrayDeque<int[]> marks = new ArrayDeque<>();
        private int queued = 0;
        private int played = 0;
        /**
         * lastRxAt and spokeAt are compared in socketURL to report that the user spoke after the
         * last frame arrived.
         */
        private double lastRxAt = 0;
        private double spokeAt = 0;

        ResumeCursor() {
            // The default id is "n" followed by the random UUID's 32 lowercase hex digits.
            this("n" + UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT));
        }

        ResumeCursor(String id) {
            this.id = id;
        }

        String socketURL(String base) {
            URI u = MediaAccess.parse(base);
            // A base that cannot be parsed as a URI is returned unchanged, without resume
            // parameters.
            if (u == null) return base;
            int hashIndex = base.indexOf('#');
            String noHash = hashIndex < 0 ? base : base.substring(0, hashIndex);
            String fragment = hashIndex < 0 ? "" : base.substring(hashIndex);
            String query = u.getRawQuery() == null ? "" : u.getRawQuery();
            StringBuilder q = new StringBuilder();
            q.append(query.isEmpty() ? "" : "&").append("rsid=").append(id);
            if (!ep.isEmpty()) {
                // resumeFrom, set by transportCut, wins over received, so the server replays from
                // before the first reply that was not fully played.
                q.append("&rsep=").append(ep).append("&rs=").append(resumeFrom != null ? resumeFrom : received);
            }
            if (spokeAt > 0 && spokeAt > lastRxAt) q.append("&rsq=1");
            // No '?' is added when the base already has a query or ends with '?', so a URL never
            // gets two.
            String sep = u.getRawQuery() != null || noHash.endsWith("?") ? "" : "?";
            return noHash + sep + q + fragment;
        }

        /**
         * Classifies one server frame and updates the cursor, stamping lastRxAt for every frame. A
         * "resume" frame becomes a header or is dropped; other frames are NORMAL unless they carry
         * replay 1 with a sequence number already counted, in which case media types become
         * MEDIA_ONLY and the rest DROP.
         */
        Take take(Map<String, Object> msg, double now) {
            lastRxAt = now;
            String type = str(msg.get("type"));
            if (type == null) type = "";
            if (type.equals("resume")) {
                String epoch = str(msg.get("ep"));
                // An epoch that is missing or fails validEpoch drops the whole header, so ep,
                // received and resumeFrom stay as they were.
                if (epoch == null || !validEpoch(epoch)) return Take.DROP;
                boolean gap = isTrue(msg.get("gap"));
                // The stream counts as continuous only when the server reports no gap, an epoch
                // was already known and it matches; a first header is therefore never continuous.
                boolean continuous = !(gap || ep.isEmpty() || !epoch.equals(ep));
                if (!continuous) {
                    Integer serverReceived = intOf(msg.get("rs"));
                    // On a new or broken stream the local count is replaced by the server's rs
                    // value, or by 0 when rs is missing.
                    received = serverReceived != null ? serverReceived : 0;
                }
                ep = epoch;
                // Any resume point from a transport cut has now been consumed by the server, so it
                // is cleared.
                resumeFrom = null;
                return Take.header(continuous);
            }

            Integer rs = intOf(msg.get("rs"));
            // Before the first resume header, and for frames without rs, the cursor keeps no count
            // and takes the frame as is.
            if (ep.isEmpty() || rs == null) return Take.NORMAL;
            Integer replay = intOf(msg.get("replay"));
            // With received 10, a "voice_chunk" frame with rs 9 and replay 1 is MEDIA_ONLY; rs 11
            // without replay raises received to 11 and is NORMAL. A frame with rs 9 and no replay
            // flag is NORMAL and leaves received at 10.
            boolean replayed = replay != null && replay == 1 && rs <= received;
            if (replayed) return MEDIA_TYPES.contains(type) ? Take.MEDIA_ONLY : Take.DROP;
            received = Math.max(received, rs);
            return Take.NORMAL;
        }

        void pcmQueued() {
            queued += 1;
        }

        void pcmPlayed() {
            played += 1;
        }

        /**
         * Records which reply ended after how many queued chunks; only the newest 256 marks are
         * kept.
         */
        void voiceEnded(int replySeq) {
            marks.addLast(new int[] { replySeq, queued });
            while (marks.size() > MAX_MARKS) marks.removeFirst();
        }

        /**
         * Marks are scanned oldest first, and the first whose queued count exceeds played belongs
         * to a reply not fully heard. With marks (5,3) and (6,8) and played 4, (5,3) is skipped
         * and resumeFrom becomes 5, or stays lower if it already was.
         */
        void transportCut() {
            for (int[] mark : marks) {
                if (mark[1] <= played) continue;
                resumeFrom = Math.min(resumeFrom != null ? resumeFrom : Integer.MAX_VALUE, mark[0] - 1);
                break;
            }
            // Audio still queued is lost with the transport, so the played count is brought level
            // with the queue.
            playbackDropped();
        }

        /**
         * Counts every queued chunk as played and forgets the marks, so later marks compare
         * against a fresh baseline.
         */
        void playbackDropped() {
            marks.clear();
            played = queued;
        }

        void noteUserSpoke(double now) {
            spokeAt = now;
        }

        /**
         * Numeric values are truncated by intOf, so 1 and 1.5 both count as quiet, while "1" as a
         * string does not.
         */
        static boolean isQuiet(Map<String, Object> msg) {
            Integer quiet = intOf(msg.get("quiet"));
            return quiet != null && quiet == 1;
        }

        /**
         * Accepts 1 to 40 ASCII letters, digits, '_' or '-', so socketURL can append the epoch to
         * the query without encoding it.
         */
        private static boolean validEpoch(String value) {
            if (value.isEmpty() || value.length() > 40) return false;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9') || ch == '_' || ch == '-')) {
                    return false;
                }
            }
            return true;
        }
    }

    static final class PreSyncHistory {
        /**
         * Returns null to drop a history frame that arrives before control sync or that belongs to
         * another brain, and returns the frame unchanged when it is a reconcile or its brain is
         * accepted. An account-scoped frame (a missing or non-string brainScope counts as account)
         * with scope "all" is instead copied under the desired brain with brainScope "device".
         */
        static Map<String, Object> afterSync(Map<String, Object> msg, ControlSync sync) {
            if (!sync.isSynced() || !"history".equals(msg.get("type"))) return null;
            if (isTrue(msg.get("reconcile")) || sync.acceptsFrameBrain(str(msg.get("brain")))) return msg;
            String scope = str(msg.get("brainScope"));
            scope = scope == null ? "account" : scope;
            return scope.equals("account") && "all".equals(msg.get("scope")) ?
                merged(msg, "brain", sync.desiredBrain, "brainScope", "device") : null;
        }
    }

    static final class MediaGateSpill {
        /**
         * Passes to the UI only frames with a type, a non-empty brain and a turn. PCM boundaries
         * and voice chunks come back as copies flagged nativePlayback, voice_end is passed
         * unchanged, and every other type gives null.
         */
        static Map<String, Object> uiFrame(Map<String, Object> frame) {
            String type = str(frame.get("type"));
            String brain = str(frame.get("brain"));
            if (type == null || brain == null || brain.isEmpty() || FrameTurn.of(frame) == null) return null;
            switch (type) {
                case "voice_pcm_begin":
                case "voice_pcm_end":
                case "voice":
                case "voice_chunk":
                    return merged(frame, "nativePlayback", true);
                case "voice_end":
                    return frame;
                default:
                    return null;
            }
        }
    }

    static final class FrameTurn {
        /**
         * A non-empty string turn is returned as is and a numeric turn is rendered by
         * numberString; an empty string or any other type gives null.
         */
        static String of(Map<String, Object> frame) {
            Object value = frame.get("turn");
            if (value instanceof String && !((String) value).isEmpty()) return (String) value;
            return value instanceof Number ? numberString((Number) value) : null;
        }

        /**
         * Whole doubles and floats under 1e15 in magnitude print without a fraction, so 3.0 gives
         * "3" while 3.5 gives "3.5"; NaN fails the rint comparison and prints "NaN". Other Number
         * types print their longValue.
         */
        static String numberString(Number value) {
            if (value instanceof Double || value instanceof Float) {
                double d = value.doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                    return Long.toString((long) d);
                }
                return Double.toString(d);
            }
            return Long.toString(value.longValue());
        }
    }

    /**
     * Callbacks PickupRuntime makes into the platform's call, audio and logging code. releaseHeld
     * reads pickupSubmit's result: "sent" or "waiting" count as sent and "queued" is reported as
     * queued, so an override should return one of these strings.
     */
    interface PickupHost {
        boolean pickupCallActive();

        void pickupSendUtterance(float[] samples);

        /**
         * The default submits straight away and reports "sent".
         */
        default String pickupSubmit(float[] samples) {
            pickupSendUtterance(samples);
            return "sent";
        }

        void pickupSendBargeIn();

        boolean pickupIsSpeaking();

        boolean pickupHasPlaybackWork();

        void pickupStopPlayback(String reason, boolean committedBargeIn);

        void pickupSuspendCapture();

        void pickupScheduleDrainDeadline();

        void pickupCancelDrainDeadline();

        void pickupTeardownAfterDrain();

        void pickupApplyAudio(String reason);

        void pickupEmitSpeech(Map<String, Object> state);

        void pickupRecord(String event, Map<String, Object> attrs);
    }

    /**
     * Applies pickup-mode changes and hangup draining for one call through its host. Every public
     * entry point returns early when the host is null or, for apply, when no call is active, so
     * the private helpers may call the host directly.
     */
    static final class PickupRuntime {
        CallPickup pickup = new CallPickup();
        final HeldSegment held = new HeldSegment();
        boolean draining = false;
        private final PickupHost host;
        /**
         * Set when capture turned off while playback was still running; playbackSettled applies
         * the deferred audio change once playback ends.
         */
        private boolean pendingDowngrade = false;
        /**
         * Last speech state sent to the host, so speechChanged emits only on a change.
         */
        private boolean lastSpeech = false;

        PickupRuntime(PickupHost host) {
            this.host = host;
        }

        boolean capturing() {
            return pickup.capturing();
        }

        /**
         * Starts each call with a fresh pickup in the requested mode and an empty hold buffer;
         * callEnded does the same but leaves the default live mode.
         */
        void callStarted(String mode) {
            pickup = new CallPickup();
            pickup.setMode(mode);
            held.begin();
            pendingDowngrade = false;
        }

        void callEnded() {
            pickup = new CallPickup();
            held.begin();
            pendingDowngrade = false;
        }

        /**
         * Returns a result map with ok false and reason "no-call" when there is no active call.
         * Otherwise it sets the mode, applies any hold change, releases or discards held audio on
         * release, reconfigures audio when capturing flips and reports the outcome.
         */
        Map<String, Object> apply(String mode, Boolean holding, boolean discard) {
            if (host == null || !host.pickupCallActive()) return map("ok", false, "reason", "no-call");
            boolean wasCapturing = pickup.capturing();
            boolean sent = false;
            PTTSegment.Verdict verdict = PTTSegment.Verdict.OK;
            boolean queued = false;
            // Read before setMode, which drops the hold when going live.
            boolean wasHolding = pickup.holding;
            pickup.setMode(mode);
            // A null holding means only the mode is changed.
            if (holding != null) {
                pickup.setHolding(holding);
                // Releasing a hold sends the buffered segment unless discard is set, in which case
                // the buffer is emptied and the cancel is recorded.
                if (wasHolding && !pickup.holding) {
                    if (!discard) {
                        Object[] released = releaseHeld();
                        sent = (Boolean) released[0];
                        verdict = (PTTSegment.Verdict) released[1];
                        queued = (Boolean) released[2];
                    } else {
                        held.begin();
                        host.pickupRecord("ptt-hold-cancelled", map());
                    }
                } else if (!wasHolding && pickup.holding) {
                    pressHeld();
                }
            }
            // Audio is reconfigured only when capture actually turns on or off; a PTT release from
            // holding, for example, moves capturing from true to false.
            if (pickup.capturing() != wasCapturing) applyAudio("pickup");
            Map<String, Object> out = map(
                "ok", true,
                "mode", pickup.mode.raw,
                "holding", pickup.holding,
                "capturing", pickup.capturing(),
                "sent", sent,
                "verdict", verdict.raw
            );
            // The "queued" key appears only when the submit was queued, so callers test for its
            // presence.
            if (queued) out.put("queued", true);
            return out;
        }

        /**
         * Returns false when no hold is active so the caller knows the samples were not taken.
         * Every full segment that spills out of the buffer is sent at once as its own utterance.
         */
        boolean capture(float[] samples) {
            if (!pickup.holding) return false;
            for (float[] utterance : held.append(samples)) {
                if (host != null) {
                    host.pickupSendUtterance(utterance);
                    host.pickupRecord("ptt-hold-spilled",
                        map("samples", utterance.length));
                }
            }
            return true;
        }

        private void pressHeld() {
            // Speaking is read before the buffer is reset. Barge-in is sent only when the
            // assistant was talking, and only then is the stop a committed barge-in.
            boolean bargedIn = host.pickupIsSpeaking();
            held.begin();
            if (bargedIn) host.pickupSendBargeIn();
            if (host.pickupHasPlaybackWork()) {
                host.pickupStopPlayback(bargedIn ? "barge-in" : "ptt-press", bargedIn);
            }
            host.pickupRecord("ptt-hold-begin", map());
        }

        /**
         * Returns sent, verdict and queued as a three-element array for apply to unpack. TOO_SHORT
         * and NOT_READY segments are recorded and dropped, while SILENT ones are logged and still
         * submitted.
         */
        private Object[] releaseHeld() {
            HeldSegment.Taken taken = held.take();
            if (!PTTSegment.sends(taken.verdict)) {
                host.pickupRecord("ptt-hold-dropped",
                    map("verdict", taken.verdict.raw, "samples", taken.samples.length));
                return new Object[] { false, taken.verdict, false };
            }
            if (taken.verdict == PTTSegment.Verdict.SILENT) {
                host.pickupRecord("ptt-hold-silent", map("samples", taken.samples.length));
            }
            String outcome = host.pickupSubmit(taken.samples);
            host.pickupRecord("ptt-hold-sent",
                map("samples", taken.samples.length, "outcome", outcome));
            return new Object[] {
                outcome.equals("sent") || outcome.equals("waiting"),
                taken.verdict,
                outcome.equals("queued")
            };
        }

        /**
         * Capture is suspended straight away, but the audio change itself waits while playback
         * remains, so the assistant's speech is not cut by the reconfiguration.
         */
        private void applyAudio(String reason) {
            if (!pickup.capturing()) host.pickupSuspendCapture();
            if (PickupAudio.deferDowngrade(pickup.capturing(), host.pickupHasPlaybackWork())) {
                pendingDowngrade = true;
                host.pickupRecord("pickup-downgrade-deferred", map("reason", reason));
                return;
            }
            pendingDowngrade = false;
            host.pickupApplyAudio(reason);
        }

        /**
         * Runs when playback advances; it does nothing while playback work remains. An active
         * hangup drain then ends with reason "spoken" ahead of any deferred downgrade, and the
         * downgrade runs only if the call is still active and capture is still off.
         */
        void playbackSettled() {
            if (host == null) return;
            speechChanged();
            if (host.pickupHasPlaybackWork()) return;
            if (draining) {
                endHangupDrain("spoken");
                return;
            }
            if (pendingDowngrade && host.pickupCallActive() && !pickup.capturing()) {
                pendingDowngrade = false;
                host.pickupApplyAudio("downgrade-settled");
            }
        }

        void speechChanged() {
            if (host == null) return;
            boolean speaking = host.pickupHasPlaybackWork();
            if (speaking == lastSpeech) return;
            lastSpeech = speaking;
            host.pickupEmitSpeech(map("active", speaking, "draining", draining));
        }

        /**
         * Starts a drain only for a user hangup during an active call, suspending capture and
         * scheduling a deadline; true tells the caller the call stays up until endHangupDrain.
         */
        boolean beginHangupDrain(String reason, boolean callActive) {
            if (host == null || !HangupDrain.shouldDrain(reason, callActive)) return false;
            draining = true;
            host.pickupSuspendCapture();
            host.pickupScheduleDrainDeadline();
            host.pickupRecord("call-stop-keeps-speaking", map());
            return true;
        }

        /**
         * Does nothing unless a drain is running, so a second call is harmless. The flag is
         * cleared before speechChanged, so the final speech event reports draining false.
         */
        void endHangupDrain(String reason) {
            if (host == null || !draining) return;
            draining = false;
            host.pickupCancelDrainDeadline();
            host.pickupTeardownAfterDrain();
            host.pickupRecord("call-stop-speech-done", map("reason", reason));
            speechChanged();
        }
    }

    /**
     * Growable buffer of held samples. count marks the valid prefix of samples, which is never
     * shrunk, and peak is the largest absolute sample since begin, spilled segments included.
     */
    static final class HeldSegment {
        private float[] samples = new float[0];
        private int count = 0;
        float peak = 0;

        int count() {
            return count;
        }

        /**
         * Empties the buffer by resetting count and peak only; the array keeps its capacity for
         * the next hold.
         */
        void begin() {
            count = 0;
            peak = 0;
        }

        /**
         * Grows the array to at least double its size, copies the chunk in, updates peak, then
         * cuts off full segments of SEGMENT_SAMPLES (5,760,000). With count 5,700,000 and a
         * 100,000-sample chunk, one segment spills and 40,000 samples stay buffered.
         */
        List<float[]> append(float[] chunk) {
            if (count + chunk.length > samples.length) {
                samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + chunk.length));
            }
            System.arraycopy(chunk, 0, samples, count, chunk.length);
            count += chunk.length;
            for (float sample : chunk) {
                float abs = sample < 0 ? -sample : sample;
                if (abs > peak) peak = abs;
            }

            ArrayList<float[]> spilled = new ArrayList<>();
            while (count >= UtteranceCap.SEGMENT_SAMPLES) {
                spilled.add(Arrays.copyOf(samples, UtteranceCap.SEGMENT_SAMPLES));
                System.arraycopy(samples, UtteranceCap.SEGMENT_SAMPLES, samples, 0, count - UtteranceCap.SEGMENT_SAMPLES);
                count -= UtteranceCap.SEGMENT_SAMPLES;
            }
            return spilled;
        }

        static final class Taken {
            final float[] samples;
            final PTTSegment.Verdict verdict;

            Taken(float[] samples, PTTSegment.Verdict verdict) {
                this.samples = samples;
                this.verdict = verdict;
            }
        }

        /**
         * Copies the valid prefix, judges it on its count and peak, and empties the buffer for the
         * next hold.
         */
        Taken take() {
            float[] segment = Arrays.copyOf(samples, count);
            PTTSegment.Verdict verdict = PTTSegment.judge(count, peak);
            begin();
            return new Taken(segment, verdict);
        }
    }

    static final class UtteranceCap {
        /**
         * CHUNK_SAMPLES is 480,000 and SEGMENT_SAMPLES is 5,760,000 samples.
         */
        static final int CHUNK_SAMPLES = 24000 * 20;
        static final int SEGMENT_SAMPLES = 24000 * 240;

        /**
         * Splits [0, count) into half-open ranges of at most CHUNK_SAMPLES; 1,000,000 gives [0,
         * 480000], [480000, 960000] and [960000, 1000000], and a count of 0 or less gives an empty
         * list.
         */
        static List<int[]> chunkRanges(int count) {
            ArrayList<int[]> out = new ArrayList<>();
            for (int start = 0; start < count; start += CHUNK_SAMPLES) {
                out.add(new int[] { start, Math.min(count, start + CHUNK_SAMPLES) });
            }
            return out;
        }
    }

    static final class MicDownmix {
        static final double TARGET_RATE = 16000;

        /**
         * Picks the source frame for each output sample by truncating i * sourceRate / 16000. 480
         * frames at 48000 give 160 indices 0, 3, 6 and so on; 10 frames at 8000 give 20 indices 0,
         * 0, 1, 1 and so on. At least one index is returned for any positive input, and the clamp
         * keeps each index below frames.
         */
        static int[] sourceIndices(int frames, double sourceRate) {
            if (frames <= 0 || sourceRate <= 0) return new int[0];
            int count = Math.max(1, (int) (frames * TARGET_RATE / sourceRate));
            int[] out = new int[count];
            for (int i = 0; i < count; i++) {
                out[i] = Math.min(frames - 1, (int) (i * sourceRate / TARGET_RATE));
            }
            return out;
        }
    }

    static final class HangupDrain {
        static final double MAX_SECONDS = 120.0;
        static final String SPEAK_STOP_REASON = "speak-stop";

        /**
         * Only a user hangup of an active call keeps playing the remaining speech before teardown.
         */
        static boolean shouldDrain(String reason, boolean callActive) {
            return "user".equals(reason) && callActive;
        }
    }

    static final class HangupVoid {
        /**
         * Only a user hangup tells the server the call ended.
         */
        static boolean sendsCallEnd(String reason) {
            return "user".equals(reason);
        }

        static Map<String, Object> callEndFrame() {
            return map("type", "call_end");
        }
    }

    static final class PTTSegment {
        static final int MIN_SAMPLES = 4800;
        static final float SILENT_PEAK = 0.008f;

        enum Verdict {
            NOT_READY("call_ptt_not_ready"),
            TOO_SHORT("too_short"),
            SILENT("silent_recording"),
            OK("");

            final String raw;

            Verdict(String raw) {
                this.raw = raw;
            }
        }

        /**
         * Checks run in order: an empty segment is NOT_READY, fewer than 4800 samples is
         * TOO_SHORT, and a peak below 0.008 is SILENT. So 3000 samples at peak 0.5 give TOO_SHORT
         * and 10,000 samples at peak 0.005 give SILENT.
         */
        static Verdict judge(int count, float peak) {
            if (count <= 0) return Verdict.NOT_READY;
            if (count < MIN_SAMPLES) return Verdict.TOO_SHORT;
            if (peak < SILENT_PEAK) return Verdict.SILENT;
            return Verdict.OK;
        }

        /**
         * Silent segments are still sent; only NOT_READY and TOO_SHORT are dropped.
         */
        static boolean sends(Verdict verdict) {
            return verdict == Verdict.SILENT || verdict == Verdict.OK;
        }
    }

    static final class PickupAudio {
        /**
         * When capture is off, exactly one of deferDowngrade and downgradeNow is true, depending
         * on whether playback is active; when capture is on, both are false.
         */
        static boolean deferDowngrade(boolean wantsCapture, boolean playbackActive) {
            return !wantsCapture && playbackActive;
        }

        static boolean downgradeNow(boolean wantsCapture, boolean playbackActive) {
            return !wantsCapture && !playbackActive;
        }
    }

    /**
     * Pickup mode state. Capture runs all the time in LIVE mode and in PTT mode only while
     * holding.
     */
    static final class CallPickup {
        static final String CAPABILITY = "v1";
        static final String REPLAY_CAPABILITY = "v1";

        enum Mode {
            LIVE("live"),
            PTT("ptt");

            final String raw;

            Mode(String raw) {
                this.raw = raw;
            }
        }

        Mode mode = Mode.LIVE;
        boolean holding = false;

        boolean capturing() {
            return mode == Mode.LIVE || holding;
        }

        /**
         * Anything other than exactly "ptt", null included, means LIVE.
         */
        static Mode normalize(String value) {
            return "ptt".equals(value) ? Mode.PTT : Mode.LIVE;
        }

        /**
         * Returns whether the mode changed; a switch to LIVE also clears holding, so no hold
         * outlives push-to-talk.
         */
        boolean setMode(String raw) {
            Mode next = normalize(raw);
            if (next == mode) return false;
            mode = next;
            if (mode == Mode.LIVE) holding = false;
            return true;
        }

        /**
         * Outside PTT the hold is forced off and false is returned; otherwise it returns whether
         * the value changed.
         */
        boolean setHolding(boolean value) {
            if (mode != Mode.PTT) {
                holding = false;
                return false;
            }
            if (holding == value) return false;
            holding = value;
            return true;
        }
    }

    static final class Endpoint {
        /**
         * QUIET_SAMPLES is 19,200 and SENT_TAIL_SAMPLES is 8000.
         */
        static final int QUIET_SAMPLES = 24000 * 4 / 5;
        static final int SENT_TAIL_SAMPLES = 24000 / 3;
        static final float QUIET_RMS = 0.012f;
        static final float HOLD_IDLE_RMS = 0.022f;
        static final float HOLD_SPEAKING_RMS = 0.055f;

        /**
         * Returns max(3200, sent - 8000), capped at buffered: buffered 50,000 with sent 20,000
         * gives 12,000, and sent 5000 gives the 3200 floor.
         */
        static int trimCount(int buffered, int sent) {
            return Math.min(buffered, Math.max(24000 * 2 / 15, sent - SENT_TAIL_SAMPLES));
        }

        /**
         * Below QUIET_RMS the quiet run grows by the chunk length; between that and the hold level
         * it stays put, and above the hold level it resets. From 9600, a 480-sample chunk at 0.005
         * gives 10,080, and a chunk at 0.03 keeps 9600 while speaking but gives 0 when idle.
         */
        static int nextQuiet(int current, float rms, int samples, boolean speaking) {
            if (rms < QUIET_RMS) return current + samples;
            float hold = speaking ? HOLD_SPEAKING_RMS : HOLD_IDLE_RMS;
            return rms < hold ? current : 0;
        }
    }

    /**
     * Detects the start of user speech in two steps: a tentative onset after a run of loud
     * samples, then a commit once enough loud audio has accumulated. Thresholds are higher while
     * the assistant speaks (bargeGate): 3200 and 7200 samples instead of 1600 and 4800.
     */
    static final class SpeechOnset {
        static final float IDLE_RMS = 0.022f;
        static final float SPEAKING_RMS = 0.055f;
        static final int TENTATIVE_IDLE = 24000 / 15;
        static final int TENTATIVE_SPEAKING = 24000 * 2 / 15;
        static final int COMMIT_IDLE = 24000 / 5;
        static final int COMMIT_SPEAKING = 24000 * 3 / 10;

        enum Event { QUIET, TENTATIVE, COMMIT }

        static final class End {
            final boolean committed;
            final boolean barge;
            final int hotMs;

            End(boolean committed, boolean barge, int hotMs) {
                this.committed = committed;
                this.barge = barge;
                this.hotMs = hotMs;
            }
        }

        boolean active = false;
        boolean committed = false;
        boolean barge = false;
        private int hotRun = 0;
        private int hotTotal = 0;

        /**
         * Divides by 16, treating 16 samples as one millisecond.
         */
        int hotMs() {
            return hotTotal / 16;
        }

        /**
         * Idle, with 480-sample hot chunks: the fourth gives hotRun 1920 at or above 1600 and
         * TENTATIVE, with hotTotal seeded to 1920; six more hot chunks reach 4800 and give COMMIT.
         * Before onset a single quiet chunk resets the run, but afterwards quiet chunks only pause
         * the total.
         */
        Event feed(float rms, int samples, boolean bargeGate) {
            boolean hot = rms >= (bargeGate ? SPEAKING_RMS : IDLE_RMS);
            if (!active) {
                hotRun = hot ? hotRun + samples : 0;
                if (hotRun < (bargeGate ? TENTATIVE_SPEAKING : TENTATIVE_IDLE)) return Event.QUIET;
                active = true;
                barge = bargeGate;
                hotTotal = hotRun;
                return Event.TENTATIVE;
            }
            if (hot) hotTotal += samples;
            // Once the gate is seen during an onset, barge stays set and the higher commit level
            // applies until reset.
            if (bargeGate) barge = true;
            // COMMIT is returned once per onset; later chunks return QUIET until end or reset.
            if (committed || hotTotal < (barge ? COMMIT_SPEAKING : COMMIT_IDLE)) return Event.QUIET;
            committed = true;
            return Event.COMMIT;
        }

        /**
         * Takes a snapshot of the onset before resetting, so callers learn whether it committed or
         * barged in and for how long it was loud.
         */
        End end() {
            End out = new End(committed, barge, hotMs());
            reset();
            return out;
        }

        void reset() {
            active = false;
            committed = false;
            barge = false;
            hotRun = 0;
            hotTotal = 0;
        }
    }

    static final class BargeIn {
        static final String SPEECH_WHY = "speech";

        /**
         * A barge-in frame counts as speech only when its "why" field is exactly "speech".
         */
        static boolean isSpeech(Map<String, Object> frame) {
            return SPEECH_WHY.equals(frame.get("why"));
        }
    }

    /**
     * FIFO of chunk sample counts waiting for room in a PCMQueueBudget.
     */
    static final class PCMBacklog {
        final ArrayDeque<Integer> pending = new ArrayDeque<>();

        int count() {
            return pending.size();
        }

        boolean isEmpty() {
            return pending.isEmpty();
        }

        void hold(int chunkSamples) {
            pending.addLast(chunkSamples);
        }

        /**
         * Frees the finished samples, then reserves waiting chunks in order until one does not
         * fit; the count returned tells the caller how many chunks from the front may now play. A
         * chunk that does not fit blocks those behind it, which keeps playback order.
         */
        int releaseAndDrain(int doneSamples, PCMQueueBudget budget) {
            budget.release(doneSamples);
            int drained = 0;
            while (!pending.isEmpty() && budget.reserve(pending.peekFirst())) {
                pending.removeFirst();
                drained += 1;
            }
            return drained;
        }

        void clear() {
            pending.clear();
        }

        /**
         * A chunk above MAX_SAMPLES can never be reserved and would stall every chunk behind it,
         * so callers check this before hold.
         */
        static boolean canEverFit(int chunkSamples) {
            return chunkSamples > 0 && chunkSamples <= PCMQueueBudget.MAX_SAMPLES;
        }
    }

    static final class PCMQueueBudget {
        /**
         * MAX_SAMPLES is 960,000 samples in flight.
         */
        static final int MAX_SAMPLES = 24000 * 40;
        int samples = 0;

        boolean reserve(int chunkSamples) {
            // Comparing with MAX_SAMPLES - samples avoids int overflow in samples + chunkSamples;
            // with 900,000 reserved, a 100,000-sample chunk is refused because only 60,000 remain.
            if (chunkSamples <= 0 || chunkSamples > MAX_SAMPLES - samples) return false;
            samples += chunkSamples;
            return true;
        }

        void release(int chunkSamples) {
            // Negative releases are ignored and the total never drops below zero.
            samples = Math.max(0, samples - Math.max(0, chunkSamples));
        }

        void reset() {
            samples = 0;
        }
    }

    final static class PCMCodec {
        static final int MAX_ENCODED_BYTES = 1024 * 1024;
        static final int MAX_OUTPUT_SAMPLES = 24000 * 20;
        static final double MIN_SAMPLE_RATE = 8000;
        static final double MAX_SAMPLE_RATE = 48000;
        static final int RESAMPLE_SLACK_SAMPLES = 1024;

        /**
         * Only whole-number rates from 8000 to 48000 inclusive pass; NaN and infinities fail.
         */
        static boolean acceptsSampleRate(double rate) {
            return !Double.isNaN(rate) && !Double.isInfinite(rate) && rate == Math.rint(rate) &&
                rate >= MIN_SAMPLE_RATE && rate <= MAX_SAMPLE_RATE;
        }

        /**
         * Data must be non-empty, at most 1 MiB and of even length, so it holds whole 16-bit
         * samples.
         */
        static boolean acceptsPCMData(byte[] data) {
            return data != null && data.length > 0 && data.length <= MAX_ENCODED_BYTES && data.length % 2 == 0;
        }

        /**
         * Clamps each sample to [-1, 1], scales it by 32767 with truncation and writes the low
         * byte first; 0.5 gives 16383, written as 0xFF then 0x3F.
         */
        static byte[] encodePCM16LE(float[] samples) {
            byte[] out = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                float sample = Math.max(-1, Math.min(1, samples[i]));
                short value = (short) (sample * 32767f);
                out[i * 2] = (byte) (value & 0xff);
                out[i * 2 + 1] = (byte) ((value >> 8) & 0xff);
            }
            return out;
        }

        /**
         * Rejected data gives an empty array. The short cast restores the sign and dividing by
         * 32768 maps -32768 to exactly -1.0, so bytes 0x00 0x80 decode to -1.0.
         */
        static float[] decodePCM16LE(byte[] data) {
            if (!acceptsPCMData(data)) return new float[0];
            float[] samples = new float[data.length / 2];
            for (int i = 0; i < samples.length; i++) {
                int low = data[i * 2] & 0xff;
                int high = data[i * 2 + 1] & 0xff;
                short value = (short) ((high << 8) | low);
                samples[i] = value / 32768f;
            }
            return samples;
        }

        /**
         * Truncates sourceCount * targetRate / sourceRate, so 480 samples from 48000 to 24000 give
         * 240; a result under 1 or above 480,000 gives 0, as does an empty source or an unaccepted
         * rate.
         */
        static int resampledSampleCount(int sourceCount, double sourceRate, double targetRate) {
            if (sourceCount <= 0 || !acceptsSampleRate(sourceRate) || !acceptsSampleRate(targetRate)) return 0;
            double scaled = sourceCount * targetRate / sourceRate;
            if (Double.isNaN(scaled) || Double.isInfinite(scaled) || scaled < 1 || scaled > MAX_OUTPUT_SAMPLES) return 0;
            return (int) scaled;
        }
    }

    static final class MediaAccess {
        static final int MAX_BYTES = 12 * 1024 * 1024;

        /**
         * Only wss URLs that have a host are accepted.
         */
        static boolean acceptsSocketURL(String value) {
            URI uri = parse(value);
            return uri != null && "wss".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        }

        /**
         * Returns null when raw does not resolve under the session's rules. The bearer token is
         * the decoded "t" query value of the session URL and is attached only for a same-origin
         * target.
         */
        static MediaRequest request(String raw, String sessionURL) {
            URI url = resolvedURL(raw, sessionURL);
            if (url == null) return null;
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "audio/*");
            String secret = queryValue(parse(sessionURL), "t");
            if (sameOrigin(url, sessionURL) && secret != null && !secret.isEmpty()) {
                headers.put("Authorization", "Bearer " + secret);
            }
            return new MediaRequest(url, headers);
        }

        /**
         * Every redirect gets null, so no follow-up request is ever made.
         */
        static MediaRequest redirectRequest(MediaRequest ignored) {
            return null;
        }

        /**
         * Needs acceptable headers and a body of 1 byte to 12 MiB; a declared length (negative
         * means none) must equal the received byte count.
         */
        static boolean validate(MediaResponse response, int bytes, String sessionURL) {
            return acceptsHeaders(response, sessionURL) && bytes > 0 && bytes <= MAX_BYTES &&
                (response.expectedContentLength < 0 || response.expectedContentLength == bytes);
        }

        static boolean acceptsHeaders(MediaResponse response, String sessionURL) {
            if (response == null || response.statusCode < 200 || response.statusCode > 299 ||
                response.finalURL == null || resolvedURL(response.finalURL, sessionURL) == null) return false;
            String mime = response.mimeType == null ? "" : response.mimeType.toLowerCase(Locale.ROOT);
            return mime.startsWith("audio/") &&
                (response.expectedContentLength < 0 || response.expectedContentLength <= MAX_BYTES);
        }

        static URI resolvedURL(String raw, String sessionURL) {
            URI session = parse(sessionURL);
            String scheme = expectedHTTPScheme(session);
            if (scheme == null || raw == null) return null;
            URI root;
            URI url;
            try {
                root = new URI(scheme, null, session.getHost(), session.getPort(), "/", null, null);
                url = root.resolve(new URI(raw));
            } catch (URISyntaxException | IllegalArgumentException ignored) {
                return null;
            }
            if (url.getRawUserInfo() != null) return null;
            if (!scheme.equalsIgnoreCase(url.getScheme()) || !sameOrigin(url, sessionURL)) return null;
            // Plain http survives only for loopback hosts.
            if (scheme.equals("http") && !isLoopback(url.getHost())) return null;
            return url;
        }

        static boolean sameOrigin(URI url, String sessionURL) {
            URI session = parse(sessionURL);
            String scheme = expectedHTTPScheme(session);
            return scheme != null && url != null && url.getScheme() != null &&
                scheme.equalsIgnoreCase(url.getScheme()) &&
                url.getHost() != null && session.getHost() != null &&
                url.getHost().equalsIgnoreCase(session.getHost()) &&
                effectivePort(url.getPort(), scheme) == effectivePort(session.getPort(), session.getScheme().toLowerCase(Locale.ROOT));
        }

        private static String expectedHTTPScheme(URI session) {
            if (session == null || session.getScheme() == null || session.getHost() == null) return null;
            switch (session.getScheme().toLowerCase(Locale.ROOT)) {
                case "wss":
                    return "https";
                case "ws":
                    return isLoopback(session.getHost()) ? "http" : null;
                default:
                    return null;
            }
        }

        /**
         * An explicit port wins; otherwise https and wss default to 443, http and ws to 80, and
         * any other scheme to -1.
         */
        private static int effectivePort(int port, String scheme) {
            if (port >= 0) return port;
            switch (scheme) {
                case "https":
                case "wss":
                    return 443;
                case "http":
                case "ws":
                    return 80;
                default:
                    return -1;
            }
        }

        /**
         * Only these literal names count; URI.getHost returns IPv6 literals in brackets, which is
         * why "[::1]" is listed.
         */
        private static boolean isLoopback(String host) {
            if (host == null) return false;
            String value = host.toLowerCase(Locale.ROOT);
            return value.equals("localhost") || value.equals("127.0.0.1") ||
                value.equals("::1") || value.equals("[::1]");
        }

        /**
         * Returns null for null input and for any string URI rejects.
         */
        static URI parse(String value) {
            if (value == null) return null;
            try {
                return new URI(value);
            } catch (URISyntaxException ignored) {
                return null;
            }
        }

        /**
         * Returns the first parameter whose raw key matches, URL-decoded so "x%20y" and "x+y" both
         * give "x y"; a key with no '=' gives "", a bad escape returns the raw text and a missing
         * key gives null.
         */
        static String queryValue(URI uri, String name) {
            if (uri == null || uri.getRawQuery() == null) return null;
            for (String part : uri.getRawQuery().split("&")) {
                int equals = part.indexOf('=');
                String key = equals < 0 ? part : part.substring(0, equals);
                if (!key.equals(name)) continue;
                String raw = equals < 0 ? "" : part.substring(equals + 1);
                try {
                    return URLDecoder.decode(raw, "UTF-8");
                } catch (Exception ignored) {
                    return raw;
                }
            }
            return null;
        }
    }

    static final class MediaRequest {
        final URI url;
        final Map<String, String> headers;
        /**
         * Every request carries a 15,000 ms timeout.
         */
        final int timeoutMs = 15000;

        MediaRequest(URI url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }
    }

    static final class MediaResponse {
        final int statusCode;
        final String finalURL;
        final String mimeType;
        /**
         * A negative length means none was declared, as validate and acceptsHeaders read it.
         */
        final long expectedContentLength;

        MediaResponse(int statusCode, String finalURL, String mimeType, long expectedContentLength) {
            this.statusCode = statusCode;
            this.finalURL = finalURL;
            this.mimeType = mimeType;
            this.expectedContentLength = expectedContentLength;
        }
    }

    /**
     * Admits media only for the reply turn now open. Turns are grouped by the text before their
     * first '.', so "t7.3" and "t7.9" share root "t7", and a cancelled root is never admitted
     * again while it stays in the rejected set.
     */
    static final class MediaTurnGate {
        String currentTurnRoot = null;
        String currentTurnBrain = "";
        private final LinkedHashSet<String> rejectedTurnRoots = new LinkedHashSet<>();

        boolean replyStarted(String turn) {
            return replyStarted(turn, "");
        }

        /**
         * Refuses empty and previously cancelled roots; otherwise the root becomes current,
         * replacing any open one without rejecting it.
         */
        boolean replyStarted(String turn, String brain) {
            String root = root(turn);
            if (root.isEmpty() || rejectedTurnRoots.contains(root)) return false;
            currentTurnRoot = root;
            currentTurnBrain = brain;
            return true;
        }

        /**
         * Closes the current root and returns the brain it belonged to, or
         * null when no root was open.
         */
        String cancelCurrent() {
            if (currentTurnRoot == null) {
                currentTurnBrain = "";
                return null;
            }
            rejectedTurnRoots.add(currentTurnRoot);
            currentTurnRoot = null;
            String brain = currentTurnBrain;
            currentTurnBrain = "";
            // Only the 32 most recently cancelled roots are kept; the iterator removes the oldest
            // by insertion order.
            if (rejectedTurnRoots.size() > 32) {
                Iterator<String> it = rejectedTurnRoots.iterator();
                it.next();
                it.remove();
            }
            return brain;
        }

        /**
         * Accepts only frames of the open root, so after cancelCurrent no turn passes until
         * replyStarted opens another.
         */
        boolean accepts(String turn) {
            String root = root(turn);
            return !root.isEmpty() && root.equals(currentTurnRoot) && !rejectedTurnRoots.contains(root);
        }

        /**
         * Returns an independent copy, so changes to it do not affect this gate.
         */
        MediaTurnGate copy() {
            MediaTurnGate out = new MediaTurnGate();
            out.currentTurnRoot = currentTurnRoot;
            out.currentTurnBrain = currentTurnBrain;
            out.rejectedTurnRoots.addAll(rejectedTurnRoots);
            return out;
        }

        private static String root(String value) {
            if (value == null) return "";
            int dot = value.indexOf('.');
            return dot < 0 ? value : value.substring(0, dot);
        }
    }

    /**
     * Counter for invalidating in-flight work: each invalidate returns a new value, and work
     * tagged with an older one fails accepts.
     */
    static final class MediaGeneration {
        int value = 0;

        int invalidate() {
            value += 1;
            return value;
        }

        boolean accepts(int generation) {
            return generation == value;
        }
    }

    static final class StartBarrier {
        boolean transportOpen;
        boolean protocolReady;
        boolean controlSynced;
        boolean audioReady;

        void begin() {
            transportOpen = false;
            protocolReady = false;
            controlSynced = false;
            audioReady = false;
        }

        void transportOpened() { transportOpen = true; }
        void authenticatedReady() { protocolReady = true; }
        void controlAcknowledged() { controlSynced = true; }
        void audioStarted() { audioReady = true; }

        // A lost transport resets every phase.
        void connectionLost() { begin(); }

        /**
         * Requires protocolReady, controlSynced and audioReady; transportOpen does not take part.
         */
        boolean canResolve() {
            return protocolReady && controlSynced && audioReady;
        }
    }

    /**
     * Keeps the server's selected brain in step with the desired one, allowing up to 3 sends for
     * each ready period or brain change.
     */
    static final class ControlSync {
        static final int MAX_SEND_ATTEMPTS = 3;

        String desiredBrain = "assistant";
        boolean protocolReady = false;
        String acknowledgedBrain = null;
        int sendAttempts = 0;

        boolean isSynced() {
            return protocolReady && desiredBrain.equals(acknowledgedBrain);
        }

        /**
         * The value is normalized first, and a real change clears the acknowledgment and the send
         * attempts.
         */
        void setDesiredBrain(String brain) {
            String next = normalizeBrain(brain);
            if (next.equals(desiredBrain)) return;
            desiredBrain = next;
            acknowledgedBrain = null;
            sendAttempts = 0;
        }

        void protocolBecameReady() {
            protocolReady = true;
            acknowledgedBrain = null;
            sendAttempts = 0;
        }

        void protocolWasLost() {
            protocolReady = false;
            acknowledgedBrain = null;
            sendAttempts = 0;
        }

        /**
         * Returns the brain to send, or null when the protocol is not ready, already synced or out
         * of attempts; each non-null return uses one attempt.
         */
        String nextBrainToSend() {
            if (!protocolReady || isSynced() || sendAttempts >= MAX_SEND_ATTEMPTS) return null;
            sendAttempts += 1;
            return desiredBrain;
        }

        boolean acknowledge(String brain) {
            // Accepts an acknowledgment only for the desired brain after normalization and only
            // once per sync; a stale brain or a repeat returns false.
            if (brain == null || isSynced() || !normalizeBrain(brain).equals(desiredBrain)) return false;
            acknowledgedBrain = desiredBrain;
            return true;
        }

        /**
         * Null, empty, "assistant" and "master" all mean the default brain. Any other value must
         * already be in normalized form and equal to the desired brain, so with desired "agent:x"
         * the frame "agent:x" passes and "agent:bad id" fails instead of being mapped to the
         * default.
         */
        boolean acceptsFrameBrain(String brain) {
            if (brain == null || brain.isEmpty()) return desiredBrain.equals("assistant");
            if (brain.equals("assistant") || brain.equals("master")) return desiredBrain.equals("assistant");
            if (!normalizeBrain(brain).equals(brain)) return false;
            return brain.equals(desiredBrain);
        }

        /**
         * Accepts "agent:" followed by a non-empty id of Unicode letters, digits, '_' or '-', at
         * most 72 code points in all; anything else becomes "assistant". The scan moves by code
         * point, so a surrogate pair counts as one character.
         */
        static String normalizeBrain(String brain) {
            if (brain == null || !brain.startsWith("agent:") ||
                brain.codePointCount(0, brain.length()) > 72) {
                return "assistant";
            }
            String id = brain.substring("agent:".length());
            if (id.isEmpty()) return "assistant";
            for (int i = 0; i < id.length();) {
                int code = id.codePointAt(i);
                if (!(Character.isLetter(code) || Character.isDigit(code) || code == '_' || code == '-')) {
                    return "assistant";
                }
                i += Character.charCount(code);
            }
            return brain;
        }
    }

    static final class InterruptionGate {
        boolean interrupted = false;
        boolean shouldResume = true;

        /**
         * A start request re-arms resume only outside an interruption; during one it changes
         * nothing.
         */
        void explicitStart() {
            if (!interrupted) shouldResume = true;
        }

        void systemConfirmedAudioAvailable() {
            interrupted = false;
            shouldResume = true;
        }

        void began() {
            interrupted = true;
            shouldResume = false;
        }

        /**
         * The end of an interruption leaves resume to the system's hint.
         */
        void ended(boolean hintsResume) {
            shouldResume = hintsResume;
            interrupted = false;
        }

        /**
         * All four conditions are needed, so a running interruption or a resume hint of false
         * blocks activation.
         */
        boolean canActivate(boolean callRunning, boolean shouldReconnect) {
            return callRunning && shouldReconnect && !interrupted && shouldResume;
        }
    }

    /**
     * Limits reconnect and auth refresh attempts. Once a connection has stayed authenticated for
     * 60 seconds, the next check resets both counters.
     */
    static final class RetryBudget {
        static final int MAX_TRANSPORT_ATTEMPTS = 5;
        static final int MAX_AUTH_REFRESH_ATTEMPTS = 2;
        static final double STABLE_FORGIVE_AFTER = 60.0;

        int transportAttempts = 0;
        int authRefreshAttempts = 0;
        private Double readyAt = null;

        void noteAuthenticatedReady(double now) {
            readyAt = now;
        }

        /**
         * readyAt is cleared on every check, so one ready period forgives at most once. Ready at
         * 100 and a failure at 170 reset the counters; a failure at 130 keeps them.
         */
        private void forgiveIfStable(double now) {
            if (readyAt != null && now - readyAt >= STABLE_FORGIVE_AFTER) resetAfterAuthenticatedReady();
            readyAt = null;
        }

        /**
         * Delays run 0.5, 1, 2, 4 and 8 seconds for attempts 0 to 4. After 5 attempts it keeps
         * returning 8 seconds while a network exists and null, meaning give up, without one.
         */
        Double nextTransportDelay(boolean hasNetwork, double now) {
            forgiveIfStable(now);
            if (transportAttempts >= MAX_TRANSPORT_ATTEMPTS) return hasNetwork ? 8.0 : null;
            double base = 0.5 * Math.pow(2, transportAttempts);
            transportAttempts += 1;
            return Math.min(8.0, base);
        }

        /**
         * At most 2 refreshes are allowed between resets.
         */
        boolean consumeAuthRefresh(double now) {
            forgiveIfStable(now);
            if (authRefreshAttempts >= MAX_AUTH_REFRESH_ATTEMPTS) return false;
            authRefreshAttempts += 1;
            return true;
        }

        void resetAfterAuthenticatedReady() {
            transportAttempts = 0;
            authRefreshAttempts = 0;
        }
    }

    static final class SocketPolicyCloseGate {
        /**
         * As && binds tighter than ||, a close is accepted when it matches the expected policy
         * code, or when no token is held and the code is in restrictedCodes.
         */
        static boolean accepts(int code, Integer expectedPolicyCode, boolean token, Set<Integer> restrictedCodes) {
            return expectedPolicyCode != null && code == expectedPolicyCode ||
                !token && restrictedCodes.contains(code);
        }

        static boolean shouldHandle(int code, Integer expectedPolicyCode) {
            // True for every code except the expected policy code.
            return expectedPolicyCode == null || code != expectedPolicyCode;
        }
    }

    static final class RemoteDrainGate {
        static boolean shouldListen(boolean playing, boolean fetching, boolean queued,
            boolean turnOpen, boolean turnsEnding) {
            // Listening resumes only once nothing is playing, fetching, queued, open or ending.
            return !playing && !fetching && !queued && !turnOpen && !turnsEnding;
        }
    }

    static final class LanguageIntent {
        static Map<String, Object> frame(String language, boolean manual) {
            Map<String, Object> frame = map("type", "set_lang", "lang", language);
            // The "auto" key is present only for language changes that were not made by hand.
            if (!manual) frame.put("auto", true);
            return frame;
        }
    }

    static final class PayloadBudget {
        static final int MAX_BYTES = 12 * 1024 * 1024;

        /**
         * A count of Integer.MAX_VALUE is mapped to MAX_BYTES + 1, which stays above the limit.
         */
        static int byteCount(Map<String, Object> frame) {
            int bytes = VoiceJson.byteCount(frame);
            return bytes == Integer.MAX_VALUE ? MAX_BYTES + 1 : bytes;
        }
    }

    static final class PlaybackDeath {
        static final Set<String> ENDS_REPLY_REASONS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "barge-in", "pcm-rate-rejected", "pcm-frame-rejected", "pcm-resample-rejected", "remote-media-budget"
        )));

        static boolean endsReply(String reason) {
            return ENDS_REPLY_REASONS.contains(reason);
        }

        /**
         * Returns no frames without an attempt brain. Otherwise the error frame is always sent.
         * playback_dead follows only for reasons that end the reply and only when no committed
         * speech barge-in has already told the server; it names the current brain when the
         * attempt brain is empty.
         */
        static List<Map<String, Object>> frames(String reason, String attemptBrain, String currentBrain, int generation, int playbackGeneration, boolean speechCommitted) {
            List<Map<String, Object>> out = new ArrayList<>();
            if (attemptBrain == null) return out;
            // detail carries the buffer generation and generation carries the playback generation.
            out.add(map(
                "type", "client_voice_error", "kind", "playback_killed", "mode", "native",
                "step", reason, "detail", "buf" + generation, "generation", playbackGeneration
            ));
            if (!speechCommitted && endsReply(reason)) {
                out.add(map("type", "playback_dead", "brain", attemptBrain.isEmpty() ? currentBrain : attemptBrain));
            }
            return out;
        }
    }

    /**
     * Checked error whose message comes from its kind.
     */
    static final class CallError extends Exception {
        private static final long serialVersionUID = 1L;
        final ErrorKind kind;

        CallError(ErrorKind kind) {
            super(kind.message);
            this.kind = kind;
        }
    }

    enum ErrorKind {
        INVALID_URL("Invalid voice WebSocket URL", "invalid-url"),
        ALREADY_ACTIVE("A native voice call is already active", "already-active"),
        STOPPED("Native voice call stopped", "stopped"),
        AUTHENTICATION_REQUIRED("Voice authentication expired; sign in again", "auth-required"),
        NETWORK_RETRY_EXHAUSTED("Voice connection retry limit reached", "network-retry-exhausted"),
        INTERRUPTED("Voice call could not resume after interruption", "interruption-no-resume"),
        MICROPHONE_PERMISSION_DENIED("Microphone permission is required for native voice", "microphone-permission-denied"),
        ACTIVATION_BLOCKED("Audio activation is blocked until the call is ready", "activation-blocked"),
        AUDIO_SESSION_UNAVAILABLE("Audio session could not be activated", "audio-session-unavailable"),
        INVALID_INPUT_FORMAT("Microphone input format is unavailable", "invalid-input-format");

        /**
         * message is the readable text and domain the short code for each kind.
         */
        final String message;
        final String domain;

        ErrorKind(String message, String domain) {
            this.message = message;
            this.domain = domain;
        }
    }
}
