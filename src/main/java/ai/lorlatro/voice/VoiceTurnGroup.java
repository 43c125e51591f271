package ai.lorlatro.voice;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Groups consecutive speech sends into one utterance group and closes the group once enough samples
 * have been counted outside speech segments since the last stamped send. Emitting the end frame is the
 * caller's job. */
final class VoiceTurnGroup {

    /** A closed group: its id and how many sends were stamped into it. */
    static final class Closed {
        final String utteranceGroupId;
        final int segs;

        Closed(String utteranceGroupId, int segs) {
            this.utteranceGroupId = utteranceGroupId;
            this.segs = segs;
        }
    }

    /** Default number of samples after which an open group closes. */
    static final int END_SAMPLES = 40000;

    private final int end;
    /** Upper bound for every sample counter: four times the close window. */
    private final int cap;
    private final Supplier<String> newId;

    VoiceTurnGroup(int endSamples, Supplier<String> idFactory) {
        end = endSamples;
        // Counters saturate at the cap instead of overflowing. With the default window this is
        // 160000.
        cap = endSamples * 4;
        newId = idFactory;
    }

    VoiceTurnGroup() {
        this(END_SAMPLES, () -> "g_" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
    }

    private String gid = "";
    /** Sends stamped into the open group. */
    private int segs = 0;
    /** Samples counted toward the close window. */
    private int since = 0;
    /** Value of {@link #since} when the current speech segment started. */
    private int base = 0;
    /** Samples of the current speech segment. */
    private int pend = 0;
    /** Non-speech samples since the last speech frame of the current segment. */
    private int tail = 0;
    /** True while a speech segment is in progress. */
    private boolean inSeg = false;
    /** Called with each closed group. */
    private Consumer<Closed> onClose = closed -> {};

    VoiceTurnGroup onClose(Consumer<Closed> handler) {
        // A null handler becomes a no-op, so take() never has to check for null.
        onClose = handler == null ? closed -> {} : handler;
        return this;
    }

    /** Feeds one frame. Inside a segment it only tracks the segment length and its trailing non-speech
     * run; outside a segment it advances the close window and closes the open group once the window is
     * reached. Returns the closed group, null otherwise. */
    Closed tick(int frameSamples, boolean isSpeech) {
        // Negative frame sizes count as zero.
        int n = Math.max(0, frameSamples);
        if (inSeg) {
            pend = Math.min(cap, pend + n);
            tail = isSpeech ? 0 : Math.min(cap, tail + n);
            return null;
        }
        since = Math.min(cap, since + n);
        // The window keeps growing while no group is open, but it closes only an open group.
        if (!gid.isEmpty() && since >= end) return take();
        return null;
    }

    /** Starts a speech segment; ignored while one is already in progress. */
    void speechStarted() {
        if (inSeg) return;
        inSeg = true;
        // Remembers the window position so that segmentOver() can add the segment's length to it.
        base = since;
        pend = 0;
        tail = 0;
    }

    /** Ends the current segment, counting the whole segment toward the close window. */
    void segmentOver() {
        if (!inSeg) return;
        inSeg = false;
        // For example, a segment starting at since = 10000 and lasting 8000 samples leaves since =
        // 18000.
        since = Math.min(cap, base + pend);
    }

    /** Called after a send: ends any segment, restarts the close window from the trailing non-speech
     * run and stamps the open group. Returns the group id. */
    String sent() {
        inSeg = false;
        // Non-speech samples after the last speech frame already count toward the window. For
        // example, tail = 3200 leaves 36800 more samples by default.
        since = tail;
        return stamp();
    }

    /** Stamps one send into the open group; opens a fresh group id when none is open. */
    String stamp() {
        if (gid.isEmpty()) gid = newId.get();
        segs++;
        return gid;
    }

    /** Clears all counters and closes the open group, if any. */
    Closed reset() {
        inSeg = false;
        since = 0;
        base = 0;
        pend = 0;
        tail = 0;
        return take();
    }

    private Closed take() {
        // With no open group, this returns null and the handler is not called.
        Closed closed = gid.isEmpty() ? null : new Closed(gid, segs);
        gid = "";
        segs = 0;
        if (closed != null) onClose.accept(closed);
        return closed;
    }

    /** Returns a copy of {@code extra} with the group id and end flag added, or {@code extra} itself
     * when there is no group id. */
    static Map<String, Object> audioStartExtra(Map<String, Object> extra, String groupId) {
        if (groupId == null || groupId.isEmpty()) return extra;
        // Copies the map so the caller's map stays unchanged. In that case extra must be non-null.
        Map<String, Object> merged = new LinkedHashMap<>(extra);
        merged.put("utteranceGroupId", groupId);
        merged.put("utteranceGroupEnd", true);
        return merged;
    }

    /** Builds the utterance_group_end frame; {@code brain} is included only when non-empty. */
    static Map<String, Object> endFrame(Closed closed, String brain) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", "utterance_group_end");
        frame.put("utteranceGroupId", closed.utteranceGroupId);
        frame.put("segs", closed.segs);
        if (brain != null && !brain.isEmpty()) frame.put("brain", brain);
        return frame;
    }
}
