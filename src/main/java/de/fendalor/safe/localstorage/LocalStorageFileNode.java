/*
 * Presents one local file as a FileNode. length, lastModified and delete pass a fixed cost to the
 * shared SStorageStreamBFO.bandwidth before touching the disk, and getInputStream hands out a
 * stream that is throttled by it.
 */
package de.fendalor.safe.localstorage;

import de.fendalor.safe.BandwidthInputStream;
import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;
import de.fendalor.safe.sstorage.SStorageStreamBFO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class LocalStorageFileNode extends FileNode {
  private LocalStorageDirNode parent;
  private File file;
  
  /**
   * Returned for zero-length files; File.length also gives 0 for a missing file, so a missing file
   * reads as empty instead of failing.
   */
  private final static class EmptyInputStream extends InputStream {
    public int read() {
      return -1;
    }    
  }
  
  public LocalStorageFileNode(LocalStorageDirNode parent, File f) {
    this.parent = parent;
    this.file = f;
  }

  public long length() {
    SStorageStreamBFO.bandwidth.ensure(100);
    return file.length();
  }

  public long lastModified() {
    SStorageStreamBFO.bandwidth.ensure(100);
    return file.lastModified();
  }

  public String getName() {
    return file.getName();
  }

  @SneakyThrows
  public InputStream getInputStream() {
    // This check passes no cost to the bandwidth, unlike length().
    if (file.length() == 0) {
      return new EmptyInputStream();
    }
    try {
      return new BandwidthInputStream(new FileInputStream(file), SStorageStreamBFO.bandwidth);
    }
    catch (IOException e) {
      // The new message adds the absolute path so the failure names the file.
      throw new IOException(e.getMessage() + "(" + file.getAbsolutePath() + ")");
    }
  }

  public void delete() {
    SStorageStreamBFO.bandwidth.ensure(200);
    file.delete();
  }

  public File getFile() {
    return file;
  }

  public DirNode getParent() {
    return parent;
  }
}
