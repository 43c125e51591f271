package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Utterance segments bound for the voice server: those that could not be sent yet, and those sent
 * but not yet acknowledged by input_ack, so none is lost across a reconnect. A resend carries its
 * first id, so the server sees one clientMessageId per segment.
 */
final class VoiceOutbox {
    /** The option under which a resend carries its id; audio_start's own field of that name wins. */
    private static final String WIRE_ID = "clientMessageId";

    private static final class Item {
        final long order;
        final String id;
        final float[] samples;
        final String brain;
        final Map<String, Object> extra;

        Item(long order, String id, float[] samples, String brain, Map<String, Object> extra) {
            this.order = order; this.id = id; this.samples = samples; this.brain = brain; this.extra = extra;
        }
    }

    /** Waiting to be sent, in the order they were posted. */
    private final List<Item> queue = new ArrayList<>();
    /** Sent and not yet acknowledged, by id. */
    private final Map<String, Item> inFlight = new LinkedHashMap<>();
    private long posted = 0;
    /** The id of the segment the last post kept queued; "" after a post that sent. */
    String lastQueuedId = "";

    /** The id a resend carries in its options; null for a first send. */
    static String wireId(Map<String, Object> options) {
        Object id = options == null ? null : options.get(WIRE_ID);
        return id instanceof String && !((String) id).isEmpty() ? (String) id : null;
    }

    /** Sends the segment (after any queued before it) and returns its id, or keeps it queued and
     *  returns null. */
    String post(float[] samples, String brain, Map<String, Object> extra, VoiceRidePolicy.RideHost host) {
        if (!queue.isEmpty()) flush(host);
        String id = queue.isEmpty() ? host.rideSend(samples, brain, extra) : null;
        if (id != null) {
            inFlight.put(id, new Item(posted++, id, samples, brain, extra));
            lastQueuedId = "";
            return id;
        }
        lastQueuedId = "c_" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        queue.add(new Item(posted++, lastQueuedId, samples, brain, extra));
        return null;
    }

    /** Resends the queued segments in order until one cannot go; returns the ids sent. */
    List<String> flush(VoiceRidePolicy.RideHost host) {
        List<String> sent = new ArrayList<>();
        while (!queue.isEmpty()) {
            Item item = queue.get(0);
            Map<String, Object> options = new LinkedHashMap<>(item.extra);
            options.put(WIRE_ID, item.id);
            String id = host.rideSend(item.samples, item.brain, options);
            if (id == null) break;
            queue.remove(0);
            inFlight.put(id, item);
            sent.add(id);
        }
        return sent;
    }

    /** The unacknowledged segments go back to the queue, ahead of the later ones. */
    void connectionLost(VoiceRidePolicy.RideHost host) {
        if (inFlight.isEmpty()) return;
        int count = inFlight.size();
        for (Item item : new ArrayList<>(inFlight.values())) requeue(item);
        inFlight.clear();
        host.rideRecord("outbox-requeued", VoiceCallPolicy.map("count", count, "reason", "connection-lost"));
    }

    /** The server's input_ack: the segment has landed. */
    void acked(String id) {
        if (id == null) return;
        inFlight.remove(id);
        queue.removeIf(item -> item.id.equals(id));
    }

    /** A send's receipt; a failed send puts its segment back in the queue. */
    void settled(String id, boolean ok, boolean landed, VoiceRidePolicy.RideHost host) {
        if (ok) return;
        Item item = inFlight.remove(id);
        if (item == null) return;
        requeue(item);
        host.rideRecord("outbox-requeued", VoiceCallPolicy.map("count", 1, "reason", landed ? "end-failed" : "send-failed"));
    }

    /** Drops the queued segments, and with alsoInFlight those unacknowledged too. */
    void clear(String reason, boolean alsoInFlight, VoiceRidePolicy.RideHost host) {
        int count = queue.size() + (alsoInFlight ? inFlight.size() : 0);
        queue.clear();
        if (alsoInFlight) inFlight.clear();
        if (count > 0 && host != null) {
            host.rideRecord("outbox-dropped", VoiceCallPolicy.map("count", count, "reason", reason));
        }
    }

    int queued() { return queue.size(); }

    private void requeue(Item item) {
        int at = 0;
        while (at < queue.size() && queue.get(at).order < item.order) at++;
        queue.add(at, item);
    }
}
