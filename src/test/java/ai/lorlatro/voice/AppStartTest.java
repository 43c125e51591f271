package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithItsPluginsOnTheBridge() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YaahApplication);
        AppHost host = AppHost.startWithStandIns();
        Bridge bridge = host.activity.getBridge();
        for (String id : new String[] {"AudioSession", "NativeCallKeepAlive", "NativeChatInteraction",
                "NativeMediaSave", "NativeQuickLook"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        // The answer is looked up by the id that call returned; success must be true and pluginId
        // must name the plugin that was called.
        JSONObject answer = host.answer(host.call("NativeQuickLook", "probe", null), 5000);
        assertNotNull(answer);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("NativeQuickLook", answer.getString("pluginId"));
    }
}
