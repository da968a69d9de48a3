/*
 * Shortens one URL match to its scheme and host, so a log keeps where a request went but not what
 * it carried.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/**
 * Replacement for GalnerioRedaction.urlPattern: scheme and host (with port) stay, any user info is
 * dropped, and a path, query or fragment becomes /[REDACTED]. For example
 * https://user:pw@example.org:8443/a?t=1 gives https://example.org:8443/[REDACTED].
 */
public final class UrlReplacer implements Function1<MatchResult, CharSequence> {
    @Override
    public CharSequence invoke(MatchResult match) {
        String url = match.getValue();
        int schemeEnd = url.indexOf("://") + 3;
        int authorityEnd = schemeEnd;
        // The authority ends at the first /, ? or #, or at the end of the URL.
        while (authorityEnd < url.length() && "/?#".indexOf(url.charAt(authorityEnd)) < 0) {
            authorityEnd++;
        }
        String authority = url.substring(schemeEnd, authorityEnd);
        // Without user info lastIndexOf gives -1, so the whole authority stays.
        String host = authority.substring(authority.lastIndexOf('@') + 1);
        String rest = authorityEnd < url.length() ? "/[REDACTED]" : "";
        return url.substring(0, schemeEnd) + host + rest;
    }
}
