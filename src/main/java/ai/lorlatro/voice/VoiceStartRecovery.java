/*
 * Turns failures of the native voice start into retry decisions, reject codes, stage labels and
 * messages, using static functions with no shared state. An engine start that fails is retried
 * after a fixed delay until the attempt limit is reached. After that, it gets an
 * audio-start-failed code and a stage label. Domain and numeric code come from parts, which
 * unwraps a StartFailure recursively and falls back to the simple class name with "0".
 */
package ai.lorlatro.voice;

/** Pure decisions for native voice start recovery and early-start rejection mapping. */
final class VoiceStartRecovery {
    static final int MAX_ENGINE_ATTEMPTS = 2;
    static final double ENGINE_RETRY_DELAY = 0.30d;
    static final double ACTIVE_WAIT_CAP = 1.50d;

    private VoiceStartRecovery() {}

    static final class AfterEngineFailure {
        /**
         * Null means no retry; code and stage are set only when the attempts are used up.
         */
        final Double retryAfter;
        final String code;
        final String stage;

        private AfterEngineFailure(Double retryAfter, String code, String stage) {
            this.retryAfter = retryAfter;
            this.code = code;
            this.stage = stage;
        }

        boolean retry() { return retryAfter != null; }
    }

    static Double afterPermissionGranted(boolean stillOwnsSlot) {
        return stillOwnsSlot ? null : ACTIVE_WAIT_CAP;
    }

    static AfterEngineFailure afterEngineStartFailure(int attempt, Exception error) {
        // attempt is zero-based: with a limit of 2, attempt 0 retries (0+1<2) and attempt 1
        // reports failure (2<2 is false).
        if (attempt + 1 < MAX_ENGINE_ATTEMPTS) {
            return new AfterEngineFailure(ENGINE_RETRY_DELAY, null, null);
        }
        String[] p = parts(error);
        return new AfterEngineFailure(
            null,
            "audio-start-failed:" + p[0] + ":" + p[1],
            stage(error)
        );
    }

    static String stage(Exception error) {
        String[] p = parts(error);
        // The step suffix appears only for an AudioStepError, which includes one wrapped in
        // nothing else; a StartFailure around it gives no step.
        String step = error instanceof AudioStepError ? "_" + ((AudioStepError) error).step : "";
        StringBuilder safeDomain = new StringBuilder();
        for (char ch : p[0].toCharArray()) {
            // Only ASCII letters and digits are kept; every other character becomes '_'.
            safeDomain.append(ch < 128 && Character.isLetterOrDigit(ch) ? ch : '_');
        }
        // For example, step "open", domain "a.b" and code 5 give "engine-start_open_a_b_5".
        String value = "engine-start" + step + "_" + safeDomain + "_" + p[1];
        // Labels are capped at 80 characters by cutting off the end.
        return value.length() > 80 ? value.substring(0, 80) : value;
    }

    static String rejectCode(Exception error) {
        // A StartFailure carries its own code, which wins over anything derived from its
        // underlying error.
        if (error instanceof StartFailure) return ((StartFailure) error).code;
        String[] p = parts(error);
        if (error instanceof AudioStepError) {
            return "audio-start-failed:" + p[0] + ":" + p[1];
        }
        // A CallError maps to its kind's domain alone, with no prefix or number.
        if (error instanceof VoiceCallPolicy.CallError) return p[0];
        return "native-error:" + p[0] + ":" + p[1];
    }

    /** Builds the failure reported when microphone permission is denied. */
    static StartFailure micDeniedFailure(MicDenial denial) {
        return new StartFailure(
            "microphone-permission-denied:" + denial.raw,
            new VoiceCallPolicy.CallError(VoiceCallPolicy.ErrorKind.MICROPHONE_PERMISSION_DENIED)
        );
    }

    static String message(Exception error) {
        // Follows the wrapped chain, so the message is that of the innermost non-StartFailure
        // error.
        if (error instanceof StartFailure) return message(((StartFailure) error).underlying);
        String m = error.getMessage();
        return m == null || m.isEmpty() ? error.getClass().getSimpleName() : m;
    }

    private static String[] parts(Exception e) {
        if (e instanceof AudioStepError) {
            AudioStepError error = (AudioStepError) e;
            return new String[] { error.domain, String.valueOf(error.code) };
        }
        if (e instanceof VoiceCallPolicy.CallError) {
            return new String[] { ((VoiceCallPolicy.CallError) e).kind.domain, "0" };
        }
        if (e instanceof StartFailure) return parts(((StartFailure) e).underlying);
        return new String[] { e.getClass().getSimpleName(), "0" };
    }

    /** How microphone permission was denied; {@code raw} is the token used in the reject code. */
    enum MicDenial {
        PROMPT("prompt"),
        EARLIER("earlier"),
        RESTRICTED("restricted");

        final String raw;

        MicDenial(String raw) { this.raw = raw; }
    }

    static final class StartFailure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final Exception underlying;

        StartFailure(String code, Exception underlying) {
            // The message is copied from underlying, which must therefore be non-null or
            // construction throws.
            super(underlying.getMessage());
            this.code = code;
            this.underlying = underlying;
        }
    }

    static final class AudioStepError extends Exception {
        private static final long serialVersionUID = 1L;
        final String step;
        final String domain;
        final int code;

        AudioStepError(String step, String domain, int code, String message) {
            // With no message, the step name serves as the exception message.
            super(message == null ? step : message);
            this.step = step;
            this.domain = domain;
            this.code = code;
        }
    }
}
