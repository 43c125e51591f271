/*
 * Checks that NativeChatJson.toMap turns a JSON plan into plain Java maps and lists. Nested
 * objects and arrays are converted, and JSON null becomes a present key with a Java null value.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NativeChatJsonTest {
    @Test
    public void planBecomesPlainMapsAndLists() throws Exception {
        JSONObject plan = new JSONObject("{\"surface\":\"chat\",\"rtl\":true,\"labels\":{\"send\":\"Send\"},"
            + "\"rows\":[\"a\",{\"b\":null}],\"focus\":null}");
        Map<String, Object> map = NativeChatJson.toMap(plan);
        assertEquals("chat", map.get("surface"));
        assertEquals(Boolean.TRUE, map.get("rtl"));
        assertEquals("Send", ((Map<?, ?>) map.get("labels")).get("send"));
        assertEquals("a", ((java.util.List<?>) map.get("rows")).get(0));
        Map<?, ?> row = (Map<?, ?>) ((java.util.List<?>) map.get("rows")).get(1);
        assertTrue(row.containsKey("b"));
        assertNull(row.get("b"));
        assertTrue(map.containsKey("focus"));
        assertNull(map.get("focus"));
        // Key order is checked because the text has surface first and focus last. A map that did
        // not keep insertion order would fail here.
        assertEquals(Arrays.asList("surface", "rtl", "labels", "rows", "focus"), Arrays.asList(map.keySet().toArray()));
    }
}
