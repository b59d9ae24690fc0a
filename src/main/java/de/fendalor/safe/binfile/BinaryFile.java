package de.fendalor.safe.binfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ResourceBundle;

/**
 * Represents binary file, that contains sequence of BinaryFileObjects
 * 
 */
public class BinaryFile {
  private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/binfile/Bundle"); // NOI18N
  private RandomAccessFile randomAccessFile;
  private FileLock lock;
  /**
   * Free pointer: the offset at which the next object image is appended.
   */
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
    // Non-blocking lock over the whole file, held until close(). A file that another process
    // (null) or this program (OverlappingFileLockException) has locked is closed and refused.
    try {
      lock = randomAccessFile.getChannel().tryLock();
    } catch (OverlappingFileLockException e) {
      lock = null;
    } finally {
      if (lock == null)
        randomAccessFile.close();
    }
    if (lock == null)
      throw new IOException(bundle.getString("FileIsLocked")); // NOI18N
  }

  /**
   * Close file.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    // The lock is released before closing, because releasing a lock on a closed channel throws.
    try {
      lock.release();
    } finally {
      randomAccessFile.close();
    }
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
