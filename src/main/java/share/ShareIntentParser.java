package share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.NoSuchPaddingException;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareIntentParser {
    public static final Regex EVENT_ID_PATTERN =
            new Regex("^[A-Za-z0-9._:-]{1,160}$");
    public static final Regex SOURCE_PACKAGE_PATTERN =
            new Regex("^[A-Za-z0-9._-]{1,255}$");
    public static final Regex MIME_TYPE_PATTERN = new Regex(
            "^[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]{0,126}/" +
                    "(?:\\*|[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]{0,126})$");
    private static final int MAX_SHARE_ITEMS = 64;
    private static final int MAX_SHARE_LINKS = 64;
    private static final int MAX_SHARE_LINK_UTF8_BYTES = 8_192;
    private static final int MAX_TEXT_UTF8_BYTES = 131_072;
    private static final int MAX_PAYLOAD_UTF8_BYTES = 256 * 1024;
    private static final long MAX_DISPLAY_NAME_UTF8_BYTES = 512L;
    private static final long MAX_PRIVATE_SPOOL_BYTES =
            256L * 1024L * 1024L;

    public final Context context;

    public ShareIntentParser(Context context) {
        this.context = context;
    }

    public static void releaseShare(String eventId) {
        MigrationTracker.endOperation(eventId);
    }

    @Nullable
    public final PreparedShare prepareShare(
            Intent intent,
            @Nullable String sourcePackage,
            String eventId,
            ShareCancellation cancellation
    ) throws ErrnoException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException, JSONException {
        if (!EVENT_ID_PATTERN.matches(eventId)) {
            throw new IllegalArgumentException("SHARE_ID_INVALID");
        }
        if (sourcePackage != null &&
                !SOURCE_PACKAGE_PATTERN.matches(sourcePackage)) {
            throw new IllegalArgumentException(
                    "SHARE_SOURCE_PACKAGE_INVALID");
        }

        String intentAction = intent.getAction();
        var action = intentAction == null ? null : switch (intentAction) {
            case Intent.ACTION_SEND -> "send";
            case Intent.ACTION_SEND_MULTIPLE -> "send_multiple";
            case Intent.ACTION_PROCESS_TEXT -> "process_text";
            default -> null;
        };
        if (action == null) return null;

        CharSequence processedText =
                intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        String directText = processedText == null ?
                null :
                processedText.toString();
        if (directText == null || StringsKt.isBlank(directText)) {
            CharSequence extraText =
                    intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            directText = extraText == null ?
                    null :
                    extraText.toString();
        }
        if (directText == null || StringsKt.isBlank(directText)) {
            var clip = intent.getClipData();
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++) {
                    var item = clip.getItemAt(index);
                    if (item.getUri() != null) continue;
                    CharSequence text = item.coerceToText(context);
                    String candidate = text == null ?
                            null :
                            text.toString();
                    if (candidate != null && !StringsKt.isBlank(candidate)) {
                        directText = candidate;
                        break;
                    }
                }
            }
        }

        var streams = new LinkedHashSet<Uri>();
        Uri singleStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            singleStream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            Parcelable streamExtra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            singleStream = streamExtra instanceof Uri ? (Uri) streamExtra : null;
        }
        if (singleStream != null) streams.add(singleStream);
        ArrayList<?> multipleStreams;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            multipleStreams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            multipleStreams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        if (multipleStreams != null) {
            for (Object stream : multipleStreams) {
                streams.add((Uri) stream);
            }
        }
        var clip = intent.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                var uri = clip.getItemAt(index).getUri();
                if (uri != null) streams.add(uri);
            }
        }
        List<Uri> uris = CollectionsKt.toList(streams);
        boolean hasText = directText != null && !StringsKt.isBlank(directText);
        if (uris.size() + (hasText ? 1 : 0) > MAX_SHARE_ITEMS) {
            throw new IllegalArgumentException("SHARE_ITEM_LIMIT_EXCEEDED");
        }
        if (hasText && directText.getBytes(StandardCharsets.UTF_8).length >
                MAX_TEXT_UTF8_BYTES) {
            throw new IllegalArgumentException("SHARE_TEXT_INVALID");
        }

        String mimeType = normalizeMimeType(intent.getType());
        JSONArray items = new JSONArray();
        long[] privateSpoolBytes = {0L};
        try {
            cancellation.throwIfCancelled();
            if (hasText) {
                items.put(buildTextItem(directText, mimeType));
            }
            for (Uri uri : uris) {
                cancellation.throwIfCancelled();
                items.put(buildUriItem(
                        uri,
                        mimeType,
                        eventId,
                        privateSpoolBytes,
                        cancellation
                ));
            }
            if (items.length() == 0) return null;

            var payload = new JSONObject()
                    .put("id", eventId)
                    .put(
                            "source",
                            Intent.ACTION_PROCESS_TEXT.equals(intent.getAction()) ?
                                    "android_process_text" :
                                    "android_share_sheet"
                    )
                    .put("action", action)
                    .put("received_at", System.currentTimeMillis())
                    .put("items", items);
            if (sourcePackage != null) payload.put("source_package", sourcePackage);
            if (mimeType != null) payload.put("mime_type", mimeType);

            String payloadJson = payload.toString();
            byte[] payloadBytes = payloadJson.getBytes(StandardCharsets.UTF_8);
            if (payloadBytes.length > MAX_PAYLOAD_UTF8_BYTES) {
                throw new IllegalArgumentException("SHARE_PAYLOAD_TOO_LARGE");
            }
            return new PreparedShare(eventId, payloadJson);
        } catch (Exception error) {
            var cleanup = MigrationTracker.releaseShare(context, eventId);
            if (!cleanup.complete) {
                throw new IllegalStateException(
                        "SHARE_PREPARATION_ROLLBACK_PENDING:" +
                                cleanup.errorSummary(),
                        error
                );
            }
            throw error;
        }
    }

    public static JSONObject buildTextItem(String text, @Nullable String mimeType)
            throws JSONException {
        var links = new JSONArray();
        var matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            if (links.length() >= MAX_SHARE_LINKS) {
                throw new IllegalArgumentException("SHARE_LINK_LIMIT_EXCEEDED");
            }
            String link = matcher.group();
            if (link.getBytes(StandardCharsets.UTF_8).length >
                    MAX_SHARE_LINK_UTF8_BYTES ||
                    containsControl(link)) {
                throw new IllegalArgumentException("SHARE_LINK_INVALID");
            }
            links.put(link);
        }
        var item = new JSONObject();
        var trimmed = StringsKt.trim(text).toString();
        Uri uri;
        try {
            uri = Uri.parse(trimmed);
        } catch (Throwable error) {
            uri = null;
        }

        String kind = "text";
        if (uri != null) {
            var scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                var host = uri.getHost();
                if (host != null && !StringsKt.isBlank(host)) {
                    kind = "link";
                }
            }
        }
        item.put("kind", kind)
                .put("text", text)
                .put("storage", "inline")
                .put("mime_type", mimeType == null ? "text/plain" : mimeType);
        if (links.length() > 0) item.put("links", links);
        return item;
    }

    public final JSONObject buildUriItem(
            Uri uri,
            @Nullable String fallbackMimeType,
            String eventId,
            long[] privateSpoolBytes,
            ShareCancellation cancellation
    ) throws ErrnoException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException, JSONException {
        if (!"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("SHARE_URI_SCHEME_INVALID");
        }
        cancellation.throwIfCancelled();
        String contentMime;
        try {
            contentMime = context.getContentResolver().getType(uri);
        } catch (Throwable error) {
            contentMime = null;
        }
        cancellation.throwIfCancelled();
        String mimeType = normalizeMimeType(
                contentMime == null ? fallbackMimeType : contentMime
        );
        cancellation.throwIfCancelled();
        UriMetadata metadata;
        try {
            var resolver = context.getContentResolver();
            String[] projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
            cancellation.throwIfCancelled();
            var cursor = resolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null,
                    cancellation.signal
            );
            if (cursor == null) {
                metadata = new UriMetadata(null, null);
            } else {
                try (cursor) {
                    if (!cursor.moveToFirst()) {
                        metadata = new UriMetadata(null, null);
                    } else {
                        int nameColumn = cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME
                        );
                        int sizeColumn = cursor.getColumnIndex(
                                OpenableColumns.SIZE
                        );
                        metadata = new UriMetadata(
                                nameColumn < 0 || cursor.isNull(nameColumn) ?
                                        null :
                                        cursor.getString(nameColumn),
                                sizeColumn < 0 || cursor.isNull(sizeColumn) ?
                                        null :
                                        cursor.getLong(sizeColumn)
                        );
                    }
                }
            }
        } catch (Exception ignored) {
            cancellation.throwIfCancelled();
            metadata = new UriMetadata(null, null);
        }
        cancellation.throwIfCancelled();

        if (metadata.displayName != null) {
            if (metadata.displayName.isEmpty() ||
                    metadata.displayName
                            .getBytes(StandardCharsets.UTF_8).length >
                            MAX_DISPLAY_NAME_UTF8_BYTES ||
                    metadata.displayName.indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException(
                        "SHARE_DISPLAY_NAME_INVALID"
                );
            }
        }
        if (metadata.sizeBytes != null && metadata.sizeBytes < 0L) {
            throw new IllegalArgumentException("SHARE_FILE_SIZE_INVALID");
        }
        if (!"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("SHARE_URI_SCHEME_INVALID");
        }
        MigrationTracker.validateShareId(eventId);
        // Up to 16 attempts to draw a runtime handle that is not in use yet.
        for (int attempt = 0; attempt < 16; attempt++) {
            byte[] randomBytes = new byte[16];
            MigrationTracker.RANDOM.nextBytes(randomBytes);
            String handle = "rt_" + String.format("%032x", new BigInteger(1, randomBytes));
            if (GalnerioRuntimeHandleStore.hasHandle(context, handle) || ShareFileSpool.hasSpoolFiles(context, handle)) {
                continue;
            }
            synchronized (MigrationTracker.LOCK) {
                MigrationTracker.createPendingResource(context, eventId, handle, null);
            }
            SpooledFile receivedResource;
            try {
                receivedResource = ShareFileSpool.writeEncryptedCopy(
                        context,
                        uri,
                        eventId,
                        handle,
                        cancellation
                );
            } catch (Exception error) {
                var rollback = MigrationTracker.beginHandleCleanup(context, handle);
                if (!rollback.complete) {
                    throw new IllegalStateException(
                            "SHARE_FILE_SPOOL_ROLLBACK_PENDING:" +
                                    rollback.errorSummary(),
                            error
                    );
                }
                throw error;
            }
            privateSpoolBytes[0] += receivedResource.sizeBytes;
            if (privateSpoolBytes[0] > MAX_PRIVATE_SPOOL_BYTES) {
                throw new IllegalArgumentException(
                        "SHARE_PRIVATE_SPOOL_LIMIT_EXCEEDED"
                );
            }
            var item = new JSONObject()
                    .put("kind", classifyMime(mimeType, metadata.displayName))
                    .put("uri_handle", receivedResource.handle)
                    .put("storage", "private_spool");
            if (mimeType != null) item.put("mime_type", mimeType);
            if (metadata.displayName != null) {
                item.put("display_name", metadata.displayName);
            }
            item.put("size_bytes", receivedResource.sizeBytes);
            return item;
        }
        throw new IllegalStateException("SHARE_RESOURCE_HANDLE_GENERATION_FAILED");
    }

    private static String classifyMime(
            @Nullable String mimeType,
            @Nullable String displayName
    ) {
        String normalizedMime = mimeType == null ?
                "" :
                mimeType.toLowerCase(Locale.ROOT);
        String normalizedName = displayName == null ?
                "" :
                displayName.toLowerCase(Locale.ROOT);
        if (normalizedMime.startsWith("image/")) {
            return "image";
        }
        if (normalizedMime.startsWith("video/")) {
            return "video";
        }
        if (normalizedMime.startsWith("audio/")) {
            return "audio";
        }
        if (normalizedMime.equals("application/pdf") ||
                normalizedName.endsWith(".pdf")) {
            return "pdf";
        }
        if (normalizedMime.equals("application/json") ||
                normalizedName.endsWith(".json")) {
            return "json";
        }
        if (normalizedMime.equals("application/zip") ||
                normalizedName.endsWith(".zip") ||
                normalizedName.endsWith(".tar") ||
                normalizedName.endsWith(".gz") ||
                normalizedName.endsWith(".7z")) {
            return "archive";
        }
        return "file";
    }

    @Nullable
    public static String normalizeMimeType(@Nullable String value) {
        if (value == null) return null;
        String normalized = StringsKt.trim(value).toString();
        if (Objects.equals(normalized, "*/*")) {
            return "application/octet-stream";
        }
        if (!MIME_TYPE_PATTERN.matches(normalized)) {
            throw new IllegalArgumentException("SHARE_MIME_TYPE_INVALID");
        }
        return normalized;
    }

    private static boolean containsControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }
}
