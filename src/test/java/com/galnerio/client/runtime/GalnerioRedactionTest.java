package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J12 (redaction), plain JUnit. */
public class GalnerioRedactionTest {

    @Test
    public void redactReplacesSecretsIdsAndPlacesThenTruncates() throws Exception {
        assertEquals("Authorization: [REDACTED] [REDACTED] jwt [REDACTED_JWT] password=\"[REDACTED]\" api_key: [REDACTED]",
                GalnerioRedaction.redact(200, "Authorization: Bearer abc.DEF-123 jwt eyJhbGciOiJI.eyJzdWIiOiIx.c2lnbmF0dXJl"
                        + " password=\"hunter 2\" api_key: sk_live"));
        assertEquals("see https://example.org:8443/[REDACTED] and http://host",
                GalnerioRedaction.redact(200, "see https://user:pw@example.org:8443/a?t=1 and http://host"));
        assertEquals("[LOCAL_PATH] [LOCAL_PATH] [LOCAL_PATH] /opt/app",
                GalnerioRedaction.redact(200, "file:///sdcard/x C:\\Users\\me\\a.txt /data/user/0/app/files /opt/app"));
        assertEquals("mail [REDACTED_EMAIL] id [ID] long [LONG_ID] key [REDACTED_PRIVATE_KEY]",
                GalnerioRedaction.redact(200, "mail Ana.Lima@Example.COM id 123E4567-E89B-42D3-A456-426614174000 long "
                        + "abcdefghijklmnopqrstuvwxyz0123 key -----BEGIN RSA PRIVATE KEY-----\nMIIE\n-----END RSA PRIVATE KEY-----"));
        // Redacting again changes nothing, so records redacted on each load stay stable.
        String once = GalnerioRedaction.redact(200, "access_token=eyJhbGciOiJI.eyJzdWIiOiIx.c2lnbmF0dXJl; seed=abc, email=a@b.co");
        assertEquals("access_token=[REDACTED_JWT]; seed=[REDACTED], email=[REDACTED]", once);
        assertEquals(once, GalnerioRedaction.redact(200, once));
        // NUL characters go; the result fits the limit, with an ellipsis above 3.
        assertEquals("abcdefg...", GalnerioRedaction.redact(10, "abc\u0000defghijklmno"));
        assertEquals("abc", GalnerioRedaction.truncate(3, "abcdef"));
        assertEquals("abcdef", GalnerioRedaction.truncate(6, "abcdef"));
    }

    @Test
    public void sanitizeCodeMakesAVaultCodeOrFallsBack() {
        assertEquals("RUNTIME_WINDOW_ERROR", GalnerioRedaction.sanitizeCode(64, "runtime_window.error"));
        assertEquals("RUNTIME_ABC", GalnerioRedaction.sanitizeCode(12, "runtime_abc_def"));
        assertEquals("RUNTIME_ERROR", GalnerioRedaction.sanitizeCode(64, "9lives"));
        assertEquals("RUNTIME_ERROR", GalnerioRedaction.sanitizeCode(64, "__"));
    }
}
