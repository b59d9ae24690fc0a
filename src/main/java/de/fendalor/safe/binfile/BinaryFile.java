package de.fendalor.safe.binfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Represents binary file, that contains sequence of BinaryFileObjects
 * 
 */
public class BinaryFile {
  /**
   * Free pointer: the offset at which the next object image is appended.
   */
  private RandomAccessFile randomAccessFile;
  private FileLock lock;
  private long freeOffset;
  /**
   * If the file <code>f</code> doesn't exist, it is created. Otherwise, it is opened.
   * <code>freeOffset</code> is set to the length of file to allow appending.
   * 
   * @param f
   * @throws IOException
   */
  public BinaryFile(File f) throws IOException {
    if (f.exists()) {
      // Taking the length before opening keeps existing images; "rw" creates a missing file, so a
      // new file starts at offset 0.
      freeOffset = f.length();
      randomAccessFile = new RandomAccessFile(f, "rw");
    } else {
      randomAccessFile = new RandomAccessFile(f, "rw");
      freeOffset = 0;
    }
    // Non-blocking lock over the whole file, held until close().
    lock = randomAccessFile.getChannel().tryLock();
  }

  /**
   * Close file.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    // The lock is released before closing, because releasing a lock on a closed channel throws.
    lock.release();
    randomAccessFile.close();
  }
  
  /**
   * Returns the current value of the free pointer.
   * 
   * @return
   */
  public long getFreeOffset() {
    return freeOffset;
  }

  /**
   * Sets the current value of free pointer.
   * 
   * @param offset
   */
  public void setFreeOffset(long offset) {
    this.freeOffset = offset;
  }

  /**
   * Returns the current file pointer.
   * 
   * @return
   * @throws IOException
   */
  public long getFilePointer() throws IOException {
    return randomAccessFile.getFilePointer();
  }
  
  /**
   * @return the file
   */
  public RandomAccessFile getFile() {
    return randomAccessFile;
  }
}
