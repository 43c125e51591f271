package ai.lorlatro.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
 * into the microphone), {"grant": "android.permission.X"} (granted earlier, in the system's
 * settings), {"crash": "message"} (an uncaught exception on an app thread ends the
 * process), {"restart": true} (the app's next start), {"renderGone": true} (the system reports the
 * WebView's renderer gone), the user's part on the app's views: {"tap": "viewTag"}, {"type": "text",
 * "into": "viewTag"}, {"choose": index} in an open list, {"confirm": true|false} in an open dialog,
 * {"pick": [{"name", "mime", "text"}]} in a picker the app opened (empty: cancelled),
 * {"result": "ok"|"cancel"} in another activity the app opened; or {"wait": ms}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        // The app starts as a new process whose deaths the host notes, rather than ending the JVM.
        AppHost host = AppHost.start().restart();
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
            if (line.has("crash")) {
                AppHost.crash(line.optString("crash"));
                System.out.println("process died: " + AppHost.DEATHS.get(AppHost.DEATHS.size() - 1));
            } else if (line.has("grant")) {
                Shadows.shadowOf(host.activity.getApplication()).grantPermissions(line.getString("grant"));
            } else if (line.has("restart")) {
                host = host.restart();
            } else if (line.has("renderGone")) {
                host.renderGone();
            } else if (line.has("tap")) {
                host.activity.getWindow().getDecorView().findViewWithTag(line.getString("tap")).performClick();
            } else if (line.has("type")) {
                EditText field = host.activity.getWindow().getDecorView().findViewWithTag(line.optString("into", "barComposer"));
                field.setText(line.getString("type"));
            } else if (line.has("choose")) {
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(line.getInt("choose"));
            } else if (line.has("confirm")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(line.getBoolean("confirm")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (line.has("pick")) {
                JSONArray picked = line.getJSONArray("pick");
                AppHost.Documents.Item[] items = new AppHost.Documents.Item[picked.length()];
                for (int i = 0; i < items.length; i++) {
                    JSONObject item = picked.getJSONObject(i);
                    byte[] bytes = item.optString("text").getBytes(StandardCharsets.UTF_8);
                    items[i] = new AppHost.Documents.Item(item.optString("name"), item.optString("mime"), bytes, bytes.length);
                }
                Intent opened = host.answerActivity(items.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    items.length > 0 ? AppHost.picked(items) : null);
                System.out.println("answered " + opened.getAction());
            } else if (line.has("result")) {
                Intent opened = host.answerActivity("ok".equals(line.getString("result"))
                    ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                System.out.println("answered " + opened.getAction());
            } else if (line.has("speak")) {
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
