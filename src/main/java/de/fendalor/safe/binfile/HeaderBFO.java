/*
 * Persists a fixed byte sequence at whatever position BinaryFileRef has set: write puts the bytes
 * at the free offset, and read checks the bytes at the stored offset against the instance's own
 * copy, so the expected bytes must be supplied to the constructor.
 */
package de.fendalor.safe.binfile;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Fixed header bytes; reading fails if the bytes in the file differ.
 */
public class HeaderBFO extends BinaryFileObject {
  private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/binfile/Bundle"); // NOI18N
  private byte[] data;
  
  public HeaderBFO(BinaryFile binaryFile, byte[] data) {
    super(binaryFile);
    this.data = data;
  }

  public void write() throws IOException {
    getFile().getFile().write(data);
  }

  public void read() throws IOException {
    // The length comes from the expected bytes, so a file shorter than the header ends in
    // EOFException from readFully instead of the corruption message.
    byte[] theData = new byte[data.length];
    getFile().getFile().readFully(theData);
    if ( !Arrays.equals(data, theData))  {
      throw new IOException(bundle.getString("FileIsCorrupted")); // NOI18N
    }
  }

  public BinaryFileObject copy(BinaryFile f) {
    return new HeaderBFO(f, data);
  }
}
