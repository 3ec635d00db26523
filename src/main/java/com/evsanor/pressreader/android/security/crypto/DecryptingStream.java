package com.evsanor.pressreader.android.security.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads page tiles encrypted with a licence key. The decryption is not available here, so any
 * read fails: encrypted content is never handed out.
 */
public class DecryptingStream extends FilterInputStream {

    public DecryptingStream(InputStream in, int bufferSize, byte[] key) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        throw new IOException("Encrypted page data cannot be read");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        throw new IOException("Encrypted page data cannot be read");
    }
}
