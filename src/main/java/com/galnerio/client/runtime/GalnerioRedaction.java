/*
 * Scrubs free text for logs and crash reports, and shapes error codes. redact bounds the input and
 * drops NUL characters. It then runs a fixed chain of regex replacements, from the most specific
 * secrets (private keys, bearer tokens, JWTs, sensitive fields) to broader shapes (URLs, local
 * paths, emails, UUIDs, long ids), and truncates the result. sanitizeCode and truncate are
 * standalone helpers, and every pattern is compiled once in the static block.
 */
package com.galnerio.client.runtime;

import java.io.IOException;
import java.util.Locale;

import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class GalnerioRedaction {
    public static final Regex bearerPattern;
    public static final Regex emailPattern;
    public static final Regex fileUrlPattern;
    public static final Regex jwtPattern;
    public static final Regex longIdPattern;
    public static final Regex privateKeyPattern;
    public static final Regex sensitiveFieldPattern;
    public static final Regex unixPathPattern;
    public static final Regex urlPattern;
    public static final Regex uuidPattern;
    public static final Regex windowsPathPattern;
    public static final Regex codeCharPattern;
    public static final Regex codePattern;

    /**
     * When maxLength is 3 or less, no ellipsis fits and the text is cut hard. Otherwise a
     * 15-character text with maxLength 10 becomes its first 7 characters plus "...", exactly 10. A
     * negative maxLength makes take throw.
     */
    public static String truncate(int maxLength, String text) {
        if (maxLength <= 3) {
            return StringsKt.take(text, maxLength);
        }
        if (text.length() > maxLength) {
            return StringsKt.take(text, maxLength - 3).concat("...");
        }
        return text;
    }

    public static String redact(int maxOutputLength, String raw) throws IOException {
        // The input cap is four times the output length, clamped to the range 1024 to 8192: an
        // output length of 100 gives 1024, 500 gives 2000, and 5000 gives 8192.
        String boundedInput = StringsKt.take(raw, Math.min(8192, Math.max(1024, maxOutputLength * 4)));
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
        // Order matters here. Keys, bearer tokens and JWTs go first, so their bodies are replaced
        // whole rather than partly eaten by the later long-id or path patterns, and URLs are
        // replaced before paths and emails.
        String withoutKeys = privateKeyPattern.replace(string, "[REDACTED_PRIVATE_KEY]");
        String withoutBearer = bearerPattern.replace(withoutKeys, "Bearer [REDACTED]");
        String withoutJwts = jwtPattern.replace(withoutBearer, "[REDACTED_JWT]");
        String withoutFields = sensitiveFieldPattern.replace(withoutJwts, new SensitiveFieldReplacer());
        String withoutUrls = urlPattern.replace(withoutFields, new UrlReplacer());
        String withoutFileUrls = fileUrlPattern.replace(withoutUrls, "[LOCAL_PATH]");
        String withoutWindowsPaths = windowsPathPattern.replace(withoutFileUrls, "[LOCAL_PATH]");
        String withoutUnixPaths = unixPathPattern.replace(withoutWindowsPaths, "[LOCAL_PATH]");
        String withoutEmails = emailPattern.replace(withoutUnixPaths, "[REDACTED_EMAIL]");
        String withoutUuids = uuidPattern.replace(withoutEmails, "[ID]");
        // Truncation runs last, on the scrubbed text, so placeholders count toward maxOutputLength
        // and can themselves be cut.
        return truncate(maxOutputLength, longIdPattern.replace(withoutUuids, "[LONG_ID]"));
    }

    /**
     * An error code for the crash vault: upper case, every character outside A-Z, 0-9 and '_'
     * turned into '_', cut to maxLength without an ellipsis and with trailing '_' removed. A result
     * that is still not a valid code becomes RUNTIME_ERROR.
     */
    public static String sanitizeCode(int maxLength, String text) {
        // For example, "disk full!" becomes "DISK_FULL_", and then "DISK_FULL" once the loop below
        // strips the trailing underscores.
        String code = StringsKt.take(codeCharPattern.replace(text.toUpperCase(Locale.ROOT), "_"), maxLength);
        int end = code.length();
        while (end > 0 && code.charAt(end - 1) == '_') {
            end--;
        }
        code = code.substring(0, end);
        // A code must start with a letter and be 3 to 64 characters long, so "9X" or "OK" falls
        // back to RUNTIME_ERROR.
        return codePattern.matches(code) ? code : "RUNTIME_ERROR";
    }

    static {
        // With no END marker, the lazy match runs to the end of input, so a key whose end was cut
        // off by the input cap is still fully replaced.
        privateKeyPattern = new Regex("-----BEGIN [^-]{0,40}PRIVATE KEY-----[\\s\\S]*?(?:-----END [^-]{0,40}PRIVATE KEY-----|$)", RegexOption.IGNORE_CASE);
        bearerPattern = new Regex("\\bBearer\\s+[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE);
        jwtPattern = new Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b");
        urlPattern = new Regex("\\bhttps?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE);
        fileUrlPattern = new Regex("\\bfile://[^\\s\"'<>]+", RegexOption.IGNORE_CASE);
        windowsPathPattern = new Regex("(?:[A-Za-z]:\\\\|\\\\\\\\)[^\\s)\"'<>]+");
        // Only paths under these root folders count as local, and other absolute paths are kept.
        unixPathPattern = new Regex("/(?:Users|home|data|storage|sdcard|var|tmp|private|mnt)/[^\\s)\"'<>]+");
        sensitiveFieldPattern = new Regex("\\b(authorization|proxy-authorization|password|passphrase|passcode|secrets?|credentials?|cookie|set-cookie|api[_-]?key|private[_-]?key|seed|mnemonic|signature|signed[_-]?url|access[_-]?token|refresh[_-]?token|restore[_-]?token|crypto[_-]?session|session[_-]?id|device[_-]?id|user[_-]?id|email|phone|uri|url|path)\\b[\"']?\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^\\s,;}\\]]+)", RegexOption.IGNORE_CASE);
        emailPattern = new Regex("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", RegexOption.IGNORE_CASE);
        // Matches UUIDs of versions 1 to 5 with variant digit 8, 9, a or b, in either case.
        uuidPattern = new Regex("\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b", RegexOption.IGNORE_CASE);
        // Any run of 28 or more letters, digits, underscores or hyphens, such as a token or hash,
        // becomes [LONG_ID].
        longIdPattern = new Regex("\\b[A-Za-z0-9_-]{28,}\\b");
        codeCharPattern = new Regex("[^A-Z0-9_]");
        codePattern = new Regex("^[A-Z][A-Z0-9_]{2,63}$");
    }
}
