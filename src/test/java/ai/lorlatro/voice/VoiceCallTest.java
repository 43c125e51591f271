/*
 * Tests voice calls through the AudioSession plugin against the loopback voice server from
 * StandIns.voice(). The app speaks through AppHost.MICROPHONE. The test checks what the server
 * received, as Gson objects in voice.received, and what the page was told, through listeners for
 * state, frame and voiceRideRequest events. heard is a cursor into voice.received: it starts at
 * the list's size, so frames from earlier tests in the same JVM are skipped, and got moves it past
 * each frame it returns. endCall stops the call after every test, so the shared server starts the
 * next test with no call attached.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import standin.VoiceServer;

/** Voice calls through the AudioSession plugin, against the stand-in voice server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private VoiceServer voice;
    private AppHost host;
    private String states;
    private String frames;
    private String rides;
    /**
     * Index of the next received frame that got will look at. It only moves forward, so each frame
     * is matched at most once.
     */
    private int heard;

    /** Starts the app with its listeners, the microphone granted unless told otherwise. */
    private void startApp(boolean microphone) throws Exception {
        voice = StandIns.voice();
        // The server is shared by every test in the JVM, so only frames that arrive from now on
        // count.
        heard = voice.received.size();
        host = AppHost.startWithStandIns();
        // Without the grant, startCall stops at a permission prompt, which the denied-microphone
        // test answers itself.
        if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        states = host.call("AudioSession", "addListener", new JSONObject().put("eventName", "state"));
        frames = host.call("AudioSession", "addListener", new JSONObject().put("eventName", "frame"));
        rides = host.call("AudioSession", "addListener", new JSONObject().put("eventName", "voiceRideRequest"));
    }

    private JSONObject startCall(String url) throws Exception {
        return host.answer(host.call("AudioSession", "startCall", new JSONObject()
            .put("url", url).put("uid", "u1").put("lang", "en").put("brain", "assistant")), 10000);
    }

    /**
     * Fails unless the call answers with success, and returns only its data object, which can be
     * null.
     */
    private JSONObject call(String method, JSONObject options) {
        JSONObject answer = host.answer(host.call("AudioSession", method, options), 10000);
        assertNotNull(method, answer);
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("data");
    }

    private JSONObject control(JSONObject frame) throws Exception {
        return call("sendControl", new JSONObject().put("frame", frame));
    }

    /** The next frame of this type that the server received. */
    private JsonObject got(String type) {
        // Polls for up to ten seconds of wall time, stepping the app between scans so that it can
        // keep sending.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // The scan holds the list's own lock, so frames added while it runs cannot change the
            // list under it.
            synchronized (voice.received) {
                for (; heard < voice.received.size(); heard++) {
                    JsonObject frame = voice.received.get(heard);
                    if (type.equals(frame.get("type").getAsString())) {
                        // The return skips the loop's own increment, so heard is moved past the
                        // matched frame here. Otherwise the next got would return the same frame
                        // again.
                        heard++;
                        return frame;
                    }
                }
            }
            host.step();
        }
        throw new AssertionError("The server received no " + type);
    }

    private void awaitMediaRequests(int count) {
        long deadline = System.currentTimeMillis() + 10000;
        while (voice.mediaRequests.size() < count && System.currentTimeMillis() < deadline) host.step();
        assertEquals(count, voice.mediaRequests.size());
    }

    private void awaitState(String state) {
        assertNotNull("state " + state, host.nextEvent(states, "state", state, 10000));
    }

    private JSONObject awaitFrame(String type) {
        JSONObject frame = host.nextEvent(frames, "type", type, 10000);
        assertNotNull("frame " + type, frame);
        return frame;
    }

    @After
    public void endCall() {
        // @After runs even when a test fails, so no call is left open for the next test.
        if (host != null) host.answer(host.call("AudioSession", "stopCall", null), 5000);
    }

    @Test
    public void startCallResolvesReadyAfterTheHandshake() throws Exception {
        startApp(true);
        JSONObject ready = startCall(voice.url("u1")).getJSONObject("data");
        assertEquals("ready", ready.getString("state"));
        assertEquals("u1", ready.getString("uid"));
        // set_lang and set_brain carry the lang and brain options given to startCall.
        assertEquals("en", got("set_lang").get("lang").getAsString());
        assertEquals("assistant", got("set_brain").get("brain").getAsString());
    }

    @Test
    public void startCallRejectsAnEmptyUrlAndADeniedMicrophone() throws Exception {
        startApp(false);
        // An empty url is refused before any socket is opened.
        JSONObject empty = host.answer(host.call("AudioSession", "startCall", new JSONObject().put("url", "")), 5000);
        assertEquals("Missing voice WebSocket URL", empty.getJSONObject("error").getString("message"));
        int sockets = voice.sockets.size();
        String id = host.call("AudioSession", "startCall", new JSONObject().put("url", voice.url("u1")).put("uid", "u1"));
        host.await(id, 5000);
        // Denying the prompt rejects the call with a code starting microphone-permission-denied.
        // The unchanged socket count shows that no connection was made.
        host.answerPermissions(false);
        JSONObject denied = host.answer(id, 5000);
        assertFalse(denied.getBoolean("success"));
        assertTrue(denied.getJSONObject("error").getString("code").startsWith("microphone-permission-denied"));
        assertEquals(sockets, voice.sockets.size());
    }

    @Test
    public void speechIsSentAsAnUtteranceAndAcknowledged() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // The server sees audio_start and audio_end sharing one clientMessageId, which the
        // input_ack frame echoes back as inputId.
        AppHost.MICROPHONE.speak(1000);
        JsonObject start = got("audio_start");
        String id = start.get("clientMessageId").getAsString();
        assertEquals("assistant", start.get("brain").getAsString());
        assertEquals(id, got("audio_end").get("clientMessageId").getAsString());
        assertEquals(id, awaitFrame("input_ack").getString("inputId"));
        got("utterance_group_end");
    }

    @Test
    public void theReplyIsPlayedThroughAudioTrack() throws Exception {
        AtomicInteger played = new AtomicInteger();
        StringBuilder writes = new StringBuilder();
        // Each AudioTrack write counts as speech if any byte is non-zero and as silence otherwise,
        // and is logged as s or 0 in order.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            boolean speech = false;
            for (byte b : bytes) if (b != 0) { speech = true; break; }
            if (speech) played.addAndGet(bytes.length);
            synchronized (writes) { writes.append(speech ? 's' : '0'); }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            startApp(true);
            startCall(voice.url("u1"));
            AppHost.MICROPHONE.speak(1000);
            awaitFrame("reply_start");
            awaitState("speaking");
            awaitFrame("reply_end");
            awaitState("listening");
            assertTrue(played.get() > 0);

            // The next reply plays with no silence put in between its chunks.
            synchronized (writes) { writes.setLength(0); }
            AppHost.MICROPHONE.speak(1000);
            awaitFrame("reply_end");
            awaitState("listening");
            // The pattern s0+s matches a run of silent writes between two speech writes, which
            // must not occur inside one reply.
            synchronized (writes) { assertFalse(writes.toString(), writes.toString().matches(".*s0+s.*")); }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void voiceMediaIsFetchedWithTheBearerAndReplayed() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        int requests = voice.mediaRequests.size();
        AppHost.MICROPHONE.speak(1000);
        String url = awaitFrame("voice").getString("url");
        awaitState("listening");
        awaitMediaRequests(requests + 1);
        // The media fetch must carry the token from the call URL as a bearer header. The server
        // logs each request as the URL followed by that header value.
        assertEquals(url + " Bearer test-token", voice.mediaRequests.get(requests));
        // A replay whose last URL is refused still ends its turn, and the call listens after it.
        String tooLong = url + "?" + "x".repeat(VoiceRemoteMedia.MAX_URL_CHARACTERS);
        // URLs are separated by newlines. Adding MAX_URL_CHARACTERS characters after a question
        // mark makes the second URL longer than the limit, so only one URL is accepted.
        JSONObject replay = call("replayMedia", new JSONObject().put("urls", url + "\n" + tooLong));
        assertTrue(replay.getBoolean("ok"));
        assertEquals(1, replay.getInt("accepted"));
        awaitMediaRequests(requests + 2);
        awaitState("speaking");
        awaitState("listening");
    }

    @Test
    public void controlsReachTheServerAndUpdateTheCall() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // The set_brain sent at call start is consumed first, so the next got finds the one sent
        // by sendControl.
        got("set_brain");
        assertTrue(control(new JSONObject().put("type", "set_brain").put("brain", "agent:coder")).getBoolean("accepted"));
        assertEquals("agent:coder", got("set_brain").get("brain").getAsString());
        assertTrue(control(new JSONObject().put("type", "set_lang").put("lang", "de")).getBoolean("accepted"));
        assertEquals("de", got("set_lang").get("lang").getAsString());
        // barge_in carries the current brain, which is agent:coder after the earlier control.
        assertTrue(control(new JSONObject().put("type", "barge_in")).getBoolean("accepted"));
        assertEquals("agent:coder", got("barge_in").get("brain").getAsString());
        assertTrue(control(new JSONObject().put("type", "new_session").put("clientMessageId", "reset-1")).getBoolean("accepted"));
        assertEquals("reset-1", awaitFrame("session_reset").getString("clientMessageId"));

        int sockets = voice.sockets.size();
        // updateCall with a url reconnects on exactly one new socket and sends the new language
        // there.
        call("updateCall", new JSONObject().put("lang", "fr").put("url", voice.url("u1")));
        assertEquals("fr", got("set_lang").get("lang").getAsString());
        awaitState("listening");
        assertEquals(sockets + 1, voice.sockets.size());

        // In ptt mode speech is held while holding is true. Releasing the hold reports sent, and
        // the held speech goes out with the current brain.
        assertTrue(call("setPickup", new JSONObject().put("mode", "ptt").put("holding", true)).getBoolean("holding"));
        AppHost.MICROPHONE.speak(1000);
        host.await(null, 1500);
        assertTrue(call("setPickup", new JSONObject().put("mode", "ptt").put("holding", false)).getBoolean("sent"));
        assertEquals("agent:coder", got("audio_start").get("brain").getAsString());

        // Going live while holding releases the hold, and the held speech is sent.
        call("setPickup", new JSONObject().put("mode", "ptt").put("holding", true));
        AppHost.MICROPHONE.speak(1000);
        host.await(null, 1500);
        assertTrue(call("setPickup", new JSONObject().put("mode", "live").put("holding", false)).getBoolean("sent"));
        got("audio_start");
    }

    @Test
    public void aVoiceRideCarriesItsFilesWithTheSegment() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // With rideCount 1, the next utterance first asks the page for files through a
        // voiceRideRequest event. The voiceRideReply with the same reqId answers it, and the files
        // then ride on audio_start.
        call("updateCall", new JSONObject().put("rideCount", 1));
        AppHost.MICROPHONE.speak(1000);
        JSONObject request = host.nextEvent(rides, "brain", "assistant", 10000);
        assertNotNull(request);
        JSONArray files = new JSONArray().put(new JSONObject().put("path", "uploads/a.png").put("name", "a.png").put("mime", "image/png"));
        assertTrue(call("voiceRideReply", new JSONObject().put("reqId", request.getString("reqId")).put("files", files))
            .getBoolean("accepted"));
        JsonObject start = got("audio_start");
        assertEquals("uploads/a.png", start.getAsJsonArray("files").get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    public void aLostSocketReconnectsAndResumes() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        int sockets = voice.sockets.size();
        // drop cuts the socket from the server side. The URL of the next socket carries rsep and
        // rsid parameters.
        voice.drop();
        awaitState("reconnecting");
        awaitState("listening");
        String resumed = voice.sockets.get(sockets);
        assertTrue(resumed, resumed.contains("rsep=") && resumed.contains("rsid="));
        assertTrue(call("getStatus", null).getBoolean("connected"));
    }

    @Test
    public void anInterruptionAndANetworkChangeResumeTheCall() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // A transient focus loss moves the call to interrupted. Regaining focus returns it to
        // listening, after which speech still reaches the server.
        AppHost.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitState("interrupted");
        AppHost.audioFocus(AudioManager.AUDIOFOCUS_GAIN);
        awaitState("listening");
        AppHost.MICROPHONE.speak(1000);
        got("audio_start");

        int sockets = voice.sockets.size();
        // Losing wifi and gaining cellular triggers one reconnect with reason network-change, on a
        // new socket whose URL carries rsep.
        AppHost.network("wifi", false);
        AppHost.network("cellular", true);
        assertEquals("network-change", host.nextEvent(states, "state", "reconnecting", 10000).getString("reason"));
        awaitState("listening");
        assertEquals(sockets + 1, voice.sockets.size());
        assertTrue(voice.sockets.get(sockets).contains("rsep="));
    }

    @Test
    public void aRefusedCredentialAsksForReauthUntilTheRefreshFails() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // A URL with a token the server refuses puts the call into reauth, and a good URL brings
        // it back to listening.
        call("updateCall", new JSONObject().put("url", voice.url("u1").replace("test-token", "old")));
        awaitState("reauth");
        call("updateCall", new JSONObject().put("url", voice.url("u1")));
        awaitState("listening");
        call("updateCall", new JSONObject().put("url", voice.url("u1").replace("test-token", "old")));
        awaitState("reauth");
        // When the refresh fails during reauth, the call ends as terminal with the reason
        // auth-required.
        call("authRefreshFailed", null);
        JSONObject status = call("getStatus", null);
        assertTrue(status.getBoolean("terminal"));
        assertEquals("auth-required", status.getString("reason"));
    }

    @Test
    public void stopCallEndsTheCall() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        // stopPlayback alone leaves the call running. stopCall then ends it with reason user and
        // sends call_end to the server.
        call("stopPlayback", new JSONObject().put("reason", "speak-stop"));
        call("stopCall", null);
        JSONObject status = call("getStatus", null);
        assertFalse(status.getBoolean("active"));
        assertTrue(status.getBoolean("terminal"));
        assertEquals("user", status.getString("reason"));
        got("call_end");
    }

    @Test
    public void statusDiagnosticsAndEventsAreReadAndAcknowledged() throws Exception {
        startApp(true);
        startCall(voice.url("u1"));
        call("begin", new JSONObject().put("mode", "record"));
        call("end", new JSONObject().put("mode", "record"));
        JSONObject status = call("getStatus", null);
        assertTrue(status.getBoolean("connected"));
        assertEquals("u1", status.getString("uid"));

        control(new JSONObject().put("type", "new_session").put("clientMessageId", "reset-2"));
        awaitFrame("session_reset");
        // Frames are also queued for the page to drain, each tagged with _nativeGeneration and
        // _nativeSeq. Acknowledging the pair of the last frame leaves the queue empty.
        JSONObject drained = call("drainEvents", null);
        JSONArray pending = drained.getJSONArray("frames");
        assertTrue(pending.length() > 0);
        JSONObject last = pending.getJSONObject(pending.length() - 1);
        call("ackEvents", new JSONObject().put("generation", last.getInt("_nativeGeneration")).put("sequence", last.getInt("_nativeSeq")));
        assertEquals(0, call("drainEvents", null).getJSONArray("frames").length());

        // Going home and reopening logs app-background and app-foreground events in the
        // diagnostics.
        host.home();
        host.open();
        String events = call("getDiagnostics", null).getJSONArray("events").toString();
        assertTrue(events.contains("\"socket-authenticated-ready\""));
        assertTrue(events.contains("\"app-background\"") && events.contains("\"app-foreground\""));

        // A terminal end also queues terminal diagnostics. These are acknowledged separately, by
        // the sequence of the last one.
        call("authRefreshFailed", null);
        JSONArray terminal = call("drainEvents", null).getJSONArray("terminalDiagnostics");
        assertTrue(terminal.length() > 0);
        int sequence = terminal.getJSONObject(terminal.length() - 1).getInt("sequence");
        call("ackTerminalDiagnostics", new JSONObject().put("sequence", sequence));
        assertEquals(0, call("drainEvents", null).getJSONArray("terminalDiagnostics").length());
    }
}
