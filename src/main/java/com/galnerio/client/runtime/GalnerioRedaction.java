package com.galnerio.client.runtime;

import java.io.IOException;

public final class GalnerioRedaction {
    public static final q2.f_2 bearerPattern;
    public static final q2.f_2 emailPattern;
    public static final q2.f_2 fileUrlPattern;
    public static final q2.f_2 jwtPattern;
    public static final q2.f_2 longIdPattern;
    public static final q2.f_2 privateKeyPattern;
    public static final q2.f_2 sensitiveFieldPattern;
    public static final q2.f_2 unixPathPattern;
    public static final q2.f_2 urlPattern;
    public static final q2.f_2 uuidPattern;
    public static final q2.f_2 windowsPathPattern;

    /**
     * A maxLength of 3 or less cuts without an ellipsis. Otherwise the result never exceeds
     * maxLength: 15 characters with maxLength 10 give 7 characters plus "...".
     */
    public static String truncate(int maxLength, String text) {
        if (maxLength <= 3) {
            return q2.h_2.Y(maxLength, text);
        }
        if (text.length() > maxLength) {
            return q2.h_2.Y(maxLength - 3, text).concat("...");
        }
        return text;
    }

    public static String redact(int maxOutputLength, String raw) throws IOException {
        // Input is capped at four times the output length, kept within 1024 to 8192 characters:
        // 100 gives 1024, 500 gives 2000, 5000 gives 8192.
        String boundedInput = q2.h_2.Y(Math.min(8192, Math.max(1024, maxOutputLength * 4)), raw);
        // NUL characters are dropped before the patterns run.
        StringBuilder sb = new StringBuilder();
        int length = boundedInput.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = boundedInput.charAt(i);
            if (cCharAt != '\0') {
                sb.append(cCharAt);
            }
        }
        String string = sb.toString();
        // Order matters: key blocks, bearer tokens and JWTs are replaced before the broader field
        // and URL patterns, and the long-id catch-all runs last.
        String strB = privateKeyPattern.b(string, "[REDACTED_PRIVATE_KEY]");
        String strB2 = bearerPattern.b(strB, "Bearer [REDACTED]");
        String strB3 = jwtPattern.b(strB2, "[REDACTED_JWT]");
        String strF = sensitiveFieldPattern.c(strB3, new C0.i(20));
        String text = urlPattern.c(strF, new C0.i(21));
        String text2 = fileUrlPattern.b(text, "[LOCAL_PATH]");
        String strB4 = windowsPathPattern.b(text2, "[LOCAL_PATH]");
        String strB5 = unixPathPattern.b(strB4, "[LOCAL_PATH]");
        String strB6 = emailPattern.b(strB5, "[REDACTED_EMAIL]");
        String strB7 = uuidPattern.b(strB6, "[ID]");
        // Truncation comes after redaction, so placeholders count toward the output limit.
        return truncate(maxOutputLength, longIdPattern.b(strB7, "[LONG_ID]"));
    }

    static {
        // Stops at the END marker or at end of input, so an unterminated key block is removed
        // through to the end.
        privateKeyPattern = new q2.f_2(0, "-----BEGIN [^-]{0,40}PRIVATE KEY-----[\\s\\S]*?(?:-----END [^-]{0,40}PRIVATE KEY-----|$)");
        bearerPattern = new q2.f_2(0, "\\bBearer\\s+[A-Za-z0-9._~+/=-]+");
        jwtPattern = new q2.f_2("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b");
        urlPattern = new q2.f_2(0, "\\bhttps?://[^\\s\"'<>]+");
        fileUrlPattern = new q2.f_2(0, "\\bfile://[^\\s\"'<>]+");
        windowsPathPattern = new q2.f_2("(?:[A-Za-z]:\\\\|\\\\\\\\)[^\\s)\"'<>]+");
        // Only paths under these top-level directories are treated as local paths.
        unixPathPattern = new q2.f_2("/(?:Users|home|data|storage|sdcard|var|tmp|private|mnt)/[^\\s)\"'<>]+");
        sensitiveFieldPattern = new q2.f_2(0, "\\b(authorization|proxy-authorization|password|passphrase|passcode|secrets?|credentials?|cookie|set-cookie|api[_-]?key|private[_-]?key|seed|mnemonic|signature|signed[_-]?url|access[_-]?token|refresh[_-]?token|restore[_-]?token|crypto[_-]?session|session[_-]?id|device[_-]?id|user[_-]?id|email|phone|uri|url|path)\\b[\"']?\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^\\s,;}\\]]+)");
        emailPattern = new q2.f_2(0, "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b");
        // Matches lowercase UUIDs of versions 1 to 5 with variant digit 8, 9, a or b.
        uuidPattern = new q2.f_2(0, "\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b");
        // Any run of 28 or more letters, digits, '_' or '-' is replaced.
        longIdPattern = new q2.f_2("\\b[A-Za-z0-9_-]{28,}\\b");
    }
}
