/*
 * Tests crash reporting end to end. Crashes are provoked through AppHost and saved as files under
 * crash-pending in the app's files folder. On the next start a flush thread posts them to the
 * crash intake, whose stored reports the tests read from StandIns.CRASH_REPORTS. Tests count
 * reports before acting and expect exactly one more afterwards, so awaitFlush must follow each
 * start before counting. Other tests cover a lost WebView renderer, the recovery limit in
 * NativeCrashPolicy, debug-only crash triggers sent as intent extras, and exit records such as an
 * ANR.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Crash reports posted to the stand-in intake, and render-gone recovery. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private AppHost host;

    /**
     * Returns the names of reports still waiting to be posted. File.list gives null when the
     * folder does not exist, which counts as none.
     */
    private String[] pending() {
        String[] names = new File(host.activity.getFilesDir(), "crash-pending").list();
        return names == null ? new String[0] : names;
    }

    /**
     * Reads every stored report, sorted by file name so the order is stable. Tests then find the
     * new report at the index equal to the earlier count.
     */
    private static List<String> reports() throws Exception {
        List<String> out = new ArrayList<>();
        File[] files = StandIns.CRASH_REPORTS.listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File file : files) out.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return out;
    }

    /** Runs the app until the crash reporter's upload thread has finished. */
    private void awaitFlush() {
        // Steps at least once, then keeps stepping while any live thread has the flush thread's
        // name. A flush still running would leave files pending and the count too low.
        do host.step(); while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("yaah-crash-flush")));
    }

    @Test
    public void anUncaughtExceptionIsPostedOnTheNextStart() throws Exception {
        host = AppHost.startWithStandIns();
        // Flushing before counting keeps reports from an earlier start out of the difference.
        awaitFlush();
        int before = reports().size();
        // The message contains token=abc. The posted reason below shows token=[x], so the token
        // value is masked before upload.
        AppHost.crash("boom token=abc");
        assertEquals("boom token=abc", AppHost.DEATHS.get(AppHost.DEATHS.size() - 1).getMessage());
        // The crash is saved at once as a single pending file ending in -java.json, before any
        // restart.
        assertEquals(1, pending().length);
        assertTrue(pending()[0].endsWith("-java.json"));
        // restart returns a new host, and the report is only posted during this next start.
        host = host.restart();
        awaitFlush();
        assertEquals(0, pending().length);
        List<String> kept = reports();
        assertEquals(before + 1, kept.size());
        JSONObject report = new JSONObject(kept.get(before));
        assertEquals("android-native", report.getString("platform"));
        // The reason is made of the kind, the exception class and its message, then an @ marker.
        assertTrue(report.getString("reason"), report.getString("reason")
            .startsWith("native-crash | java.lang.IllegalStateException: boom token=[x] @ "));
    }

    @Test
    public void aReportIsKeptWhileTheIntakeIsDown() throws Exception {
        // With the intake stopped, the post fails and the report stays pending. restartCrash in
        // finally brings the intake back even if an assertion fails.
        StandIns.crash().stop();
        try {
            host = AppHost.startWithStandIns();
            AppHost.crash("boom token=abc");
            host = host.restart();
            awaitFlush();
            assertEquals(1, pending().length);
        } finally {
            StandIns.restartCrash();
        }
        int before = reports().size();
        // The next start, with the intake up again, posts the kept report and empties the folder.
        host = host.restart();
        awaitFlush();
        assertEquals(0, pending().length);
        assertEquals(before + 1, reports().size());
    }

    @Test
    public void aLostRendererIsReportedAndTheActivityRecreated() throws Exception {
        host = AppHost.startWithStandIns();
        awaitFlush();
        int before = reports().size();
        MainActivity first = host.activity;
        WebView webView = first.getBridge().getWebView();
        // renderGone reports that the loss was handled. The WebView is detached and destroyed, and
        // after a step a new activity replaces the first.
        assertTrue(host.renderGone());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        awaitFlush();
        host.step();
        assertNotSame(first, host.controller.get());
        List<String> kept = reports();
        assertEquals(before + 1, kept.size());
        assertTrue(new JSONObject(kept.get(before)).getString("reason")
            .startsWith("webview-render-gone | renderer crashed priority=2"));
    }

    @Test
    public void pastTheRecoveryLimitTheActivityFinishes() throws Exception {
        host = AppHost.startWithStandIns();
        // Each of the first MAX_RECOVER losses recreates the activity without finishing it. The
        // loss after that finishes the last activity.
        for (int i = 0; i < NativeCrashPolicy.MAX_RECOVER; i++) {
            host.renderGone();
            host.step();
            assertFalse(host.controller.get().isFinishing());
        }
        MainActivity last = host.controller.get();
        host.renderGone();
        host.step();
        assertTrue(last.isFinishing());
    }

    @Test
    public void crashTestsRunOnlyInADebuggableBuild() throws Exception {
        host = AppHost.startWithStandIns();
        WebView webView = host.activity.getBridge().getWebView();
        // Without FLAG_DEBUGGABLE the render trigger is ignored, and the WebView never loads the
        // crash URL.
        host.controller.newIntent(new Intent().putExtra("yaah_crash_test", "render"));
        host.await(null, 2000);
        assertFalse("chrome://crash".equals(shadowOf(webView).getLastLoadedUrl()));

        // The flag is set on the live ApplicationInfo, so the intents that follow are handled as
        // in a debuggable build.
        host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.controller.newIntent(new Intent().putExtra("yaah_crash_test", "render"));
        host.await(null, 2000);
        assertEquals("chrome://crash", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // The java trigger throws on the main thread. The exception surfaces from await as an
        // IllegalStateException with this message.
        host.controller.newIntent(new Intent().putExtra("yaah_crash_test", "java"));
        try {
            host.await(null, 2000);
            throw new AssertionError("The java crash test threw nothing");
        } catch (IllegalStateException expected) {
            assertEquals("yaah_crash_test java", expected.getMessage());
        }
    }

    @Test
    public void exitRecordsArePostedOnceOnTheNextStart() throws Exception {
        host = AppHost.startWithStandIns();
        awaitFlush();
        int before = reports().size();
        host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The anr trigger blocks the main thread, which AppHost reports as NotResponding. After
        // the restart, its exit record is posted with a stack pointing into the trigger lambda.
        host.controller.newIntent(new Intent().putExtra("yaah_crash_test", "anr"));
        assertThrows(AppHost.NotResponding.class, () -> host.await(null, 3000));
        host = host.restart();
        awaitFlush();
        List<String> kept = reports();
        assertEquals(before + 1, kept.size());
        String anr = new JSONObject(kept.get(before)).getString("reason");
        assertTrue(anr, anr.startsWith("native-exit | ANR: ")
            && anr.contains("ai.lorlatro.voice.NativeRenderGoneGuard.lambda$debugTrigger"));

        // The crash's exit record goes with its java report; the ANR record, seen, is not posted again.
        AppHost.crash("boom");
        host = host.restart();
        awaitFlush();
        kept = reports();
        assertEquals(before + 2, kept.size());
        // The single new report is the native-crash one, at the index right after the ANR report.
        assertTrue(new JSONObject(kept.get(before + 1)).getString("reason").startsWith("native-crash | "));
    }
}
