package de.fendalor.safe.binfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Input stream to read the content of a RandomAccessFile,
 * starting at a given position.
 * 
 *
 */
public class RAFInputStream extends InputStream {
  /**
   * Several streams may share this file; each keeps its own position.
   */
  private RandomAccessFile file;

  //offset from the beginning of file, not file pointer!
  private long position; 
  
  /**
   * Creates an input stream to read the content of file <code>f</code>, 
   * starting with <code>position</code>.
   * @param f
   * @param position
   */
  public RAFInputStream(RandomAccessFile f, long position) {
    this.file = f;
    this.position = position;
  }
  
  @Override
  public int read() throws IOException {
    // The position is restored before every read, so other users of the file pointer between calls
    // do not disturb this stream.
    file.seek(position);
    int n;
    if ( (n = file.read()) != -1) {
      position += 1;
    }
    return n;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    file.seek(position);
    int n;
    if ( (n = file.read(b, off, len)) != -1) {
      // At end of file (-1) the position stays unchanged; a zero-length read adds 0.
      position += n;
    }
    return n;
  }

  @Override
  public int read(byte[] b) throws IOException {
    file.seek(position);
    int n;
    if ( (n = file.read(b)) != -1) {
      position += n;
    }
    return n;
  }
}
