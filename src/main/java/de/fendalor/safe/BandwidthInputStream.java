/*
 * Input stream that throttles reads through a ConstrainedResource, charging one unit per byte
 * read.
 */
package de.fendalor.safe;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BandwidthInputStream extends FilterInputStream {
    private ConstrainedResource limiter;
    
    public BandwidthInputStream(InputStream in, ConstrainedResource limiter) {
        super(in);
        this.limiter = limiter;
    }

    public int read() throws IOException {
        limiter.ensure(1);
        return super.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        // Charged after the read by the real count, so end of stream or a zero-length read costs
        // nothing.
        if (result > 0)
            limiter.ensure(result);
        return result;
    }
}
