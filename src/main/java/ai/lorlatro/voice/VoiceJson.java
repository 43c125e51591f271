/*
 * Converts between JSON text and plain Java values. parse runs a recursive-descent Reader over the
 * text, requires that only whitespace follows the value, and turns the Reader's runtime exceptions
 * into null. stringify walks maps, collections and scalars recursively into compact text, and
 * byteCount measures that text in UTF-8. Calls share no state; each parse gets its own Reader and
 * position.
 */
package ai.lorlatro.voice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain values: objects as LinkedHashMap, arrays as List, strings, booleans,
 * null, and numbers (whole ones as Integer or Long, others as Double).
 */
final class VoiceJson {
    private VoiceJson() {}

    /** The value of the JSON text, or null for malformed or null text; never throws. */
    static Object parse(String text) {
        if (text == null) return null;
        try {
            Reader reader = new Reader(text);
            Object value = reader.value();
            reader.space();
            // A value followed by more text is rejected, so "1 2" or "{} x" give null rather than
            // the first value.
            return reader.at == text.length() ? value : null;
        } catch (RuntimeException malformed) {
            // Reader faults are IllegalArgumentException; index and number-format errors are
            // runtime exceptions too, so they also end here as null.
            return null;
        }
    }

    /** As parse, but only a JSON object; anything else gives null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        // A malformed text, an array, a scalar and JSON null all give null, so a caller cannot
        // tell them apart.
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : null;
    }

    /** Compact JSON; throws IllegalArgumentException for what JSON cannot hold. */
    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /** The UTF-8 length of stringify, or Integer.MAX_VALUE when the value cannot be written. */
    static int byteCount(Object value) {
        try {
            // Counts bytes, not chars: the string "é" stringifies to three chars but four bytes.
            return stringify(value).getBytes(StandardCharsets.UTF_8).length;
        } catch (IllegalArgumentException unwritable) {
            // Integer.MAX_VALUE lets a caller's size limit reject an unwritable value with the
            // same comparison it uses for a large one.
            return Integer.MAX_VALUE;
        }
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new IllegalArgumentException("JSON has no " + number);
            }
            // Whole doubles below 1e15 in magnitude print without a fraction, so 3.0 gives "3" and
            // parses back as an Integer, while 2.5 gives "2.5" and 1e15 gives "1.0E15".
            if (number == Math.rint(number) && Math.abs(number) < 1e15) out.append((long) number);
            else out.append(number);
        } else if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            out.append(value);
        } else if (value instanceof Map<?, ?>) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // The exception propagates out of stringify, so the partly written builder is
                // never returned.
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("JSON object keys are strings");
                }
                // A comma goes before every entry except the first, so an empty map gives "{}".
                if (!first) out.append(',');
                first = false;
                quote((String) entry.getKey(), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Collection<?>) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(item, out);
            }
            out.append(']');
        } else {
            // Any other type, such as a Java array or a Character, is refused rather than written
            // through toString.
            throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** A strict reader over one JSON text; any fault throws IllegalArgumentException. */
    private static final class Reader {
        final String text;
        /**
         * Index of the next unread char, advanced by every method of this Reader.
         */
        int at = 0;

        Reader(String text) { this.text = text; }

        /**
         * Skips only the four whitespace chars that JSON allows.
         */
        void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        char next() {
            if (at >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            return text.charAt(at++);
        }

        void expect(char c) {
            space();
            // at - 1 is the position of the char just consumed, which is the one that did not
            // match.
            if (next() != c) throw new IllegalArgumentException("Expected " + c + " at " + (at - 1));
        }

        Object value() {
            space();
            // The first char is consumed here, so each branch reads only what follows it.
            char c = next();
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("rue", Boolean.TRUE);
                case 'f': return literal("alse", Boolean.FALSE);
                case 'n': return literal("ull", null);
                default:
                    // Passing at - 1 puts the consumed sign or digit back at the start of the
                    // number's token.
                    if (c == '-' || (c >= '0' && c <= '9')) return number(at - 1);
                    throw new IllegalArgumentException("Unexpected " + c + " at " + (at - 1));
            }
        }

        Object literal(String rest, Object value) {
            // Only the remaining letters are checked, so "trueish" passes here and then fails at
            // the next structural check or at parse's end-of-text test.
            if (!text.startsWith(rest, at)) throw new IllegalArgumentException("Bad literal at " + at);
            at += rest.length();
            return value;
        }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            space();
            // The empty-object case is taken only here; after a comma, a '}' fails expect('"'), so
            // a trailing comma is rejected.
            if (at < text.length() && text.charAt(at) == '}') { at++; return map; }
            while (true) {
                expect('"');
                String key = string();
                expect(':');
                // A repeated key replaces the earlier value and keeps the earlier key's place in
                // the LinkedHashMap.
                map.put(key, value());
                space();
                char c = next();
                if (c == '}') return map;
                if (c != ',') throw new IllegalArgumentException("Expected , or } at " + (at - 1));
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            space();
            // As with objects, "[1,]" is rejected, because value() does not accept ']'.
            if (at < text.length() && text.charAt(at) == ']') { at++; return list; }
            while (true) {
                list.add(value());
                space();
                char c = next();
                if (c == ']') return list;
                if (c != ',') throw new IllegalArgumentException("Expected , or ] at " + (at - 1));
            }
        }

        /**
         * Called with the opening quote already consumed; returns once the closing quote is read.
         */
        String string() {
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return out.toString();
                // Raw control chars inside a string are refused.
                if (c < 0x20) throw new IllegalArgumentException("Control character in string");
                if (c != '\\') { out.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (at + 4 > text.length()) throw new IllegalArgumentException("Short \\u escape");
                        // Each escape gives exactly one char, so a character outside the BMP
                        // arrives as two escapes that append its surrogate pair in order; non-hex
                        // digits throw NumberFormatException.
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: throw new IllegalArgumentException("Bad escape \\" + e);
                }
            }
        }

        Object number(int start) {
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String token = text.substring(start, at);
            if (!token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("Bad number " + token);
            }
            // With no fraction or exponent, 42 becomes an Integer and 3000000000 a Long, while 1e2
            // goes to the double path as 100.0.
            if (token.indexOf('.') < 0 && token.indexOf('e') < 0 && token.indexOf('E') < 0) {
                try {
                    long whole = Long.parseLong(token);
                    if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) return (int) whole;
                    return whole;
                } catch (NumberFormatException tooLong) {
                    // Past the long range it is read as a double.
                }
            }
            // Also reached by whole numbers past the long range, such as a twenty-digit integer.
            return Double.parseDouble(token);
        }
    }
}
