package share;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream wrapper whose close() only flushes; the underlying stream is left open.
 */
public final class FlushOnCloseStream extends FilterOutputStream {
    public FlushOnCloseStream(OutputStream out) {
        super(out);
    }

    @Override
    public void close() throws IOException {
        // Skips super.close(); the wrapped stream stays open for its owner to close.
        flush();
    }
}
