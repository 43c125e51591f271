/*
 * Checks VoiceJson's round trip: text is parsed into maps, lists and boxed scalars with key order
 * kept, then written back to the same text. Malformed text gives null rather than an exception,
 * while values that cannot be written throw, and byteCount reports Integer.MAX_VALUE for them.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VoiceJsonTest {
    @Test
    public void parsesEachJsonTypeAndWritesItBack() {
        String text = "{\"type\":\"reply_start\",\"n\":7,\"big\":8589934592,\"rate\":0.5,\"ok\":true,"
            + "\"none\":null,\"list\":[1,\"a\\\"b\\u00e9\\n\"],\"inner\":{}}";
        // Whitespace around the value is accepted.
        Map<String, Object> frame = VoiceJson.parseObject(" " + text + "\n");
        assertEquals(Arrays.asList("type", "n", "big", "rate", "ok", "none", "list", "inner"),
            Arrays.asList(frame.keySet().toArray()));
        // Whole numbers come back as Integer when they fit, and as Long above that range:
        // 8589934592 is 2^33.
        assertEquals(7, frame.get("n"));
        assertEquals(8589934592L, frame.get("big"));
        assertEquals(0.5, frame.get("rate"));
        assertEquals(Boolean.TRUE, frame.get("ok"));
        assertEquals(Arrays.asList(1, "a\"b\u00e9\n"), frame.get("list"));
        assertEquals(text.replace("\\u00e9", "\u00e9"), VoiceJson.stringify(frame));
    }

    @Test
    public void malformedOrNullTextGivesNull() {
        // Each entry breaks one rule: a trailing comma or trailing text, a bare or single-quoted
        // key, a leading zero, a bad literal or escape, a raw newline in a string, or a bare dot
        // or sign.
        for (String bad : new String[] {null, "", "{", "{\"a\":1,}", "[1] x", "{a:1}", "{'a':1}", "01",
                "[tru]", "\"\\x\"", "\"a\nb\"", "1.", "-"}) {
            assertNull(bad, VoiceJson.parse(bad));
        }
        // Valid JSON whose top level is not an object is still null here.
        assertNull(VoiceJson.parseObject("[1]"));
        assertEquals(Collections.emptyList(), VoiceJson.parse("[]"));
    }

    @Test
    public void unwritableValuesThrowAndCountAsMax() {
        Map<Object, Object> numberKey = new LinkedHashMap<>();
        numberKey.put(1, "x");
        assertThrows(IllegalArgumentException.class, () -> VoiceJson.stringify(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> VoiceJson.stringify(numberKey));
        assertThrows(IllegalArgumentException.class, () -> VoiceJson.stringify(List.of(new Object())));
        // byteCount does not throw on an unwritable value; it gives the largest int instead.
        assertEquals(Integer.MAX_VALUE, VoiceJson.byteCount(Collections.singletonMap("x", Double.POSITIVE_INFINITY)));
        // "é" is two bytes in UTF-8: {"a":"é"} is 10 bytes.
        assertEquals(10, VoiceJson.byteCount(Collections.singletonMap("a", "\u00e9")));
    }
}
