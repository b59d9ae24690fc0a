/*
 * Output stream that throttles writes through a ConstrainedResource, waiting for one unit per byte
 * before the byte is written.
 */
package de.fendalor.safe;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BandwidthOutputStream extends FilterOutputStream {
    private ConstrainedResource limiter;
    
    public BandwidthOutputStream(OutputStream out, ConstrainedResource limiter) {
        super(out);
        this.limiter = limiter;
    }

    public void write(int b) throws IOException {
        limiter.ensure(1);
        super.write(b);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        // The full length is reserved up front, so a 4096-byte block waits once for 4096 units.
        limiter.ensure(len);
        // Write the whole block at once instead of byte by byte
        out.write(b, off, len);
    }    
}
