package com.galnerio.client.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The sandbox staging rules shared by GalnerioSandboxStaging and the runner's Bridge: file names,
 * MIME types, paths that must stay inside a run directory, and copies that measure size and SHA-256
 * while they write.
 */
public final class GalnerioSandboxStagingPolicy {
    /** A staging failure; code is what the Bridge reports as error_code. */
    public static final class StagingError extends Exception {
        public final String code;

        public StagingError(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Size and lowercase hex SHA-256 of a file's bytes; equal when both match. */
    public static final class FileMetadata {
        public final long sizeBytes;
        public final String sha256;

        public FileMetadata(long sizeBytes, String sha256) {
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FileMetadata)) return false;
            FileMetadata other = (FileMetadata) obj;
            return this.sizeBytes == other.sizeBytes && this.sha256.equals(other.sha256);
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.sizeBytes) * 31 + this.sha256.hashCode();
        }

        @Override
        public String toString() {
            return "FileMetadata(size_bytes=" + this.sizeBytes + ", sha256=" + this.sha256 + ")";
        }
    }

    /** type/subtype in lowercase RFC 6838 token characters. */
    public static final Pattern mimeTypePattern =
            Pattern.compile("^[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}$");

    private GalnerioSandboxStagingPolicy() {
    }

    /**
     * Turns any text into a usable file name: path separators, reserved and control characters
     * become '_', leading dots and surrounding blanks are dropped, and the name is cut to 128
     * characters. Nothing left gives "output.bin".
     */
    public static String sanitizeFileName(String name) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 0x20 || ch == 0x7f || "/\\:*?\"<>|".indexOf(ch) >= 0) {
                builder.append('_');
            } else {
                builder.append(ch);
            }
        }
        String cleaned = builder.toString().trim();
        int start = 0;
        while (start < cleaned.length() && cleaned.charAt(start) == '.') {
            start++;
        }
        cleaned = cleaned.substring(start).trim();
        if (cleaned.length() > 128) {
            cleaned = cleaned.substring(0, 128).trim();
        }
        return cleaned.isEmpty() ? "output.bin" : cleaned;
    }

    /** A provider's display name made safe; a missing one gives "input.bin". */
    public static String sanitizeDisplayName(String displayName) {
        if (displayName == null) {
            return "input.bin";
        }
        return sanitizeFileName(displayName);
    }

    /**
     * Lowercases and trims a MIME type and drops its parameters; null or blank gives
     * "application/octet-stream". Anything that is not type/subtype is refused.
     */
    public static String normalizeMimeType(String mimeType) throws StagingError {
        if (mimeType == null || mimeType.trim().isEmpty()) {
            return "application/octet-stream";
        }
        String value = mimeType;
        int parameters = value.indexOf(';');
        if (parameters >= 0) {
            value = value.substring(0, parameters);
        }
        value = value.trim().toLowerCase(Locale.ROOT);
        if (!mimeTypePattern.matcher(value).matches()) {
            throw new StagingError("SANDBOX_STAGING_MIME_TYPE_INVALID");
        }
        return value;
    }

    /**
     * Returns the name when it can name one entry of a run directory: not empty, not "." or "..",
     * no separator or control character, at most 255 UTF-8 bytes.
     */
    public static String validateFileName(String name) throws StagingError {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.getBytes(StandardCharsets.UTF_8).length > 255) {
            throw new StagingError("SANDBOX_STAGING_FILE_NAME_INVALID");
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 0x20 || ch == 0x7f || ch == '/' || ch == '\\') {
                throw new StagingError("SANDBOX_STAGING_FILE_NAME_INVALID");
            }
        }
        return name;
    }

    /** The entry name inside dir; with mustExist the file must already be there. */
    public static File stagingFile(File dir, String name, boolean mustExist) throws StagingError {
        File file = new File(dir, validateFileName(name));
        if (mustExist && !file.isFile()) {
            throw new StagingError("SANDBOX_STAGING_PATH_UNKNOWN");
        }
        return file;
    }

    /**
     * The file at absPath, refused unless it is a regular file directly inside dir once links are
     * resolved.
     */
    public static File resolveInside(File dir, String absPath) throws StagingError {
        try {
            File file = new File(absPath).getCanonicalFile();
            File parent = file.getParentFile();
            if (parent == null || !parent.equals(dir.getCanonicalFile()) || !file.isFile()) {
                throw new StagingError("SANDBOX_STAGING_PATH_UNKNOWN");
            }
            return file;
        } catch (IOException exception) {
            throw new StagingError("SANDBOX_STAGING_PATH_UNKNOWN");
        }
    }

    /** Size and SHA-256 of a file that must lie inside dir. */
    public static FileMetadata readMetadata(File file, File dir) throws StagingError, IOException {
        File inside = resolveInside(dir, file.getAbsolutePath());
        try (InputStream input = new FileInputStream(inside)) {
            return copyWithDigest(input, new OutputStream() {
                @Override
                public void write(int byteValue) {}

                @Override
                public void write(byte[] bytes, int off, int len) {}
            }, Long.MAX_VALUE, "SANDBOX_STAGING_FILE_TOO_LARGE");
        }
    }

    /**
     * Copies input into a new file dir/name, synced before it returns. More than maxBytes fails with
     * tooLargeCode. On any failure the partial file is deleted.
     */
    public static FileMetadata copyToStaging(InputStream input, File dir, String name, long maxBytes, String tooLargeCode) throws StagingError, IOException {
        File target = stagingFile(dir, name, false);
        try (FileOutputStream output = new FileOutputStream(target)) {
            FileMetadata metadata = copyWithDigest(input, output, maxBytes, tooLargeCode);
            output.flush();
            output.getFD().sync();
            return metadata;
        } catch (StagingError | IOException | RuntimeException failure) {
            target.delete();
            throw failure;
        }
    }

    /**
     * Copies input to output and returns the size and SHA-256 of what was copied. Reading more than
     * maxBytes stops the copy with tooLargeCode.
     */
    public static FileMetadata copyWithDigest(InputStream input, OutputStream output, long maxBytes, String tooLargeCode) throws StagingError, IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        byte[] buffer = new byte[65536];
        long total = 0L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > maxBytes) {
                throw new StagingError(tooLargeCode);
            }
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return new FileMetadata(total, hex.toString());
    }

    /** Bytes of every regular file under root; links are not followed. */
    public static long totalSize(File root) {
        if (isLink(root)) {
            return 0L;
        }
        if (root.isFile()) {
            return root.length();
        }
        long total = 0L;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                total += totalSize(child);
            }
        }
        return total;
    }

    /**
     * Deletes root and everything under it without following links. True when nothing of it is
     * left.
     */
    public static boolean deleteRecursively(File root) {
        if (root.isDirectory() && !isLink(root)) {
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return root.delete() || !root.exists();
    }

    /** True when file is a symbolic link (its canonical form differs once the parent is resolved). */
    private static boolean isLink(File file) {
        try {
            File parent = file.getParentFile();
            File resolved = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !resolved.getCanonicalFile().equals(resolved.getAbsoluteFile());
        } catch (IOException exception) {
            return true;
        }
    }
}
