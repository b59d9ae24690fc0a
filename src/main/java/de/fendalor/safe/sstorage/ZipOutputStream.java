package de.fendalor.safe.sstorage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

/**
 * ZipOutputStream that knows how many bytes the central directory will take.
 */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {
    /** Fixed part of a central directory header */
    private static final int CEN_HEADER = 46;
    /** End of central directory record */
    private static final int END_HEADER = 22;

    private long cenSize = END_HEADER;

    public ZipOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void putNextEntry(ZipEntry e) throws IOException {
        super.putNextEntry(e);
        cenSize += CEN_HEADER + e.getName().getBytes(StandardCharsets.UTF_8).length
                + (e.getExtra() == null ? 0 : e.getExtra().length);
    }

    /**
     * @return bytes of the central directory for the entries written so far
     */
    public long getCENSize() {
        return cenSize;
    }
}
