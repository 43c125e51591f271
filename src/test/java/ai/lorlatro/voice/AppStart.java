package ai.lorlatro.voice;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's start (README): Robolectric creates YaahApplication and MainActivity from the manifest,
 * then the web page's calls are read from the file that -Dcalls names, one JSON object a line, and
 * every answer and event is printed in order. A line is a plugin call {pluginId, methodName,
 * options}, {"permission": "grant"|"deny"} answering the open prompt, {"speak": ms} (the user speaks
 * into the microphone), or {"wait": ms}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        Bridge bridge = host.activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + String.join(", ", ((Map<String, ?>) plugins.get(bridge)).keySet()));
        String file = System.getProperty("calls", "");
        if (file.isEmpty()) return;
        List<String> pending = new ArrayList<>();
        for (String text : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (text.trim().isEmpty()) continue;
            System.out.println("> " + text);
            JSONObject line = new JSONObject(text);
            long wait = line.optLong("wait", 5000);
            if (line.has("speak")) {
                AppHost.MICROPHONE.speak(line.getInt("speak"));
            } else if (line.has("permission")) {
                host.answerPermissions("grant".equals(line.getString("permission")));
            } else if (line.has("pluginId")) {
                String id = host.call(line.getString("pluginId"), line.getString("methodName"), line.optJSONObject("options"));
                if (!"addListener".equals(line.getString("methodName"))) pending.add(id);
            }
            long deadline = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < deadline) {
                for (JSONObject message : host.step()) {
                    System.out.println("< " + message);
                    pending.remove(message.optString("callbackId"));
                }
                if (!line.has("wait") && (pending.isEmpty() || host.waitsOnUser())) break;
            }
        }
    }
}
