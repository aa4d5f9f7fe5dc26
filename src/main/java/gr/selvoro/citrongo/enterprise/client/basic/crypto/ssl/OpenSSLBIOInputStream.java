package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts an InputStream into an OpenSSL BIO object.
 */
public class OpenSSLBIOInputStream extends FilterInputStream {
    /**
     * The native handle is created in the constructor and is freed only by release(). It must not
     * be used after that.
     */
    private final long ctx;

    public OpenSSLBIOInputStream(InputStream is) {
        super(is);
        this.ctx = NativeCrypto.create_BIO_InputStream(this);
    }

    public long getBioContext() {
        return ctx;
    }

    public void release() {
        NativeCrypto.BIO_free_all(ctx);
    }

    /**
     * Reads one line into the buffer, skipping leading newlines,
     * and returns the number of bytes read.
     */
    public int gets(byte[] buffer) throws IOException {
        // A null or empty buffer returns 0 without reading.
        if (buffer == null || buffer.length == 0) {
            return 0;
        }

        int i = 0;
        while (i < buffer.length) {
            int b = this.read();
            if (b == -1) {
                return i;
            } else if (b == '\n') {
                // Newlines before the first byte are skipped, and a closing newline is consumed
                // but not stored. For example, "\n\nab\ncd" stores "ab" and returns 2. A full
                // buffer returns before reading any newline.
                if (i == 0) {
                    continue;
                } else {
                    return i;
                }
            } else {
                buffer[i++] = (byte) b;
            }
        }
        return i;
    }
}
