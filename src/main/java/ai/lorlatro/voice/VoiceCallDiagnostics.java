/*
 * Keeps two diagnostic records for the voice call: a rolling in-memory list of event rows, each
 * also emitted to an optional consumer and appended through the System port, and a small persisted
 * queue of terminal rows stored as one JSON list through the same port. Terminal rows carry
 * increasing sequence numbers, so a reader can call terminalSnapshot and then acknowledgeTerminal
 * up to the last sequence it handled, which deletes those rows from storage.
 */
package ai.lorlatro.voice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

final class VoiceCallDiagnostics {
    static final int TERMINAL_LIMIT = 12;

    private final VoiceCallPorts.System system;
    private final VoiceCallPorts.Audio audio;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    VoiceCallDiagnostics(VoiceCallPorts.System system, VoiceCallPorts.Audio audio) {
        this.system = system;
        this.audio = audio;
    }

    List<Map<String, Object>> snapshot() { return new ArrayList<>(rows); }

    void queueTerminal(
        String terminalReason,
        String lastStage,
        int retryCount,
        boolean foreground,
        boolean engineAlive,
        boolean callActive,
        boolean interrupted,
        long at
    ) {
        String reason = VoiceCallPolicy.safeReason(terminalReason);
        // Terminal rows whose cleaned reason is "user" are never queued.
        if ("user".equals(reason)) return;
        List<Map<String, Object>> queue = loadTerminalRows();
        // The sequence is one past the last stored row, or 1 when the queue is empty, so it
        // restarts at 1 once every row is acknowledged; e.g. stored 5..16 gives 17, then trimming
        // to 12 drops 5. Retry count is clamped to 0..99.
        Map<String, Object> entry = VoiceCallPolicy.map(
            "sequence", queue.isEmpty() ? 1 : 1 + intOr(queue.get(queue.size() - 1).get("sequence")),
            "terminal_reason", reason,
            "last_failure_stage", VoiceCallPolicy.safeReason(lastStage),
            "retry_count", Math.max(0, Math.min(99, retryCount)),
            "foreground", foreground,
            "engine_running", engineAlive,
            "session_active", callActive,
            "interrupted", interrupted,
            "at", at
        );
        queue.add(entry);
        while (queue.size() > TERMINAL_LIMIT) queue.remove(0);
        system.saveTerminalDiagnostics(VoiceJson.stringify(queue));
    }

    List<Map<String, Object>> terminalSnapshot() { return loadTerminalRows(); }

    void acknowledgeTerminal(int sequenceThrough) {
        if (sequenceThrough <= 0) return;
        List<Map<String, Object>> retained = new ArrayList<>();
        for (Map<String, Object> entry : loadTerminalRows()) {
            // Keeps only rows above the acknowledged sequence; a row whose sequence does not read
            // as an integer counts as 0 and is dropped by any positive acknowledgement.
            if (intOr(entry.get("sequence")) > sequenceThrough) retained.add(entry);
        }
        system.saveTerminalDiagnostics(VoiceJson.stringify(retained));
    }

    Map<String, Object> routeSnapshot() {
        // A failing route query becomes an error map naming the exception class, so record still
        // produces a full entry.
        try { return audio.routeSnapshot(); }
        catch (RuntimeException err) { return VoiceCallPolicy.map("error", err.getClass().getSimpleName()); }
    }

    void record(
        String event,
        boolean callActive,
        boolean foreground,
        boolean interrupted,
        Map<String, Object> details,
        Consumer<Map<String, Object>> emit
    ) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("at", isoNow());
        entry.put("event", event);
        entry.put("callActive", callActive);
        entry.put("foreground", foreground);
        entry.put("interrupted", interrupted);
        entry.put("route", routeSnapshot());
        // Details go in last and overwrite any standard key with the same name.
        entry.putAll(details);
        rows.add(entry);
        while (rows.size() > 300) rows.remove(0);
        if (emit != null) emit.accept(entry);
        // Persisting is best effort: a runtime failure here is swallowed after the row was already
        // kept and emitted.
        try { system.appendDiagnostic(VoiceJson.stringify(entry)); } catch (RuntimeException ignored) {}
    }

    private List<Map<String, Object>> loadTerminalRows() {
        // Anything that does not parse to a list yields an empty queue, and non-map items in the
        // list are skipped.
        Object parsed = VoiceJson.parse(system.loadTerminalDiagnostics());
        List<Map<String, Object>> result = new ArrayList<>();
        if (parsed instanceof List<?> list) {
            for (Object item : list) if (item instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked") Map<String, Object> value = (Map<String, Object>) item;
                result.add(value);
            }
        }
        return result;
    }

    private static int intOr(Object raw) {
        Integer value = VoiceCallPolicy.intOf(raw);
        return value == null ? 0 : value;
    }

    private static String isoNow() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // output is UTC to whole seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
