package de.fendalor.safe.binfile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Persistent file to store massive amounts of data.
 *
 */
public class StreamBFO extends BinaryFileObject {
  /**
   * One 1 MiB (1048576 bytes) buffer for each thread, so threads that copy at the same time don't
   * share it.
   */
  private static final ThreadLocal<byte[]> buffer;
  static {
    buffer = ThreadLocal.withInitial(() -> new byte[1048576]);
  }
  private InputStream source;

  /**
   * Constructs a storage, based on file <code>f</code>.
   * @param f file the data is stored in
   */
  public StreamBFO(BinaryFile f) {
    super(f);
  }
  
  /**
   * Copies the data from <code>source</code> to <code>f</code>, at the free offset
   * of the file.
   * @param f
   * @param source
   */
  public StreamBFO(BinaryFile f, InputStream source) {
    super(f);
    
    this.source = source;
    // The data is written once, during construction; after source is cleared, write() writes
    // nothing.
    persist();
    this.source = null;
  }
  
  /**
   * Stores the stream in compressed form.
   */
  public void write() throws IOException {
    if (source == null) {
      // With no source the image is empty, and the free offset does not move.
      return;
    }
    RAFOutputStream rfos = new RAFOutputStream(getFile().getFile());
    GZIPOutputStream gzos = new GZIPOutputStream(rfos);
    
    int numRead;
    byte[] buffer = StreamBFO.buffer.get();
    while ( (numRead = source.read(buffer)) != -1) {
      gzos.write(buffer, 0, numRead);
    }
    // Writes the gzip trailer; the underlying RandomAccessFile stays open.
    gzos.close();
  }
  
  /**
   * Does nothing.
   */
  public void read() {
  }
  
  /**
   * Returns the input stream to read the stored data. 
   * Decompression is performed automatically while reading data.
   */
  public InputStream getInputStream() throws IOException {
    assert (getReference().getOffset() >= 0);
    // Reads from the stored offset regardless of the file pointer; decompression stops at the gzip
    // trailer.
    return new GZIPInputStream(new RAFInputStream(getFile().getFile(), getReference().getOffset()));
  }

  public BinaryFileObject copy(BinaryFile f) throws IOException {
    // Decompresses from this file and recompresses into f; closing ends the inflater.
    try (InputStream in = new BufferedInputStream(getInputStream())) {
      return new StreamBFO(f, in);
    }
  }
}
