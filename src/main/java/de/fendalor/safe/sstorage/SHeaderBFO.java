/*
 * Reads and writes the header record of a storage file: a four-byte signature, a one-byte format
 * version and, for version 3, an int count of zip files. Reading checks the signature and accepts
 * only versions 1 to 3, throwing IOException otherwise. The version read stays available through
 * getVersion(), which FileListBFO reads through its file to pick its count width.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Represents the header of a binary storage file
 */
public class SHeaderBFO extends BinaryFileObject {

    private static final byte[] signature = new byte[] { 'S', 'B', 'K', 'F' };

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle("de/fendalor/safe/binfile/Bundle");

    private int zipFilesCount = 0;

    /**
     * Defaults to 3, so a newly created header reports the current version.
     */
    private byte version = 3;

    public SHeaderBFO(BinaryFile file) {
        super(file);
    }

    public byte getVersion() {
        return version;
    }

    public void write() throws IOException {
        RandomAccessFile out = getFile().getFile();
        out.write(signature);
        // The version byte written is always 3, whatever version was read, and the zip files count
        // follows it.
        out.writeByte(3);
        out.writeInt(zipFilesCount);
    }

    public void read() throws IOException {
        RandomAccessFile in = getFile().getFile();
        // readFully throws EOFException if fewer than four bytes remain.
        byte[] s = new byte[signature.length];
        in.readFully(s);
        if (!Arrays.equals(signature, s)) {
            throw new IOException(bundle.getString("FileIsCorrupted"));
        }
        version = in.readByte();
        // Cases 1 and 2 fall through to case 3 without reading a count, so zipFilesCount stays 0
        // for them.
        switch (version) {
        case 1:

        case 2:

        case 3:
            // only version 3 stores the zip files count
            if (version == 3) {
                zipFilesCount = in.readInt();
            }
            break;

        default:
            throw new IOException(bundle.getString("FileIsCorrupted"));
        }
    }

    public int getZipFilesCount() {
        return zipFilesCount;
    }

    public void setZipFilesCount(int zipFilesCount) {
        this.zipFilesCount = zipFilesCount;
        modified();
    }

    /**
     * Only the zip files count is copied; the new header's version keeps its default of 3.
     */
    @Override
    public BinaryFileObject copy(BinaryFile dest) {
        SHeaderBFO header = new SHeaderBFO(dest);
        header.zipFilesCount = zipFilesCount;
        return header;
    }
}
