/*
 * Builds the string maps that the composer menu passes on as actions: a draft carrying its text
 * and composing flag, and two named actions from NativeChatPolicy.
 */
package ai.lorlatro.voice;

import java.util.HashMap;
import java.util.Map;

/** Action maps sent by the composer menu. */
final class NativeComposerMenu {
    /**
     * The map holds only strings, so the composing flag is stored as "true" or "false".
     */
    static Map<String, String> draft(String text, boolean composing) {
        Map<String, String> value = new HashMap<>();
        value.put("type", "draft");
        value.put("text", text);
        value.put("composerMenu", "true");
        value.put("composing", String.valueOf(composing));
        return value;
    }

    static Map<String, String> plus() {
        return NativeChatPolicy.action("composerPlus");
    }

    static Map<String, String> escape() {
        return NativeChatPolicy.action("composerEscape");
    }
}
