/*
 * Passes bytes through to a wrapped stream and keeps a running total of the bytes written in
 * byteCount.
 */
package de.fendalor.safe.sstorage;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CountingOutputStream extends FilterOutputStream {
    public long byteCount;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        // The count is added only after the write returns, so a write that throws adds nothing.
        byteCount += length;
    }

    public final void write(int oneByte) throws IOException {
        out.write(oneByte);
        byteCount ++;
    }
}
