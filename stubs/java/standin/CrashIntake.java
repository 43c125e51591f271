/*
 * Stand-in, not part of the app: the controller's crash intake (POST /api/crash), on loopback with
 * TLS, in place of the real one, which can't be had here. It keeps each well-formed report (a JSON
 * object with the string fields version, platform, deviceId and reason) as a file in its reports
 * folder and answers 201; anything else gets 400, and other paths 404.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=standin.CrashIntake [-Dexec.args="PORT"]
 * (port 443, the endpoint's). The app reaches it through its own endpoint's host name, resolved to
 * loopback by -Djdk.net.hosts.file=stubs/hosts, and trusts it through javax.net.ssl.trustStore.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CrashIntake extends Dispatcher {
    /** The host name of the app's crash endpoint. */
    public static final String HOST = "controller.crashsink.example";

    private final MockWebServer server = new MockWebServer();
    private final File reports;
    private int kept = 0;

    public CrashIntake(File reports) {
        this.reports = reports;
        server.setDispatcher(this);
    }

    public void start(int port, File trustStore) throws IOException {
        if (!reports.isDirectory() && !reports.mkdirs()) throw new IOException("Cannot make " + reports);
        Tls.serve(server, trustStore, HOST);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public void stop() throws IOException { server.shutdown(); }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !"/api/crash".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        String body = request.getBody().readUtf8();
        JsonObject report;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            report = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            report = null;
        }
        if (report == null || !hasStrings(report, "version", "platform", "deviceId", "reason")) {
            log("malformed report refused");
            return new MockResponse().setResponseCode(400);
        }
        File file = new File(reports, System.currentTimeMillis() + "-" + (++kept) + ".json");
        try {
            Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        log("kept " + file.getName() + ": " + report.get("reason").getAsString());
        return new MockResponse().setResponseCode(201);
    }

    private static boolean hasStrings(JsonObject report, String... names) {
        for (String name : names) {
            JsonElement value = report.get(name);
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return false;
        }
        return true;
    }

    private static void log(String line) {
        System.out.println("[crash stand-in] " + line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File reports = new File("target/stand-ins/crash-reports");
        CrashIntake intake = new CrashIntake(reports);
        intake.start(port, new File(Tls.TRUST_STORE));
        log("listening on https://" + HOST + ":" + port + "/api/crash (loopback), keeping reports in " + reports.getPath());
        log("trust store " + Tls.TRUST_STORE + " (password " + Tls.TRUST_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
