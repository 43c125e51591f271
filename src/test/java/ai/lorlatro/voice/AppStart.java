package ai.lorlatro.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * {"result": "ok"|"cancel"} in another activity the app opened, {"touch": "down"|"up"|"cancel",
 * "on": "viewTag"}; {"install": "action", "mime": "type"} (an app on the device that handles it),
 * {"intent": {"extra": "value"}} (a new intent to MainActivity, as adb's am start delivers it);
 * the device's part: {"home": true} and {"open": true} (the user leaves and opens the app again),
 * {"removeTask": true} (swiped away), {"focus": "AUDIOFOCUS_LOSS_TRANSIENT"} (another app takes or
 * gives back audio focus), {"plug"|"unplug": "TYPE_WIRED_HEADSET"} (an output device),
 * {"network": "wifi"|"cellular", "metered": true|false} (the default network's capabilities); or
 * {"wait": ms}. A string "$name" in a line is the value of that field in the latest event that
 * carried it. -Ddebuggable=true runs the app as a debuggable build. A task that blocks the main
 * thread for 5 s ends the process for ANR.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** A "$name" string in a calls line. */
    private static final Pattern FIELD_REFERENCE = Pattern.compile("\"\\$(\\w+)\"");

    @Test
    public void run() throws Exception {
        // The app starts as a new process whose deaths the host notes, rather than ending the JVM.
        AppHost host = AppHost.start();
        if (Boolean.getBoolean("debuggable")) host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host = host.restart();
        Bridge bridge = host.activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + String.join(", ", ((Map<String, ?>) plugins.get(bridge)).keySet()));
        String file = System.getProperty("calls", "");
        if (file.isEmpty()) return;
        List<String> pending = new ArrayList<>();
        Map<String, Object> latest = new HashMap<>();
        Set<Notification> shown = new HashSet<>();
        for (String text : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (text.trim().isEmpty()) continue;
            Matcher name = FIELD_REFERENCE.matcher(text);
            StringBuffer filled = new StringBuffer();
            while (name.find()) {
                Object value = latest.get(name.group(1));
                name.appendReplacement(filled, Matcher.quoteReplacement(value instanceof String
                    ? JSONObject.quote((String) value) : String.valueOf(value)));
            }
            text = name.appendTail(filled).toString();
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
            } else if (line.has("touch")) {
                String touch = line.getString("touch");
                AppHost.touch(host.activity.getWindow().getDecorView().findViewWithTag(line.getString("on")),
                    "down".equals(touch) ? MotionEvent.ACTION_DOWN : "up".equals(touch) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL);
            } else if (line.has("install")) {
                AppHost.installApp(line.getString("install"), line.optString("mime", null));
            } else if (line.has("home")) {
                host.home();
            } else if (line.has("open")) {
                host.open();
            } else if (line.has("removeTask")) {
                host.removeTask();
            } else if (line.has("focus")) {
                AppHost.audioFocus(AudioManager.class.getField(line.getString("focus")).getInt(null));
            } else if (line.has("plug") || line.has("unplug")) {
                AppHost.plug(AudioDeviceInfo.class.getField(line.optString("plug", line.optString("unplug"))).getInt(null), line.has("plug"));
            } else if (line.has("network")) {
                AppHost.network(line.getString("network"), line.optBoolean("metered"));
            } else if (line.has("intent")) {
                Intent intent = new Intent(host.activity, MainActivity.class);
                JSONObject extras = line.getJSONObject("intent");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
                host.controller.newIntent(intent);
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
                List<JSONObject> came;
                try {
                    came = host.step();
                } catch (RuntimeException uncaught) {
                    // Thrown on the main thread: the app's handlers take it as the system would.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), uncaught);
                    System.out.println("process died: " + uncaught);
                    break;
                } catch (AppHost.NotResponding anr) {
                    System.out.println("process died: " + anr.getMessage());
                    break;
                }
                for (JSONObject message : came) {
                    System.out.println("< " + message);
                    pending.remove(message.optString("callbackId"));
                    JSONObject data = message.optJSONObject("data");
                    if (data == null || !"addListener".equals(message.optString("methodName"))) continue;
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        latest.put(key, data.get(key));
                    }
                }
                for (ServiceController<? extends Service> service : host.services.values()) {
                    Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
                    if (notification != null && shown.add(notification)) {
                        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
                    }
                }
                String change = host.follow();
                if (change != null) {
                    // The page reloads in the recreated activity; the calls it had open are gone.
                    System.out.println("activity " + change);
                    pending.clear();
                }
                if (!line.has("wait") && (pending.isEmpty() || host.waitsOnUser())) break;
            }
        }
    }
}
