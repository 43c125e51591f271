/*
 * Drives VoiceOutbox against a fake ride host whose open flag decides whether rideSend takes a
 * segment. Segments refused while closed are queued under client ids, and flush sends them in
 * order under those same ids. Sent segments stay held until acked, so connectionLost queues the
 * unacknowledged ones again. settled and clear then change the queue and record what was dropped.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VoiceOutboxTest {
    /** A ride host whose rideSend works like the runtime's: reuses the wire id, else makes one. */
    private static final class Host implements VoiceRidePolicy.RideHost {
        /**
         * While false, rideSend refuses by returning null.
         */
        boolean open = true;
        int made = 0;
        /**
         * Each accepted send as "id:sampleCount", so tests can check order and which segment
         * carried which id.
         */
        final List<String> sent = new ArrayList<>();
        final List<String> records = new ArrayList<>();

        @Override public String rideSend(float[] samples, String brain, Map<String, Object> extra) {
            if (!open) return null;
            String wire = VoiceOutbox.wireId(extra);
            // Reusing the wire id is what lets a flushed segment keep the id it was queued under.
            String id = wire == null ? "c_new" + (++made) : wire;
            sent.add(id + ":" + samples.length);
            return id;
        }
        @Override public void rideRecord(String type, Map<String, Object> payload) { records.add(type + payload); }
        @Override public void rideEmit(String event, Map<String, Object> payload) {}
        @Override public void rideScheduleTimeout(String reqId, double seconds) {}
        @Override public void rideCancelTimeout() {}
        @Override public void rideScheduleFlushCap(double seconds, Runnable fire) {}
        @Override public boolean rideCanAsk() { return true; }
    }

    /**
     * Only the length matters; it tells segments apart in sent.
     */
    private static float[] samples(int n) { return new float[n]; }

    @Test
    public void refusedSegmentsWaitAndGoOutInOrderWithTheirIds() {
        Host host = new Host();
        VoiceOutbox outbox = new VoiceOutbox();
        host.open = false;
        // A refused post returns null; the id given to the queued segment is read from
        // lastQueuedId.
        assertNull(outbox.post(samples(1), "assistant", new LinkedHashMap<>(), host));
        String first = outbox.lastQueuedId;
        assertTrue(first.startsWith("c_"));
        assertNull(outbox.post(samples(2), "assistant", new LinkedHashMap<>(), host));
        String second = outbox.lastQueuedId;
        assertEquals(2, outbox.queued());
        host.open = true;
        // flush returns the ids in post order.
        assertEquals(Arrays.asList(first, second), outbox.flush(host));
        assertEquals(0, outbox.queued());
        // A later post goes out straight away, and says so.
        assertEquals("c_new1", outbox.post(samples(3), "assistant", new LinkedHashMap<>(), host));
        // A post that goes out directly leaves lastQueuedId empty.
        assertEquals("", outbox.lastQueuedId);
        assertEquals(Arrays.asList(first + ":1", second + ":2", "c_new1:3"), host.sent);
    }

    @Test
    public void unacknowledgedSegmentsAreResentAfterALostConnection() {
        Host host = new Host();
        VoiceOutbox outbox = new VoiceOutbox();
        String a = outbox.post(samples(1), "assistant", new LinkedHashMap<>(), host);
        String b = outbox.post(samples(2), "assistant", new LinkedHashMap<>(), host);
        String c = outbox.post(samples(3), "assistant", new LinkedHashMap<>(), host);
        outbox.acked(b);
        host.open = false;
        assertNull(outbox.post(samples(4), "assistant", new LinkedHashMap<>(), host));
        String d = outbox.lastQueuedId;
        // a and c were sent but not acked, so they are queued again; b was acked and is not.
        outbox.connectionLost(host);
        assertEquals(3, outbox.queued());
        host.open = true;
        host.sent.clear();
        // The re-queued a and c go out before d, which was queued after them.
        assertEquals(Arrays.asList(a, c, d), outbox.flush(host));
        assertEquals(Arrays.asList(a + ":1", c + ":3", d + ":4"), host.sent);
        // A failed send of c puts it back; an acknowledged one is gone for good.
        outbox.acked(a);
        outbox.settled(c, false, false, host);
        outbox.settled(a, false, true, host);
        assertEquals(1, outbox.queued());
        outbox.clear("hangup", true, host);
        assertEquals(0, outbox.queued());
        // The count is 2 although queued() was 1: the only segments not yet settled as
        // acknowledged are c, queued again, and d, sent in the flush and never acked.
        assertEquals("outbox-dropped{count=2, reason=hangup}", host.records.get(host.records.size() - 1));
    }
}
