package ai.lorlatro.voice;

import java.util.Map;

/**
 * A title-bar tap means Stop only while working, not composing, and with no classifier text.
 */
final class NativeChatTap {
    /**
     * A single map is shared by every caller.
     */
    static final Map<String, String> STOP = NativeChatPolicy.action("stopReply");

    private NativeChatTap() {}

    static boolean stops(String classifier, boolean composing, boolean working) {
        // Whitespace-only classifier text counts as empty.
        return working && !composing && (classifier == null || classifier.trim().isEmpty());
    }
}
