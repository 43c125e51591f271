package ai.lorlatro.voice;

import java.util.Map;

/**
 * A send-button tap means Stop only while a reply runs, with nothing staged and no draft text.
 */
final class NativeChatTap {
    /**
     * A single map is shared by every caller.
     */
    static final Map<String, String> STOP = NativeChatPolicy.action("stopReply");

    private NativeChatTap() {}

    static boolean stops(String draft, boolean hasStaged, boolean replyStop) {
        // A whitespace-only draft counts as empty.
        return replyStop && !hasStaged && (draft == null || draft.trim().isEmpty());
    }
}
