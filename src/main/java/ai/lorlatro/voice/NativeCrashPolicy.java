package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for the JVM-native crash/ANR plane: exit-reason decisions, secret+PII scrubbing,
 * signature framing, and the self-protection recovery window. No Android, no IO — unit-testable on
 * a plain JVM.
 */
final class NativeCrashPolicy {
    private NativeCrashPolicy() {}

    static final String PLATFORM = "android-native";
    static final long RECOVER_WINDOW_MS = 5L * 60L * 1000L;
    static final int MAX_RECOVER = 3;
    static final int MAX_PENDING = 5;
    static final int IMPORTANCE_VISIBLE = 200;
    static final int MAX_FRAMES = 8;
    static final int MAX_MESSAGE = 300;
    static final int MAX_REASON = 1900;
    static final int MAX_VERSION = 32;
    static final String ENDPOINT = "https://controller.crashsink.example/api/crash";

    // ApplicationExitInfo.REASON_* values.
    static final int REASON_SIGNALED = 2;
    static final int REASON_LOW_MEMORY = 3;
    static final int REASON_CRASH = 4;
    static final int REASON_CRASH_NATIVE = 5;
    static final int REASON_ANR = 6;
    static final int REASON_INITIALIZATION_FAILURE = 7;
    static final int REASON_EXCESSIVE_RESOURCE_USAGE = 9;

    private static final Pattern JWT = Pattern.compile("eyJ[A-Za-z0-9_\\-.]{8,}");
    private static final Pattern URL = Pattern.compile("(?i)\\b[a-z][a-z0-9+.\\-]*://\\S+");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
    private static final Pattern BEARER = Pattern.compile("(?i)\\bbearer\\s+\\S+");
    private static final Pattern SECRET_KV = Pattern.compile("(?i)\\b(token|key|auth|password|secret)(\\s*[=:]\\s*)\\S+");
    private static final Pattern USER_DIR = Pattern.compile("/(Users|home)/[^/\\s]+");
    private static final Pattern IOS_CONTAINER = Pattern.compile("/Containers/(Data|Bundle|Shared)/Application/[0-9A-Fa-f\\-]{36}");
    private static final Pattern BLOB = Pattern.compile("[A-Za-z0-9_\\-+/=]{40,}");
    private static final Pattern SPACES = Pattern.compile("[\\s\\u0000-\\u001f\\u007f]+");

    /** Masks user home directories and app container ids in paths. */
    static String scrubPath(String s) {
        if (s == null) return "";
        String p = USER_DIR.matcher(s).replaceAll("/$1/[user]");
        return IOS_CONTAINER.matcher(p).replaceAll("/Containers/$1/Application/[app]");
    }

    /** Masks tokens, URLs, e-mails, secrets, user paths and long blobs; collapses whitespace and caps length. */
    static String scrub(String in) {
        if (in == null) return "";
        String s = in;
        s = JWT.matcher(s).replaceAll("[jwt]");
        s = URL.matcher(s).replaceAll("[url]");
        s = EMAIL.matcher(s).replaceAll("[email]");
        s = BEARER.matcher(s).replaceAll("bearer [x]");
        s = SECRET_KV.matcher(s).replaceAll("$1$2[x]");
        s = scrubPath(s);
        s = BLOB.matcher(s).replaceAll("[blob]");
        s = SPACES.matcher(s).replaceAll(" ").trim();
        return s.length() > MAX_MESSAGE ? s.substring(0, MAX_MESSAGE) : s;
    }

    /** "<class>.<method>[:<line>]", with over-long class names cut from the left. */
    static String frame(String className, String methodName, int lineNumber) {
        String cls = className == null ? "?" : className;
        String f = cls.length() > 90 ? "…" + cls.substring(cls.length() - 89) : cls;
        return f + "." + (methodName == null ? "?" : methodName) + (lineNumber > 0 ? ":" + lineNumber : "");
    }

    /** The first max frames, path-scrubbed. If none of them is an ai.yaah.* frame, the first later
     *  ai.yaah.* frame is appended. */
    static List<String> topFrames(List<String> frames, int max) {
        List<String> out = new ArrayList<>();
        if (frames == null) return out;
        for (int i = 0; i < frames.size() && out.size() < max; i++) out.add(scrubPath(frames.get(i)));
        boolean hasApp = false;
        for (String f : out) { if (f.startsWith("ai.lorlatro.")) { hasApp = true; break; } }
        if (!hasApp) {
            for (int i = max; i < frames.size(); i++) {
                if (frames.get(i) != null && frames.get(i).startsWith("ai.lorlatro.")) {
                    out.add("… " + scrubPath(frames.get(i)));
                    break;
                }
            }
        }
        return out;
    }

    // <kind> | <detail> @ topFrame | frames=f2<f3<… | stage=<stage> | dev=<tag>
    static String reason(String kind, String detail, List<String> frames, String stage, String device) {
        StringBuilder sb = new StringBuilder();
        sb.append(kind == null || kind.isEmpty() ? "native-crash" : kind)
                .append(" | ").append(detail == null || detail.isEmpty() ? "-" : detail);
        if (frames != null && !frames.isEmpty()) {
            sb.append(" @ ").append(frames.get(0));
            if (frames.size() > 1) sb.append(" | frames=").append(String.join(" < ", frames.subList(1, frames.size())));
        }
        if (stage != null && !stage.isEmpty()) sb.append(" | stage=").append(stage);
        if (device != null && !device.isEmpty()) sb.append(" | dev=").append(device);
        String s = SPACES.matcher(sb.toString()).replaceAll(" ").trim();
        return s.length() > MAX_REASON ? s.substring(0, MAX_REASON) : s;
    }

    /** `${versionName}+${versionCode}`, capped at MAX_VERSION. */
    static String version(String versionName, long versionCode) {
        String v = (versionName == null || versionName.isEmpty() ? "?" : versionName) + "+" + versionCode;
        return v.length() > MAX_VERSION ? v.substring(0, MAX_VERSION) : v;
    }

    /** {version, platform, deviceId, reason} as JSON. */
    static String body(String version, String deviceId, String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("platform", PLATFORM);
        m.put("deviceId", deviceId);
        m.put("reason", reason);
        return VoiceJson.stringify(m);
    }

    /** The leading entries beyond limit, i.e. the ones to drop. */
    static List<String> overflow(List<String> lines, int limit) {
        List<String> drop = new ArrayList<>();
        if (lines == null) return drop;
        int extra = lines.size() - limit;
        for (int i = 0; i < extra; i++) drop.add(lines.get(i));
        return drop;
    }

    static String exitReasonName(int reason) {
        switch (reason) {
            case 1: return "EXIT_SELF";
            case 2: return "SIGNALED";
            case 3: return "LOW_MEMORY";
            case 4: return "CRASH";
            case 5: return "CRASH_NATIVE";
            case 6: return "ANR";
            case 7: return "INITIALIZATION_FAILURE";
            case 8: return "PERMISSION_CHANGE";
            case 9: return "EXCESSIVE_RESOURCE_USAGE";
            case 10: return "USER_REQUESTED";
            case 11: return "USER_STOPPED";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            case 0: return "UNKNOWN";
            default: return "REASON_" + reason;
        }
    }

    /** Self-protection window: at most MAX_RECOVER recoveries per RECOVER_WINDOW_MS. */
    static boolean recoverAllowed(Deque<Long> recentMs, long nowMs) {
        while (!recentMs.isEmpty() && nowMs - recentMs.peekFirst() > RECOVER_WINDOW_MS) recentMs.removeFirst();
        if (recentMs.size() >= MAX_RECOVER) return false;
        recentMs.addLast(nowMs);
        return true;
    }

    private static final Pattern TRACE_AT = Pattern.compile("^\\s+at ([\\w$.<>]+)\\.([\\w$<>\\-]+)\\(([^:)]*)(?::(\\d+))?\\)");

    /** Top main-thread stack frames parsed from a thread stack dump. */
    static List<String> mainThreadFrames(String dump, int max) {
        List<String> out = new ArrayList<>();
        if (dump == null) return out;
        boolean inMain = false;
        for (String line : dump.split("\n")) {
            if (line.startsWith("\"")) {
                if (inMain) break;
                inMain = line.startsWith("\"main\"");
                continue;
            }
            if (!inMain) continue;
            Matcher m = TRACE_AT.matcher(line);
            if (m.find()) {
                int ln = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
                out.add(frame(m.group(1), m.group(2), ln));
                if (out.size() >= max) break;
            }
        }
        return out;
    }

    /** True for 2xx and for 400/413/422; any other status keeps the report. */
    static boolean deleteAfterPost(int status) {
        return (status >= 200 && status < 300) || status == 400 || status == 413 || status == 422;
    }

    /** Whether an exit-info row is worth reporting: it must be newer than `since`; crashes count unless
     *  quarantined, and signal/low-memory kills count only at visible-or-higher importance. */
    static boolean shouldReportExit(int reason, int importance, long timestamp, long since, boolean quarantined) {
        if (timestamp <= since) return false;
        switch (reason) {
            case REASON_INITIALIZATION_FAILURE:
            case REASON_EXCESSIVE_RESOURCE_USAGE:
            case REASON_ANR:
            case REASON_CRASH_NATIVE:
                return true;
            case REASON_CRASH:
                return !quarantined;
            case REASON_LOW_MEMORY:
            case REASON_SIGNALED:
                return importance > 0 && importance <= IMPORTANCE_VISIBLE;
            default:
                return false;
        }
    }
}
