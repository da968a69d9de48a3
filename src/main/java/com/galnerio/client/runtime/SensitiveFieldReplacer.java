/*
 * Rewrites one match of the sensitive-field pattern so that only its value is hidden. It works on
 * offsets inside the match: the value group's start, taken relative to the match, splits off the
 * name and separator that are kept.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchGroup;
import kotlin.text.MatchResult;

/**
 * Replacement for GalnerioRedaction.sensitiveFieldPattern: the field name and separator stay, the
 * value (group 2) becomes [REDACTED], inside the same quotes when it was quoted. For example
 * password="abc" gives password="[REDACTED]".
 */
public final class SensitiveFieldReplacer implements Function1<MatchResult, CharSequence> {
    @Override
    public CharSequence invoke(MatchResult match) {
        String whole = match.getValue();
        MatchGroup value = match.getGroups().get(2);
        if (value == null) {
            // When group 2 did not take part, the whole match is replaced.
            return "[REDACTED]";
        }
        // Group offsets count from the start of the input, so the match start is subtracted: a
        // match at 10 whose value starts at 19 keeps its first 9 characters, password=.
        int valueStart = value.getRange().getFirst() - match.getRange().getFirst();
        String prefix = whole.substring(0, valueStart);
        String raw = value.getValue();
        // A placeholder stays as it is: the value pattern stops before its "]", so replacing it again
        // would add a "]" on every pass (the crash vault redacts its records again on each load).
        if (raw.startsWith("[REDACTED")) {
            return whole;
        }
        // An empty value has no first character; 0 then matches neither quote. Unquoted token=abc
        // becomes token=[REDACTED].
        char quote = raw.isEmpty() ? 0 : raw.charAt(0);
        if (quote == '"' || quote == '\'') {
            return prefix + quote + "[REDACTED]" + quote;
        }
        return prefix + "[REDACTED]";
    }
}
