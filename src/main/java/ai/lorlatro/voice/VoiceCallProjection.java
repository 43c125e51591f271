/*
 * Buffers outgoing call events until acknowledged, tagging each with the current call generation
 * and a per-call sequence number. beginCall starts a new generation and empties the buffer; append
 * tags and stores events within a 1000-item and 12 MiB limit; snapshot returns a gap marker
 * followed by the buffered events; acknowledge removes events up to a sequence in a generation and
 * may clear the gap marker.
 */
package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VoiceCallProjection {
    static final int MAX_BUFFERED_BYTES = 12582912;

    private final List<Map<String, Object>> pending = new ArrayList<>();
    private final List<Integer> pendingSizes = new ArrayList<>();
    private int generation = 0;
    private int nextSequence = 0;
    private int pendingBytes = 0;
    /**
     * Highest sequence dropped or never buffered since the last clearing acknowledgement; null
     * when nothing was lost.
     */
    private Integer overflowThrough = null;

    int currentGeneration() { return generation; }
    int bufferedBytes() { return pendingBytes; }

    void beginCall() {
        generation += 1;
        nextSequence = 0;
        pending.clear();
        pendingSizes.clear();
        pendingBytes = 0;
        overflowThrough = null;
    }

    Map<String, Object> append(Map<String, Object> event) {
        nextSequence += 1;
        Map<String, Object> tagged = new LinkedHashMap<>(event);
        tagged.put("_nativeGeneration", generation);
        tagged.put("_nativeSeq", nextSequence);
        int bytes = byteCount(tagged);
        // An event too large on its own is returned tagged but not stored, and its sequence
        // becomes the gap marker.
        if (bytes > MAX_BUFFERED_BYTES) {
            overflowThrough = nextSequence;
            return tagged;
        }
        pending.add(tagged);
        pendingSizes.add(bytes);
        pendingBytes += bytes;
        // Drop the oldest events past 1000 items or the byte cap, remembering
        // the last dropped sequence.
        while (pending.size() > 1000 || pendingBytes > MAX_BUFFERED_BYTES) {
            Map<String, Object> oldest = pending.remove(0);
            // Sizes are removed in step with events, so the two lists stay aligned by index.
            pendingBytes = Math.max(0, pendingBytes - pendingSizes.remove(0));
            Integer dropped = VoiceCallPolicy.intOf(oldest.get("_nativeSeq"));
            if (dropped != null) overflowThrough = dropped;
        }
        return tagged;
    }

    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> output = new ArrayList<>();
        if (overflowThrough != null) {
            output.add(VoiceCallPolicy.map(
                "type", "native_projection_gap",
                "_nativeGeneration", generation,
                "_nativeSeq", overflowThrough,
                "droppedThrough", overflowThrough
            ));
        }
        output.addAll(pending);
        return output;
    }

    void acknowledge(int ackedGeneration, int ackedThrough) {
        // Only an acknowledgement for the current generation may clear the
        // overflow marker.
        if (ackedGeneration == generation && overflowThrough != null && ackedThrough >= overflowThrough) {
            overflowThrough = null;
        }
        Iterator<Map<String, Object>> items = pending.iterator();
        Iterator<Integer> sizes = pendingSizes.iterator();
        pendingBytes = 0;
        while (items.hasNext()) {
            Map<String, Object> event = items.next();
            int bytes = sizes.next();
            Integer gen = VoiceCallPolicy.intOf(event.get("_nativeGeneration"));
            Integer seq = VoiceCallPolicy.intOf(event.get("_nativeSeq"));
            // An event without a readable sequence compares as Integer.MAX_VALUE and so stays;
            // e.g. buffered 1..5 acknowledged through 3 keeps 4 and 5, and pendingBytes is rebuilt
            // from the kept sizes.
            if (gen != null && gen == ackedGeneration && (seq == null ? Integer.MAX_VALUE : seq) <= ackedThrough) {
                items.remove();
                sizes.remove();
            } else {
                pendingBytes += bytes;
            }
        }
    }

    private static int byteCount(Map<String, Object> event) {
        int bytes = VoiceJson.byteCount(event);
        // A saturated count maps to one past the cap, so it takes the oversized path in append.
        return bytes == Integer.MAX_VALUE ? MAX_BUFFERED_BYTES + 1 : bytes;
    }
}
