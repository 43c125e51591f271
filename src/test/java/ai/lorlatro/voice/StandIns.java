package ai.lorlatro.voice;

import java.io.File;

import standin.CrashIntake;
import standin.VoiceServer;

/** The stand-in servers of stubs/, started once for the test JVM on loopback, trusted by it. */
final class StandIns {
    private static VoiceServer voice;
    private static CrashIntake crash;
    static final File CRASH_REPORTS = new File("target/stand-ins/test-crash-reports");
    private static final File TRUST = new File("target/stand-ins/test-trust.p12");

    private StandIns() {}

    /** Both start before the first TLS connection, so the JVM's trust takes both certificates. */
    private static synchronized void start() throws Exception {
        if (voice != null) return;
        TRUST.delete();
        voice = new VoiceServer("test-token");
        voice.start(0, TRUST);
        restartCrash();
        System.setProperty("javax.net.ssl.trustStore", TRUST.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    static VoiceServer voice() throws Exception {
        start();
        return voice;
    }

    static CrashIntake crash() throws Exception {
        start();
        return crash;
    }

    /** The intake on port 443, the endpoint's (again, after a test took it down). */
    static void restartCrash() throws Exception {
        crash = new CrashIntake(CRASH_REPORTS);
        crash.start(443, TRUST);
    }
}
