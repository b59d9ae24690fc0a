/*
 * Stores a stream's bytes gzip-compressed in a binary file, throttled by the shared bandwidth
 * resource. The constructor that takes a stream sets the input, persists, and then drops the input
 * again, so write has data only during that call. read loads nothing. The data is read back by
 * wrapping the object's offset in an inflating stream, as copy does. copy moves data between
 * binary files by inflating the source and deflating it again into the target, and buffers are
 * held per thread.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.BandwidthInputStream;
import de.fendalor.safe.BandwidthOutputStream;
import de.fendalor.safe.ConstrainedResource;
import de.fendalor.safe.StorageError;
import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;
import de.fendalor.safe.binfile.RAFInputStream;
import de.fendalor.safe.binfile.RAFOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SStorageStreamBFO
        extends BinaryFileObject {
    /**
     * Shared throttle for every write and for the reads in copy.
     */
    public static ConstrainedResource bandwidth = new ConstrainedResource(-1);

    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/sstorage/Bundle");

    /**
     * One buffer for each thread, so threads that store files at the same time don't share it.
     */
    private static final ThreadLocal<byte[]> buffer = ThreadLocal.withInitial(() -> new byte[1024 * 1024]); // 1Mb

    public SStorageStreamBFO(BinaryFile binaryFile) {
        super(binaryFile);
    }

    private InputStream input;

    public SStorageStreamBFO(BinaryFile binaryFile, InputStream input) {
        super(binaryFile);
        this.input = input;
        persist();
        this.input = null;
    }

    /**
     * Deflates input through a RAFOutputStream on the underlying file. Errors from the gzip stream
     * become StorageError, while errors from reading input leave as IOException.
     */
    @Override
    public void write() throws IOException {
        BinaryFile file = getFile();
        OutputStream raw = new RAFOutputStream(file.getFile());
        OutputStream output;
        try {
            output = new BandwidthOutputStream(new GZIPOutputStream(raw), bandwidth);
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorWriting"), ioe);
        }
        int read;
        byte[] buffer = SStorageStreamBFO.buffer.get();
        while ((read = input.read(buffer)) != -1) {
            try {
                output.write(buffer, 0, read);
            } catch (IOException ioe) {
                throw new StorageError(bundle.getString("ErrorWriting"), ioe);
            }
        }
        try {
            // Closing writes the gzip trailer; without it the stored data could not be inflated to
            // its end.
            output.close();
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorWriting"), ioe);
        }
    }

    @Override
    public void read() {
    }

    @Override
    public BinaryFileObject copy(BinaryFile bf)
            throws IOException {
        // The copy decompresses the source and recompresses it into the target file, because the
        // constructor writes at once. Closing the source ends its inflater.
        try (InputStream in = new BufferedInputStream(new GZIPInputStream(new BandwidthInputStream(
                new RAFInputStream(getFile().getFile(), getReference().getOffset()), bandwidth)))) {
            return new SStorageStreamBFO(bf, in);
        }
    }
}
