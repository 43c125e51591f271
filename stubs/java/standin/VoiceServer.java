/*
 * Stand-in, not part of the app: a small voice WebSocket service on loopback, with TLS, in place of
 * the app's voice server, which can't be had here. It speaks the protocol as the app's runtime
 * reads and writes it and computes its answers from what it receives: `ready` for the user that
 * the URL names (a refused credential is closed with 1008), `brain_switched` for `set_brain`,
 * `input_ack` and a reply turn built from each heard utterance (the heard PCM played back, and
 * the same audio as a WAV `voice` file served on the same origin behind the bearer check),
 * `session_reset` for `new_session`, and resume headers and replays as the resume query asks.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.VoiceServer
 *      [-Dexec.args="PORT TOKEN"]   (defaults 8443 and dev-token)
 * Type "drop" to drop every open socket, as a lost network would.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public final class VoiceServer extends Dispatcher {
    /** The sample rate of the reply audio, the rate at which the app sends what it heard. */
    static final int RATE = 16000;
    private static final int PCM_FRAME_BYTES = 6400;
    private static final int KEPT_FRAMES = 256;

    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final List<WebSocket> open = Collections.synchronizedList(new ArrayList<>());
    /** Every text frame received, in order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    /** The URL of every socket opened, and "path bearer" of every media request, in order. */
    public final List<String> sockets = Collections.synchronizedList(new ArrayList<>());
    public final List<String> mediaRequests = Collections.synchronizedList(new ArrayList<>());
    private int turns = 0;

    public VoiceServer(String token) {
        this.token = token;
        server.setDispatcher(this);
    }

    /** Starts on loopback with a new certificate for localhost, put in trustStore. */
    public void start(int port, File trustStore) throws IOException {
        Tls.serve(server, trustStore, "localhost");
        server.start(java.net.InetAddress.getLoopbackAddress(), port);
    }

    public int port() { return server.getPort(); }

    /** The socket URL for a user, with the credential that this server accepts. */
    public String url(String uid) {
        return "wss://localhost:" + port() + "/voice?uid=" + uid + "&t=" + token;
    }

    /** Drops every open socket, as a server going away does. */
    public void drop() {
        List<WebSocket> sockets;
        synchronized (open) { sockets = new ArrayList<>(open); open.clear(); }
        for (WebSocket socket : sockets) socket.close(1001, "going away");
    }

    public void stop() throws IOException { server.shutdown(); }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (path.equals("/voice")) {
            sockets.add(url.toString());
            return new MockResponse().withWebSocketUpgrade(new Connection(url));
        }
        if (path.startsWith("/media/")) {
            mediaRequests.add(path + " " + request.getHeader("Authorization"));
            log("media request " + path);
            if (!("Bearer " + token).equals(request.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
            byte[] body = media.get(path.substring("/media/".length()));
            if (body == null) return new MockResponse().setResponseCode(404);
            return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(body));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** What a resumable stream has sent, by the app's resume id. */
    private static final class Session {
        String epoch = "";
        int sequence = 0;
        final List<JsonObject> frames = new ArrayList<>();
    }

    private final class Connection extends WebSocketListener {
        private final HttpUrl url;
        private final String uid;
        private Session session;
        private String brain = "assistant";
        private String lang = "";
        private String utteranceId;
        private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

        Connection(HttpUrl url) {
            this.url = url;
            this.uid = url.queryParameter("uid");
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (uid == null || uid.isEmpty() || !token.equals(url.queryParameter("t"))) {
                log("refused credential for uid " + uid);
                socket.close(1008, "credential refused");
                return;
            }
            open.add(socket);
            send(socket, frame("type", "ready", "uid", uid));
            String rsid = url.queryParameter("rsid");
            session = sessions.computeIfAbsent(rsid == null ? UUID.randomUUID().toString() : rsid, id -> new Session());
            synchronized (session) {
                String epoch = url.queryParameter("rsep");
                if (epoch != null && epoch.equals(session.epoch)) {
                    int from = parse(url.queryParameter("rs"));
                    boolean spokeSince = "1".equals(url.queryParameter("rsq"));
                    send(socket, frame("type", "resume", "ep", session.epoch, "rs", session.sequence));
                    for (JsonObject kept : session.frames) {
                        if (kept.get("rs").getAsInt() <= from) continue;
                        JsonObject again = kept.deepCopy();
                        again.addProperty("replay", 1);
                        // After the user spoke, old reply audio is sent as quiet, not to be played.
                        if (spokeSince && kept.get("type").getAsString().startsWith("voice")) again.addProperty("quiet", 1);
                        send(socket, again);
                    }
                    log("resumed " + session.epoch + " after rs " + from);
                } else {
                    session.epoch = "e" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    session.sequence = 0;
                    session.frames.clear();
                    send(socket, frame("type", "resume", "ep", session.epoch, "rs", 0));
                }
            }
            log("ready for " + uid);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                log("not a JSON object: " + text);
                return;
            }
            received.add(message);
            String type = message.has("type") ? message.get("type").getAsString() : "";
            log("< " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
            switch (type) {
                case "set_lang":
                    lang = message.get("lang").getAsString();
                    break;
                case "set_brain":
                    brain = message.get("brain").getAsString();
                    send(socket, frame("type", "brain_switched", "brain", brain));
                    break;
                case "new_session":
                    send(socket, frame("type", "session_reset", "clientMessageId",
                        message.get("clientMessageId").getAsString(), "brain", brain));
                    break;
                case "audio_start":
                    utteranceId = message.get("clientMessageId").getAsString();
                    heard.reset();
                    break;
                case "audio_end":
                    if (utteranceId != null && utteranceId.equals(message.get("clientMessageId").getAsString())) {
                        stream(socket, frame("type", "input_ack", "inputId", utteranceId));
                        reply(socket, heard.toByteArray());
                        utteranceId = null;
                    }
                    break;
                default:
                    // barge_in, utterance_group_end, call_end, playback_dead, client_voice_error
                    // and the rest are taken as they are.
                    break;
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            if (utteranceId != null) heard.write(bytes.toByteArray(), 0, bytes.size());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            open.remove(socket);
            socket.close(1000, null);
            log("closed " + code);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            open.remove(socket);
        }

        /** A reply turn that plays back what was heard, as PCM and as a voice file. */
        private void reply(WebSocket socket, byte[] pcm) {
            String turn = "turn-" + (++turns);
            stream(socket, frame("type", "reply_start", "turn", turn, "brain", brain, "lang", lang));
            stream(socket, frame("type", "voice_pcm_begin", "turn", turn, "brain", brain, "rate", RATE));
            for (int at = 0; at < pcm.length; at += PCM_FRAME_BYTES) {
                byte[] part = java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + PCM_FRAME_BYTES));
                stream(socket, frame("type", "voice_pcm", "turn", turn, "brain", brain,
                    "b64", Base64.getEncoder().encodeToString(part)));
            }
            stream(socket, frame("type", "voice_pcm_end", "turn", turn, "brain", brain));
            media.put(turn + ".wav", wav(pcm));
            stream(socket, frame("type", "voice", "turn", turn, "brain", brain, "url", "/media/" + turn + ".wav"));
            stream(socket, frame("type", "reply_end", "turn", turn, "brain", brain));
            log("replied " + turn + " with " + pcm.length + " bytes of audio");
        }

        /** Sends a frame of the resumable stream: numbered, and kept for a replay. */
        private void stream(WebSocket socket, JsonObject frame) {
            synchronized (session) {
                frame.addProperty("rs", ++session.sequence);
                session.frames.add(frame);
                while (session.frames.size() > KEPT_FRAMES) session.frames.remove(0);
            }
            send(socket, frame);
        }
    }

    private static void send(WebSocket socket, JsonObject frame) {
        socket.send(frame.toString());
    }

    private static JsonObject frame(Object... pairs) {
        JsonObject frame = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Number) frame.addProperty((String) pairs[i], (Number) value);
            else frame.addProperty((String) pairs[i], String.valueOf(value));
        }
        return frame;
    }

    private static int parse(String number) {
        try {
            return number == null ? 0 : Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** PCM16LE mono at RATE in a WAV file. */
    static byte[] wav(byte[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        return out.array();
    }

    private static void log(String line) {
        System.out.println("[voice stand-in] " + line);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String token = args.length > 1 ? args[1] : "dev-token";
        VoiceServer voice = new VoiceServer(token);
        File trust = new File(Tls.TRUST_STORE);
        voice.start(port, trust);
        log("listening on wss://localhost:" + voice.port() + "/voice?uid=<uid>&t=" + token);
        log("trust store " + trust.getPath() + " (password " + Tls.TRUST_PASSWORD + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("drop")) {
                voice.drop();
                log("dropped every socket");
            }
        }
        // Standard input closed: keep serving until the process is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            voice.stop();
        }
    }
}
