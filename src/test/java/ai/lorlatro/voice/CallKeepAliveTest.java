/*
 * Tests the NativeCallKeepAlive plugin through AppHost: each test starts the app, grants runtime
 * permissions on the Robolectric application, and checks the JSON answers of plugin calls. It
 * compares those answers with the state of CallKeepAliveService, its foreground notification and
 * the latest wake lock. The helpers read the host field, so every test must set it with
 * AppHost.startWithStandIns before calling them. The tests also cover rejection without the
 * microphone, a start cancelled by stop while a permission prompt is open, and how an AudioSession
 * call and task removal affect the service.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The call keep-alive plugin and its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class CallKeepAliveTest {
    private AppHost host;

    /**
     * Sends one plugin call and waits for its answer. The method name labels the failure when no
     * answer comes back, so callers can read fields from the result without checking it.
     */
    private JSONObject call(String method, JSONObject options) {
        JSONObject answer = host.answer(host.call("NativeCallKeepAlive", method, options), 5000);
        assertNotNull(method, answer);
        return answer;
    }

    /**
     * Runs pending service work first, then looks the service up by class name. Null means no
     * CallKeepAliveService instance is registered, which the tests read as the service having
     * stopped.
     */
    private Service service() {
        host.runServices();
        return host.services.containsKey(CallKeepAliveService.class.getName())
            ? host.services.get(CallKeepAliveService.class.getName()).get() : null;
    }

    /**
     * Grants go to the shadow of the Robolectric application, so they hold for the rest of the
     * test. No shown test revokes them.
     */
    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void startRunsTheServiceWithItsNotificationAndWakeLock() throws Exception {
        host = AppHost.startWithStandIns();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // The es-MX lang selects the Spanish notification title checked below. The data field
        // active reports whether start got the service running.
        assertTrue(call("start", new JSONObject().put("lang", "es-MX")).getJSONObject("data").getBoolean("active"));
        Service service = service();
        assertNotNull(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Llamada de YAAH en curso", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The lock is kept in a local so that the same instance can be checked as released after
        // stop.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(call("status", null).getJSONObject("data").getBoolean("active"));

        // wasActive is true only for the stop that actually ended the service. The second stop
        // below answers false, so a repeated stop does no harm.
        assertTrue(call("stop", null).getJSONObject("data").getBoolean("wasActive"));
        assertNull(service());
        assertFalse(lock.isHeld());
        assertFalse(call("status", null).getJSONObject("data").getBoolean("active"));
        assertFalse(call("stop", null).getJSONObject("data").getBoolean("wasActive"));
    }

    @Test
    public void theNotificationFallsBackToThePhoneLanguageThenEnglish() throws Exception {
        host = AppHost.startWithStandIns();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Locale.setDefault is JVM-wide, so the phone locale is saved here and restored in
        // finally. Otherwise it would leak into later tests; the finally block also stops the
        // service.
        java.util.Locale phone = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.KOREAN);
            // An unknown lang such as xx falls back to the default locale, Korean here, for the
            // title.
            call("start", new JSONObject().put("lang", "xx"));
            assertEquals("YAAH 통화 중", shadowOf(service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            java.util.Locale.setDefault(java.util.Locale.GERMAN);
            // With no lang and German as the default locale, the title comes out in English, the
            // last fallback.
            call("start", new JSONObject());
            assertEquals("YAAH call in progress", shadowOf(service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        } finally {
            java.util.Locale.setDefault(phone);
            call("stop", null);
        }
    }

    @Test
    public void startWithoutTheMicrophoneIsRejected() throws Exception {
        host = AppHost.startWithStandIns();
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // Only POST_NOTIFICATIONS is granted, so start fails with the code no_mic_permission and
        // no service is registered.
        JSONObject answer = call("start", null);
        assertFalse(answer.getBoolean("success"));
        assertEquals("no_mic_permission", answer.getJSONObject("error").getString("code"));
        assertNull(service());
    }

    @Test
    public void aStartSupersededByStopWhileThePromptIsOpenIsCancelled() throws Exception {
        host = AppHost.startWithStandIns();
        // With only RECORD_AUDIO granted, start opens a permission prompt and stays pending, which
        // waitsOnUser confirms.
        grant(Manifest.permission.RECORD_AUDIO);
        String start = host.call("NativeCallKeepAlive", "start", null);
        host.await(start, 5000);
        assertTrue(host.waitsOnUser());
        // The stop arrives while start is still pending, so nothing was active yet and wasActive
        // is false.
        assertFalse(call("stop", null).getJSONObject("data").getBoolean("wasActive"));
        // Granting after the stop does not revive the start. Its late answer reports cancelled and
        // not active, and no service is registered.
        host.answerPermissions(true);
        JSONObject late = host.answer(start, 5000).getJSONObject("data");
        assertTrue(late.getBoolean("cancelled"));
        assertFalse(late.getBoolean("active"));
        assertNull(service());
    }

    @Test
    public void aVoiceCallKeepsTheServiceAfterThePageStops() throws Exception {
        host = AppHost.startWithStandIns();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // A voice call is started first, so that the keep-alive service has a running call behind
        // it.
        String url = StandIns.voice().url("u1");
        JSONObject ready = host.answer(host.call("AudioSession", "startCall",
            new JSONObject().put("url", url).put("uid", "u1")), 10000);
        assertTrue(ready.toString(), ready.getBoolean("success"));
        call("start", null);
        // Stop reports that it was active, yet the service stays registered while the AudioSession
        // call runs. Only stopCall below removes it.
        assertTrue(call("stop", null).getJSONObject("data").getBoolean("wasActive"));
        assertNotNull(service());
        host.answer(host.call("AudioSession", "stopCall", null), 5000);
        assertNull(service());
    }

    @Test
    public void removingTheTaskStopsTheCallAndTheService() throws Exception {
        host = AppHost.startWithStandIns();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        JSONObject ready = host.answer(host.call("AudioSession", "startCall",
            new JSONObject().put("url", StandIns.voice().url("u1")).put("uid", "u1")), 10000);
        assertTrue(ready.toString(), ready.getBoolean("success"));
        call("start", null);
        // Removing the task ends both the service and the call, and clears every posted
        // notification.
        host.removeTask();
        assertNull(service());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // After the app reopens, both plugins report not active, so nothing of the old call
        // survives the task removal.
        host.open();
        assertFalse(call("status", null).getJSONObject("data").getBoolean("active"));
        assertFalse(host.answer(host.call("AudioSession", "getStatus", null), 5000).getJSONObject("data").getBoolean("active"));
    }
}
