/*
 * Plays remote media URLs one at a time, grouped by turn. enqueue checks each frame and sorts it
 * into the pending list. pump picks the current turn and starts one download, finishDownload
 * checks the response and passes the bytes to play, and finishPlayer calls pump again for the next
 * item. A turn stays current until its items are drained and it has been marked ended, so items of
 * later turns wait behind it. Fetch and playback callbacks are posted to the scheduler and checked
 * against tokens, and cancelAll invalidates the generation and bumps both tokens so late callbacks
 * do nothing.
 */
package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Remote-media queue under one active task and one player.
 */
final class VoiceRemoteMedia {
    /**
     * Caps the pending list only; the item being fetched or played is not counted.
     */
    static final int MAX_PENDING_ITEMS = 32;
    static final int MAX_REPLAY_ITEMS = 8;
    static final int MAX_URL_CHARACTERS = 2048;

    /**
     * Each item records this generation's value when it is queued; cancelAll invalidates it, so
     * items queued before a cancel are refused both before the fetch and after the download.
     */
    private final VoiceCallPolicy.MediaGeneration generation = new VoiceCallPolicy.MediaGeneration();
    private final List<Item> pending = new ArrayList<>();
    private final VoiceCallPorts.Scheduler queue;
    private final VoiceCallPorts.Media media;
    private final BooleanSupplier canPlay;
    private final Supplier<String> socketURL;
    private final Consumer<String> onState;
    private final BiConsumer<String, Map<String, Object>> onRecord;

    private Item activeItem;
    /**
     * Turn whose items are being played; later turns wait until this one is drained and marked
     * ended.
     */
    private String currentTurn;
    private VoiceCallPorts.Cancellable activeTask;
    /**
     * Incremented when each fetch starts and on cancel; a fetch callback carries the value it
     * started with and is ignored once that value no longer matches.
     */
    private int activeTaskToken = 0;
    private VoiceCallPorts.Playback player;
    private boolean playerStarted = false;
    private int playerToken = 0;
    /**
     * Maps each turn key to its arrival order, assigned once per turn from nextOrder and removed
     * when the turn is retired; this is the primary sort key.
     */
    private final Map<String, Integer> turnOrder = new HashMap<>();
    private int nextOrder = 0;
    /**
     * Turns that will get no more items; a current turn with nothing pending is left only once it
     * is in this set.
     */
    private final Set<String> endedTurns = new HashSet<>();

    VoiceRemoteMedia(VoiceCallPorts.Scheduler queue,
                     VoiceCallPorts.Media media,
                     BooleanSupplier canPlay,
                     Supplier<String> socketURL,
                     Consumer<String> onState,
                     BiConsumer<String, Map<String, Object>> onRecord) {
        this.queue = queue;
        this.media = media;
        this.canPlay = canPlay;
        this.socketURL = socketURL;
        this.onState = onState;
        this.onRecord = onRecord;
    }

    /**
     * True only after the started callback has run for the current player.
     */
    boolean isPlaying() { return player != null && playerStarted; }
    boolean hasWork() {
        // A current turn with nothing pending still counts as work, since it waits for more items
        // or its end mark.
        return player != null || activeTask != null || !pending.isEmpty() || currentTurn != null;
    }

    boolean enqueue(Map<String, Object> frame, boolean finalArtifact) {
        // Only the URL shape is checked here; the media access policy is applied right before the fetch.
        final String url = VoiceCallPolicy.str(frame.get("url"));
        if (url == null || url.isEmpty() || url.length() > MAX_URL_CHARACTERS) {
            onRecord.accept("remote-media-rejected", VoiceCallPolicy.map("reason", "url-shape"));
            return false;
        }
        if (pending.size() >= MAX_PENDING_ITEMS) {
            onRecord.accept("remote-media-rejected", VoiceCallPolicy.map("reason", "queue-limit"));
            return false;
        }
        // A frame without a usable turn gets a key one past the last order, so each such frame
        // becomes its own turn; e.g. with nextOrder 3 the key is legacy-4 and it gets order 4.
        final String turn = turnKey(frame.get("turn"), "legacy-" + (nextOrder + 1));
        if (!turnOrder.containsKey(turn)) {
            nextOrder += 1;
            turnOrder.put(turn, nextOrder);
        }
        // A missing or non-integer seq sorts as 0.
        final Integer frameSequence = VoiceCallPolicy.intOf(frame.get("seq"));
        final Item item = new Item(url, turn, frameSequence == null ? 0 : frameSequence,
                turnOrder.get(turn), generation.value);
        pending.add(item);
        // Order by turn first, then by sequence within a turn.
        pending.sort((Item left, Item right) -> {
            // Items of different turns compare by orderKey, items of one turn by frameSequence.
            // ArrayList.sort is stable, so equal sequences keep arrival order; e.g. turns a (order
            // 1) and b (order 2) holding b#0, a#2, a#1 sort to a#1, a#2, b#0.
            final int leftKey = left.orderKey != right.orderKey
                    ? left.orderKey : left.frameSequence;
            final int rightKey = left.orderKey != right.orderKey
                    ? right.orderKey : right.frameSequence;
            return Integer.compare(leftKey, rightKey);
        });
        // Marking the end after the item is added lets pump retire the turn once this last item
        // has been taken.
        if (finalArtifact) {
            endedTurns.add(turn);
        }
        pump();
        return true;
    }

    int replay(List<String> urls) {
        // Queues at most eight URLs as one fresh turn.
        final String turn = "replay-" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        final List<String> candidates = new ArrayList<>();
        for (final String raw : urls) {
            // Null and blank URLs are skipped before the cap, and seq follows the position in the
            // kept list.
            final String value = raw == null ? "" : raw.trim();
            if (value.isEmpty()) continue;
            if (candidates.size() >= MAX_REPLAY_ITEMS) break;
            candidates.add(value);
        }
        int accepted = 0;
        for (int i = 0; i < candidates.size(); i++) {
            final Map<String, Object> frame =
                    VoiceCallPolicy.map("url", candidates.get(i), "turn", turn, "seq", i);
            // The count leaves out items rejected for shape or queue limit.
            if (enqueue(frame, false)) accepted += 1;
        }
        // The turn ends once all its items are offered, so a rejected last item does not keep it
        // open.
        if (accepted > 0) markTurnEnded(VoiceCallPolicy.map("turn", turn));
        return accepted;
    }

    void markTurnEnded(Map<String, Object> frame) {
        // Without a turn in the frame the end applies to the current turn; with no current turn
        // either, the key is empty and nothing is marked.
        final String turn = turnKey(frame.get("turn"), currentTurn == null ? "" : currentTurn);
        // Only queued, current or playing turns are marked, so an end for an unseen turn is
        // dropped rather than left in endedTurns.
        final boolean known = turnOrder.containsKey(turn) || turn.equals(currentTurn)
                || (activeItem != null && turn.equals(activeItem.turn));
        if (!turn.isEmpty() && known) endedTurns.add(turn);
        // Pumps even when nothing was marked, so a waiting current turn can still advance.
        pump();
    }

    void cancelAll(String reason) {
        // Invalidating the generation and bumping both tokens turns any already posted fetch or
        // playback callback into a no-op.
        generation.invalidate();
        if (activeTask != null) activeTask.cancel();
        activeTask = null;
        activeTaskToken += 1;
        if (player != null) player.stop();
        player = null;
        playerStarted = false;
        playerToken += 1;
        activeItem = null;
        pending.clear();
        turnOrder.clear();
        endedTurns.clear();
        currentTurn = null;
        onRecord.accept("remote-media-cancelled", VoiceCallPolicy.map("reason", reason));
    }

    private void pump() {
        // Only one fetch or playback runs at a time, and nothing starts while canPlay is false; a
        // later pump call resumes the queue.
        if (activeTask != null || player != null || !canPlay.getAsBoolean()) return;
        // pending is sorted, so its head belongs to the earliest turn still queued.
        if (currentTurn == null && !pending.isEmpty()) currentTurn = pending.get(0).turn;
        if (currentTurn == null) {
            notifyListeningIfDrained();
            return;
        }
        // Takes the first item of the current turn, which has its lowest sequence.
        for (int index = 0; index < pending.size(); index++) {
            if (pending.get(index).turn.equals(currentTurn)) {
                startDownload(pending.remove(index));
                return;
            }
        }
        // No item of the current turn remains. If the turn has ended it is forgotten and pump
        // recurses to pick the next turn; otherwise everything waits for more items or the end
        // mark.
        if (endedTurns.contains(currentTurn)) {
            endedTurns.remove(currentTurn);
            turnOrder.remove(currentTurn);
            currentTurn = null;
            pump();
        }
    }

    private void notifyListeningIfDrained() {
        // The gate is told whether a player, fetch, pending item, current turn or unconsumed end
        // mark exists, and only a true answer reports listening.
        if (VoiceCallPolicy.RemoteDrainGate.shouldListen(
                player != null, activeTask != null, !pending.isEmpty(),
                currentTurn != null, !endedTurns.isEmpty())) {
            onState.accept("listening");
        }
    }

    private void startDownload(Item item) {
        final String socket = socketURL.get();
        final VoiceCallPolicy.MediaRequest request =
                socket == null ? null : VoiceCallPolicy.MediaAccess.request(item.rawURL, socket);
        // A stale generation, canPlay turning false, a missing socket URL or a request refused by
        // the access policy all drop the item with the same url-policy record, then move on to the
        // next item.
        if (!generation.accepts(item.generation) || !canPlay.getAsBoolean() || request == null) {
            onRecord.accept("remote-media-rejected", VoiceCallPolicy.map("reason", "url-policy"));
            pump();
            return;
        }
        activeItem = item;
        activeTaskToken += 1;
        // The captured token ties both callbacks to this fetch.
        final int token = activeTaskToken;
        activeTask = media.fetch(request, socket, new VoiceCallPorts.FetchCallback() {
            @Override public void done(VoiceCallPolicy.MediaResponse response, byte[] data) {
                // Results are posted to the scheduler, so finishDownload changes state only
                // through that queue.
                queue.post(() -> finishDownload(token, response, data, null, null));
            }
            @Override public void failed(String code, String message) {
                queue.post(() -> finishDownload(token, null, null, code, message));
            }
        });
    }

    private void finishDownload(int token, VoiceCallPolicy.MediaResponse response, byte[] data,
                                String errorCode, String errorMessage) {
        // Ignores callbacks from a fetch that was cancelled or superseded.
        if (token != activeTaskToken || activeTask == null) return;
        final Item item = activeItem;
        activeTask = null;
        activeItem = null;
        // A cancel or loss of canPlay during the fetch discards the data without a failure record.
        if (item == null || !generation.accepts(item.generation) || !canPlay.getAsBoolean()) {
            pump();
            return;
        }
        final String socket = socketURL.get();
        if (errorCode != null || response == null || data == null || socket == null
                || !VoiceCallPolicy.MediaAccess.validate(
                        response, data.length, socket)) {
            // The record type is the fetch error code when there is one and
            // remote-media-download-failed otherwise; a failure without a message is logged as
            // invalid-response.
            onRecord.accept(errorCode == null ? "remote-media-download-failed" : errorCode,
                    VoiceCallPolicy.map("error",
                            errorMessage == null ? "invalid-response" : errorMessage));
            pump();
            return;
        }
        play(data, item);
    }

    private void play(byte[] data, Item item) {
        // activeItem is set again for playback, so markTurnEnded still counts this item's turn as
        // known.
        activeItem = item;
        playerToken += 1;
        final int token = playerToken;
        playerStarted = false;
        player = media.play(data, new VoiceCallPorts.PlaybackCallback() {
            @Override public void started() {
                queue.post(() -> {
                    // A started callback from an earlier or finished player is ignored, so
                    // speaking is reported only for the current one.
                    if (token != playerToken || player == null) return;
                    playerStarted = true;
                    onState.accept("speaking");
                });
            }
            @Override public void finished(boolean success) {
                queue.post(() -> finishPlayer(token, success));
            }
        });
        // A null player is treated as a failed playback at once, so the queue keeps moving.
        if (player == null) finishPlayer(token, false);
    }

    private void finishPlayer(int token, boolean success) {
        if (token != playerToken) return;
        // Bumping the token makes a second finished callback for the same player a no-op.
        playerToken += 1;
        player = null;
        playerStarted = false;
        activeItem = null;
        onRecord.accept("remote-media-finished", VoiceCallPolicy.map("success", success));
        pump();
    }

    /**
     * Non-empty strings are used as given and numbers go through numberString; empty strings, null
     * and other types take the fallback.
     */
    static String turnKey(Object value, String fallback) {
        if (value instanceof String) {
            final String text = (String) value;
            if (!text.isEmpty()) return text;
        }
        if (value instanceof Number) return VoiceCallPolicy.FrameTurn.numberString((Number) value);
        return fallback;
    }

    private static final class Item {
        final String rawURL;
        final String turn;
        final int frameSequence;
        final int orderKey;
        final int generation;
        Item(String rawURL, String turn, int frameSequence, int orderKey, int generation) {
            this.rawURL = rawURL;
            this.turn = turn;
            this.frameSequence = frameSequence;
            this.orderKey = orderKey;
            this.generation = generation;
        }
    }
}
