package ai.lorlatro.voice;

import java.util.Locale;
import java.util.function.Function;

/**
 * Attachment naming and size rules, free of Android types.
 */
public final class AttachmentPolicy {

    /** The largest accepted attachment, in bytes. */
    public static final int MAX_BYTES = 24 * 1024 * 1024;

    private AttachmentPolicy() {
    }

    /**
     * A lowercased, length-bounded file extension. Null for anything that is not a clean
     * alphanumeric extension.
     */
    public static String saneExtension(String ext) {
        // A null extension yields null rather than throwing.
        if (ext == null) return null;
        String e = ext.toLowerCase(Locale.ROOT);
        // The empty string from pathExtension is rejected here, so "no extension" always ends as
        // null. Example: "JPG" gives "jpg", while a 13-character extension gives null.
        if (e.isEmpty() || e.length() > 12) return null;
        for (int i = 0; i < e.length(); i++) {
            // Letters and digits of any script pass, not only ASCII ones. A dot, space or dash
            // anywhere rejects the whole extension.
            if (!Character.isLetterOrDigit(e.charAt(i))) return null;
        }
        return e;
    }

    /**
     * The extension of the final path segment only: a dot earlier in a directory never
     * yields an extension. Empty when there is none.
     */
    static String pathExtension(String path) {
        // A null path is treated as a name with no extension.
        String name = path == null ? "" : path;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 means a leading-dot name such as ".env" has no extension, and a trailing dot
        // gives none either. Example: "a.b/c" gives "", and "x/photo.JPG" gives "JPG".
        return (dot > 0 && dot != name.length() - 1) ? name.substring(dot + 1) : "";
    }

    /**
     * Resolves the extension from the name, then from the path, then from the
     * declared MIME type; null when none of them gives a sane one.
     */
    public static String fileExtension(
        String name,
        String path,
        String mimeType,
        Function<String, String> mimeToExtension
    ) {
        // The order is name, then path, then the MIME type. The first sane result wins
        // even when a later source disagrees.
        String fromName = saneExtension(pathExtension(name));
        if (fromName != null) return fromName;

        String fromPath = saneExtension(pathExtension(path));
        if (fromPath != null) return fromPath;

        String declared = mimeType == null ? "" : mimeType;
        // MIME parameters are cut off, so "Audio/MPEG; charset=x" becomes "audio/mpeg" before
        // lookup.
        int semi = declared.indexOf(';');
        String lower = (semi >= 0 ? declared.substring(0, semi) : declared)
            .trim().toLowerCase(Locale.ROOT);
        // The generic binary type says nothing about the format, so it never yields an extension.
        if (lower.isEmpty() || lower.equals("application/octet-stream")) return null;
        // The mapper's output is checked again, so an odd mapping still comes out null.
        return mimeToExtension == null ? null : saneExtension(mimeToExtension.apply(lower));
    }

    /**
     * The file name persisted in private storage: the lowercased stem plus the given
     * extension.
     */
    public static String storedFileName(String stem, String extension) {
        // Locale.ROOT keeps the lowercasing the same on every device locale. The extension is not
        // checked here; callers pass an already sane one.
        return stem.toLowerCase(Locale.ROOT) + "." + extension;
    }

    /**
     * A sanitized, bounded name for sharing: the original's stem with unsafe characters
     * replaced by underscores, leading dots and spaces dropped, and capped at 60 code
     * points; a blank result becomes the fallback stem. The given extension is appended.
     */
    public static String shareFileName(String original, String ext, String fallbackStem) {
        String name = original == null ? "" : original;
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // The dot must come after the last slash, so a dot in a directory is not taken as an
        // extension. Example: "a.b/c" keeps the whole "a.b/c" as the stem, and its '/' then
        // becomes '_'.
        String stem = (dot > 0 && dot > slash) ? name.substring(0, dot) : name;
        StringBuilder cleaned = new StringBuilder();
        stem.codePoints().forEach(cp -> {
            // Dots stay inside the stem; every other symbol, including '/', becomes one underscore
            // per code point.
            if (Character.isLetterOrDigit(cp) || " -_().".indexOf(cp) >= 0) {
                cleaned.appendCodePoint(cp);
            } else {
                cleaned.append('_');
            }
        });
        String safe = cleaned.toString();
        int start = 0;
        // Stripping leading dots and spaces keeps the shared name from being hidden or starting
        // blank.
        while (start < safe.length()
            && (safe.charAt(start) == '.' || safe.charAt(start) == ' ')) start++;
        safe = safe.substring(start);
        // The cap counts code points, so it never splits a surrogate pair.
        if (safe.codePointCount(0, safe.length()) > 60) {
            safe = safe.substring(0, safe.offsetByCodePoints(0, 60));
        }
        // The trim comes after the cap because the cut can leave a trailing space.
        safe = safe.trim();
        if (safe.isEmpty()) safe = fallbackStem;
        return safe + "." + ext;
    }

    /** True when the reported size is positive and within {@link #MAX_BYTES}. */
    public static boolean acceptsBytes(long size) {
        // A zero or negative size is rejected too, so an unknown size never passes. MAX_BYTES is
        // 25,165,824.
        return size > 0 && size <= MAX_BYTES;
    }
}
