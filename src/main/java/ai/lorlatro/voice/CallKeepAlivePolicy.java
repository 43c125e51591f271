package ai.lorlatro.voice;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The Android-free bookkeeping the call keep-alive foreground service sits on:
 * (1) which language the service's notification uses, (2) the service's holder set
 * (start on the first holder, stop on the last, so overlapping owners never end each
 * other's lifetime), and (3) the stale-start gate for starts that wait on a permission
 * prompt, so a start resolving after a stop does not bring the service up.
 */
final class CallKeepAlivePolicy {

    /** The notification channel of the call keep-alive service. */
    static final String CHANNEL_ID = "yaah_call";
    /** The foreground notification id. */
    static final int NOTIFICATION_ID = 4101;
    /** The wake-lock tag. */
    static final String WAKE_LOCK_TAG = "yaah:call";
    /**
     * The wake-lock's timeout (8 h). Releasing the lock and stopping the service are the
     * real unwind; the timeout only bounds a missed release.
     */
    static final long WAKE_LOCK_TIMEOUT_MS = 8 * 60 * 60 * 1000L;

    /** The languages the notification copy ships in, in the order of {@link #TEXTS}. */
    static final String[] LANGS = {"zh", "en", "ko", "ru", "es", "ar"};

    private CallKeepAlivePolicy() {}

    /**
     * A language tag -> one of {@link #LANGS}, or null if outside the catalog.
     * Region/script-suffixed tags ("zh-CN", "en_US") collapse to their primary subtag.
     */
    static String normalize(String tag) {
        if (tag == null) return null;
        // Example: " EN_us " becomes "en", and "zh-CN" becomes "zh". An empty or blank tag gives
        // null.
        String lower = tag.trim().toLowerCase(Locale.ROOT);
        int cut = lower.length();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only the first separator counts; everything after the primary subtag is ignored.
            if (c == '-' || c == '_') {
                cut = i;
                break;
            }
        }
        String primary = lower.substring(0, cut);
        for (String lang : LANGS) {
            if (lang.equals(primary)) return lang;
        }
        return null;
    }

    /** App language first, then the phone locale, then English. */
    static String pickLang(String appLanguage, String phoneLocale) {
        // An app language outside the catalog falls through to the phone locale, not straight to
        // English.
        String app = normalize(appLanguage);
        if (app != null) return app;
        String phone = normalize(phoneLocale);
        return phone != null ? phone : "en";
    }

    /** Channel name, notification title and notification text for each of {@link #LANGS}. */
    private static final String[][] TEXTS = {
        {"通话", "YAAH 通话进行中", "麦克风正在使用。点这里回到通话。"},
        {"Calls", "YAAH call in progress", "The microphone is in use. Tap to return to the call."},
        {"통화", "YAAH 통화 중", "마이크를 사용하고 있습니다. 탭하면 통화로 돌아갑니다."},
        {"Звонки", "Идёт звонок YAAH", "Микрофон используется. Нажмите, чтобы вернуться к звонку."},
        {"Llamadas", "Llamada de YAAH en curso", "El micrófono está en uso. Toca para volver a la llamada."},
        {"المكالمات", "مكالمة YAAH جارية", "الميكروفون قيد الاستخدام. اضغط للعودة إلى المكالمة."}
    };

    /** Selects the notification copy for {@code tag}; returns English for any unsupported input. */
    static String[] texts(String tag) {
        String lang = normalize(tag);
        if (lang == null) lang = "en";
        // Each TEXTS row must stay in LANGS order. A copy is returned so callers cannot alter the
        // shared table.
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i].equals(lang)) return TEXTS[i].clone();
        return TEXTS[1].clone();
    }

    /**
     * The service's holder set: owners register under their tags, and the service runs
     * while any tag is held. A stop for one tag never ends another's hold, and a second
     * registration of the same tag is not counted twice.
     */
    static final class Holders {
        /** The holder tag of native calls. */
        static final String NATIVE = "native";
        /** The holder tag of the web bridge's calls. */
        static final String WEB = "web";
        private final Set<String> held = new HashSet<>();

        /**
         * Registers {@code tag}. Returns true iff no tag was held before — the caller
         * starts the service then. Registering an already-held tag changes nothing.
         */
        synchronized boolean add(String tag) {
            // Emptiness is read before the add, so re-adding the only held tag returns false and
            // does not restart.
            boolean first = held.isEmpty();
            held.add(tag);
            return first;
        }

        /**
         * Drops {@code tag}'s hold. Returns true iff no holder remains afterwards — the
         * caller stops the service then.
         */
        synchronized boolean remove(String tag) {
            // Removing a tag that was never held still returns true when the set is empty.
            held.remove(tag);
            return held.isEmpty();
        }

        synchronized boolean holds(String tag) { return held.contains(tag); }
        synchronized boolean isEmpty() { return held.isEmpty(); }
        /** Clears every hold (app task removed). */
        synchronized void clear() { held.clear(); }
    }

    /**
     * The stale-start gate: {@link #request()} issues a ticket before an awaited prompt,
     * {@link #commit} accepts the start only if that ticket is still the current one, and
     * {@link #release} invalidates every outstanding ticket.
     */
    static final class Gate {
        private long ticket;
        private boolean active;

        /**
         * Tickets only grow; the first one issued is 1.
         */
        synchronized long request() { return ++ticket; }

        /**
         * Commits a start: true iff the ticket is still current, which marks the gate
         * active; false for an invalidated ticket.
         */
        synchronized boolean commit(long ticketId) {
            // Example: request() gives 1, release() moves the counter to 2, and commit(1) then
            // returns false.
            if (ticketId != ticket) return false;
            active = true;
            return true;
        }

        /**
         * Invalidates every outstanding ticket and clears the active flag. Returns whether
         * the gate was active.
         */
        synchronized boolean release() {
            // The counter moves even when nothing is pending, so any ticket issued earlier fails
            // commit.
            ticket++; // invalidate every in-flight start
            boolean wasActive = active;
            active = false;
            return wasActive;
        }

        synchronized boolean active() { return active; }
    }
}
