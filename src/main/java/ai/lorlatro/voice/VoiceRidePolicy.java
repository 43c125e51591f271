/*
 * Holds recorded speech segments until a ride reply or a release, then sends them in order with
 * file details as extra fields. submitting either posts a segment straight to the outbox or parks
 * it. pump asks the host for a ride for the head segment only, and reply, timeout or release
 * delivers that head and pumps again. When rideCount is zero or the host cannot ask, parked
 * segments go out without a request. callEnded sends everything directly through the host and
 * tracks the ids. It holds the consumed events until the last id lands or a capped wait fires,
 * then runs any deferred close actions.
 */
package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Order-preserving ride queue with one-time timeout/background release.
 */
final class VoiceRidePolicy {
    /**
     * Longest wait after a hang-up before held sends are settled as they stand.
     */
    static final double HANGUP_FLUSH_SECONDS = 3.0;

    /**
     * Passed to rideScheduleTimeout for each ride request.
     */
    static final double TIMEOUT_SECONDS = 130.0;
    static final int MAX_FILES = 6;
    /**
     * Caps the reported failed-file count and also the value setRideCount accepts.
     */
    static final int MAX_FAILED = 20;
    /**
     * Accepted failure reasons; any other reason is reported as fail.
     */
    static final Set<String> WHYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("fail", "auth", "unavailable", "too_big", "timeout")));

    static final int CAPABILITY = 1;

    private VoiceRidePolicy() {}

    /**
     * Cuts at n code points with offsetByCodePoints, so a surrogate pair is never split; e.g. n =
     * 2 on a, emoji, b keeps a and the whole two-char emoji.
     */
    private static String clip(String value, int n) {
        return value.codePointCount(0, value.length()) > n
                ? value.substring(0, value.offsetByCodePoints(0, n))
                : value;
    }

    /**
     * Floating values are clamped to -1..1000 and truncated toward zero, and NaN or infinities
     * give 0; e.g. 2.9 gives 2 and 1e9 gives 1000. Other values go through intOf, and an
     * unreadable value gives 0.
     */
    static int count(Object raw) {
        if (!(raw instanceof Double) && !(raw instanceof Float)) {
            final Integer number = VoiceCallPolicy.intOf(raw);
            return number == null ? 0 : number;
        }
        final double value = ((Number) raw).doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
        return (int) Math.max(-1, Math.min(1000, value));
    }

    /**
     * Builds up to six file entries that have a non-empty path, with path, name and mime clipped
     * to 1024, 300 and 120 code points. It also adds a failed count clamped to 0..20 with its
     * reason. Keys are left out when there are no files or no failures; e.g. rawFailed 25.0 with
     * rawWhy oops gives filesFailed 20 and filesFailedWhy fail.
     */
    static Map<String, Object> audioStartExtra(Object rawFiles, Object rawFailed, Object rawWhy) {
        final Map<String, Object> extra = new LinkedHashMap<>();
        final List<Object> files = new ArrayList<>();
        if (rawFiles instanceof List<?>) {
            for (final Object item : (List<?>) rawFiles) {
                // Entries past the sixth and entries that are not maps are skipped and not counted
                // as failures.
                if (files.size() >= MAX_FILES || !(item instanceof Map)) continue;
                final Map<?, ?> file = (Map<?, ?>) item;
                final String path = VoiceCallPolicy.str(file.get("path"));
                if (path == null || path.isEmpty()) continue;
                final String name = VoiceCallPolicy.str(file.get("name"));
                final String mime = VoiceCallPolicy.str(file.get("mime"));
                files.add(VoiceCallPolicy.map(
                        "path", clip(path, 1024), "name", clip(name == null ? "" : name, 300),
                        "mime", clip(mime == null ? "" : mime, 120)));
            }
        }
        if (!files.isEmpty()) extra.put("files", files);
        final int failed = Math.min(MAX_FAILED, Math.max(0, count(rawFailed)));
        if (failed > 0) {
            extra.put("filesFailed", failed);
            final String why = VoiceCallPolicy.str(rawWhy);
            extra.put("filesFailedWhy", why == null || !WHYS.contains(why) ? "fail" : why);
        }
        return extra;
    }

    interface RideHost {
        void rideEmit(String event, Map<String, Object> payload);
        void rideScheduleTimeout(String reqId, double seconds);
        void rideCancelTimeout();
        void rideScheduleFlushCap(double seconds, Runnable fire);
        boolean rideCanAsk();
        /**
         * Returns the sent message id, or null when nothing was sent; a non-null id is tracked
         * during a hang-up flush.
         */
        String rideSend(float[] samples, String brain, Map<String, Object> extra);
        void rideRecord(String type, Map<String, Object> payload);
    }

    static final class RideQueue {
        /**
         * reqId stays empty until pump asks for a ride for this segment, and asked keeps rideCount
         * at that moment.
         */
        private static final class Segment {
            final float[] samples;
            final String brain;
            final String group;
            String reqId = "";
            int asked = 0;
            // Time of the last speech in this segment; may be null.
            final Double lastSpeechAt;
            Segment(float[] samples, String brain, String group, Double lastSpeechAt) {
                this.samples = samples; this.brain = brain; this.group = group;
                this.lastSpeechAt = lastSpeechAt;
            }
        }

        /**
         * A consumed event withheld during a hang-up flush until settleFlush knows whether its id
         * landed.
         */
        private static final class Held {
            final String reqId;
            final String id;
            final String reason;
            Held(String reqId, String id, String reason) {
                this.reqId = reqId; this.id = id; this.reason = reason;
            }
        }

        /**
         * ok starts true and turns false on any failed settle; landed stays true once set.
         */
        private static final class Wire { boolean ok = true; boolean landed = false; }

        /**
         * Parked segments in arrival order; only the head ever carries a reqId.
         */
        private final List<Segment> segments = new ArrayList<>();
        private final VoiceOutbox outbox = new VoiceOutbox();
        private final RideHost host;
        /**
         * A positive value enables ride requests and is sent as count; callEnded resets it to 0.
         */
        int rideCount = 0;

        /**
         * True only inside callEnded, while sends go straight to rideSend and are tracked in wire.
         */
        private boolean flushing = false;
        /**
         * Ids sent during a flush, in send order; wireLast is the newest id and is empty when no
         * flush is lingering.
         */
        private final Map<String, Wire> wire = new LinkedHashMap<>();
        private String wireLast = "";
        /**
         * Bumped for each capped wait scheduled, so a cap left from an earlier hang-up does
         * nothing.
         */
        private int flushEpoch = 0;
        private final List<Held> held = new ArrayList<>();
        private final List<Runnable> closers = new ArrayList<>();

        RideQueue(RideHost host) { this.host = host; }

        boolean lingering() { return !wireLast.isEmpty(); }
        int parked() { return segments.size(); }
        String waitingReqId() { return segments.isEmpty() ? "" : segments.get(0).reqId; }
        /**
         * Clamps to 0..20, e.g. 25 becomes 20 and -3 becomes 0.
         */
        void setRideCount(int value) { rideCount = Math.min(MAX_FAILED, Math.max(0, value)); }

        private Map<String, Object> captureExtra(Map<String, Object> extra, String group, Double lastSpeechAt) {
            final Map<String, Object> value = VoiceTurnGroup.audioStartExtra(extra, group);
            // The speech time is added only when it is known.
            if (lastSpeechAt != null) value.put("_captureSpeechAt", lastSpeechAt);
            return value;
        }

        boolean submit(float[] samples, String brain) { return submit(samples, brain, null); }
        boolean submit(float[] samples, String brain, String group) { return submit(samples, brain, group, null); }
        boolean submit(float[] samples, String brain, String group, Double lastSpeechAt) {
            return !submitting(samples, brain, group, lastSpeechAt).equals("dropped");
        }

        String submitting(float[] samples, String brain, String group, Double lastSpeechAt) {
            if (host == null) return "dropped";
            // Goes direct only when nothing is parked, so a new segment never overtakes one
            // waiting for a ride.
            if (segments.isEmpty() && !wantsRide()) {
                // Nothing waits for a ride: hand the segment straight to the outbox.
                final String ready = outbox.post(samples, brain, captureExtra(
                        new LinkedHashMap<>(), group, lastSpeechAt), host);
                // A null id means the outbox kept the segment for later, reported as queued.
                return ready != null ? "sent" : "queued";
            }
            // Parks the segment behind any waiting one; pump then asks for a ride if the head has
            // not been asked.
            segments.add(new Segment(samples, brain, group, lastSpeechAt)); pump();
            return "waiting";
        }

        /**
         * During a hang-up flush the outbox is not flushed here, because callEnded flushes it
         * itself.
         */
        void connectionReady() { if (host != null && !flushing) outbox.flush(host); }

        void connectionLost() { if (host != null) outbox.connectionLost(host); }

        void inputAcked(String clientMessageId) { outbox.acked(clientMessageId); }

        int outboxQueued() { return outbox.queued(); }

        boolean reply(String reqId, Object rawFiles, Object rawFailed, Object rawWhy) {
            if (host == null) return false;
            // A reply counts only for the head segment's current request; late or unknown ids are
            // recorded as stale and change nothing.
            if (reqId == null || reqId.isEmpty() || segments.isEmpty()
                    || !segments.get(0).reqId.equals(reqId)) {
                host.rideRecord("ride-reply-stale", VoiceCallPolicy.map());
                return false;
            }
            host.rideCancelTimeout();
            deliver(segments.remove(0), audioStartExtra(rawFiles, rawFailed, rawWhy), "reply");
            pump();
            return true;
        }

        void timeout(String reqId) {
            // Timeouts for a request that is no longer the head's are ignored without a record.
            if (host == null || reqId == null || reqId.isEmpty() || segments.isEmpty()
                    || !segments.get(0).reqId.equals(reqId)) return;
            final Segment timed = segments.remove(0);
            // Every file asked for is counted as failed, with at least 1; e.g. asked 3 gives
            // filesFailed 3 with reason timeout.
            deliver(timed, audioStartExtra(null, Math.max(1, timed.asked), "timeout"), "timeout");
            pump();
        }

        void release(String reason, String why) {
            if (host == null) return;
            // Only a head that has been asked is delivered; an unasked head is left to pump.
            if (!segments.isEmpty() && !segments.get(0).reqId.isEmpty()) {
                host.rideCancelTimeout();
                final Segment timed = segments.remove(0);
                deliver(timed, audioStartExtra(
                        null, Math.max(1, timed.asked), why), reason);
            }
            // Pumping afterwards may ask for a ride for the next segment or send it directly.
            pump();
        }

        void appBackgrounded() { release("background", "fail"); }

        void dropAll(String reason) {
            outbox.clear(reason, false, host);
            if (!segments.isEmpty()) {
                final List<Segment> dropped = new ArrayList<>(segments);
                segments.clear();
                if (host != null) {
                    host.rideCancelTimeout();
                    for (final Segment segment : dropped) {
                        // Only segments with an outstanding request get a consumed event with sent
                        // false; the record counts every dropped segment.
                        if (segment.reqId.isEmpty()) continue;
                        host.rideEmit("voiceRideConsumed", VoiceCallPolicy.map(
                                "reqId", segment.reqId,
                                "clientMessageId", "", "sent", false, "reason", reason));
                    }
                    host.rideRecord("ride-dropped", VoiceCallPolicy.map(
                            "count", dropped.size(), "reason", reason));
                }
            }
        }

        void callEnded(String reason) {
            // Settles any flush still lingering from an earlier hang-up before this one starts.
            settleFlush(true);
            // With rideCount 0 no new ride is asked, so pump, when release calls it, sends every
            // unasked segment directly.
            rideCount = 0;
            flushing = true;

            if (host != null) {
                // Ids the outbox sends now are tracked like direct sends, so the flush waits for
                // them too.
                for (final String id : outbox.flush(host)) {
                    wire.put(id, new Wire());
                    wireLast = id;
                }
            }

            // Delivers an asked head with reason timeout; its consumed event is held because
            // flushing is true, and the following pump sends the rest through rideSend.
            release(reason, "timeout");
            flushing = false;
            dropAll(reason);
            outbox.clear(reason, true, host);
            // Waits for the last tracked id to land, but no longer than HANGUP_FLUSH_SECONDS; the
            // epoch check keeps a cap from an earlier hang-up from settling this flush.
            if (host != null && lingering()) {
                final int epoch = ++flushEpoch;
                host.rideScheduleFlushCap(HANGUP_FLUSH_SECONDS, () -> {
                    if (flushEpoch != epoch) return;
                    settleFlush(true);
                });
                host.rideRecord("ride-flush-wait", VoiceCallPolicy.map(
                        "held", held.size(), "sentences", wire.size()));
            }
        }

        /**
         * Ids not tracked in wire only reach the outbox. Landing wireLast ends the whole flush at
         * once, so earlier ids that have not landed by then are reported as not sent.
         */
        void wireSettled(String id, boolean ok, boolean landed) {
            if (host != null) outbox.settled(id, ok, landed, host);
            final Wire sentence = wire.get(id);
            if (sentence == null) return;
            // One failed settle marks the id failed for good, and landed never reverts.
            sentence.ok = sentence.ok && ok;
            if (landed) sentence.landed = true;
            if (landed && id.equals(wireLast)) settleFlush(false);
        }

        void closeAfterFlush(Runnable close) {
            // Close actions wait until the flush settles; with nothing lingering they run right
            // away.
            if (lingering()) closers.add(close);
            else close.run();
        }

        private boolean wantsRide() { return rideCount > 0 && host.rideCanAsk(); }

        private void pump() {
            // Unasked heads are sent in order until one needs a ride; asking for it returns at
            // once, so at most one request is outstanding.
            while (!segments.isEmpty() && segments.get(0).reqId.isEmpty()) {
                final Segment segment = segments.get(0);
                if (wantsRide()) {
                    // The reqId is r_ plus a lower-case random UUID, and reply and timeout must
                    // match it.
                    segment.reqId = "r_" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
                    segment.asked = rideCount;
                    host.rideScheduleTimeout(segment.reqId, TIMEOUT_SECONDS);
                    host.rideEmit("voiceRideRequest", VoiceCallPolicy.map(
                            "reqId", segment.reqId, "brain", segment.brain, "count", rideCount));
                    host.rideRecord("ride-request", VoiceCallPolicy.map(
                            "count", rideCount, "queued", segments.size()));
                    return;
                }
                segments.remove(0);
                send(segment.samples, segment.brain, captureExtra(
                        new LinkedHashMap<>(), segment.group, segment.lastSpeechAt));
            }
        }

        private String send(float[] samples, String brain, Map<String, Object> extra) {
            // During a hang-up flush, sends bypass the outbox and go through rideSend, and their
            // ids are tracked so settleFlush can report whether they landed.
            final String id = flushing ? host.rideSend(samples, brain, extra)
                    : outbox.post(samples, brain, extra, host);
            if (flushing && id != null) {
                wire.put(id, new Wire());
                wireLast = id;
            }
            return id;
        }

        private void deliver(Segment segment, Map<String, Object> extra, String reason) {
            final String id = send(segment.samples, segment.brain,
                    captureExtra(extra, segment.group, segment.lastSpeechAt));
            // While flushing, a sent segment's consumed event waits in held; failed sends and
            // sends outside a flush report at once.
            if (flushing && id != null) {
                held.add(new Held(segment.reqId, id, reason));
            } else {
                final Map<String, Object> payload = VoiceCallPolicy.map(
                        "reqId", segment.reqId,
                        "clientMessageId", id == null ? "" : id,
                        "sent", id != null,
                        "reason", reason);
                // Flag items the outbox holds back for later delivery.
                if (id == null && !flushing && !outbox.lastQueuedId.isEmpty()) {
                    payload.put("queued", true);
                }
                host.rideEmit("voiceRideConsumed", payload);
            }
            // File and failure counts are read from the extra given to deliver, not from the map
            // captureExtra returns.
            final Object files = extra.get("files");
            final Integer failed = VoiceCallPolicy.intOf(extra.get("filesFailed"));
            host.rideRecord(id == null ? "ride-send-failed" : "ride-sent", VoiceCallPolicy.map(
                    "files", files instanceof List<?> ? ((List<?>) files).size() : 0,
                    "failed", failed == null ? 0 : failed, "reason", reason));
        }

        private void settleFlush(boolean capped) {
            if (!lingering()) return;
            // State is copied and cleared before any callback runs, so a close action or host
            // callback that reaches this queue sees no lingering flush.
            final List<Held> pending = new ArrayList<>(held);
            final Map<String, Wire> sentence = new LinkedHashMap<>(wire);
            final List<Runnable> thunks = new ArrayList<>(closers);
            held.clear();
            wire.clear();
            wireLast = "";
            closers.clear();
            for (final Held item : pending) {
                final Wire value = sentence.get(item.id);
                // A held send counts as sent only if its id landed and no settle for it failed; an
                // id with no wire entry counts as not sent.
                final boolean landed = value != null && value.ok && value.landed;
                if (host != null) host.rideEmit("voiceRideConsumed", VoiceCallPolicy.map(
                    "reqId", item.reqId, "clientMessageId", item.id,
                    "sent", landed, "reason", item.reason));
            }
            int landed = 0;
            for (final Wire value : sentence.values()) if (value.ok && value.landed) landed += 1;
            if (host != null) host.rideRecord("ride-flushed", VoiceCallPolicy.map(
                    "capHit", capped, "held", pending.size(),
                    "landed", landed, "sentences", sentence.size()));
            // Deferred close actions run last, after every consumed event and the flush record.
            for (final Runnable close : thunks) close.run();
        }
    }

}
