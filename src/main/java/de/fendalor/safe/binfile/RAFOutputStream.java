/*
 * Adapts a RandomAccessFile to OutputStream so wrappers like GZIPOutputStream can write at the
 * file's current pointer; unlike RAFInputStream it never seeks, and each write advances the shared
 * pointer.
 */
package de.fendalor.safe.binfile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Output stream writing to a RandomAccessFile at its current file pointer.
 * 
 *
 */
public class RAFOutputStream extends OutputStream {
  private RandomAccessFile file;
  
  public RAFOutputStream(RandomAccessFile f) {
    this.file = f;
  }
  
  @Override
  public void write(int b) throws IOException {
    file.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    file.write(b, off, len);
  }

  @Override
  public void write(byte[] b) throws IOException {
    file.write(b);
  }
}
