/*
 * Presents a local directory as a DirNode. listFiles turns its entries into child directory and
 * file nodes that share the same exclude list, and createDir, deleteEmpty and copy change the
 * disk. Metadata operations first pass a fixed cost to the shared SStorageStreamBFO.bandwidth, and
 * file writes go through it too. copy takes FileNodes from any storage and writes each one into
 * this directory, reporting progress on the TaskHandle.
 */
package de.fendalor.safe.localstorage;

import de.fendalor.safe.BandwidthOutputStream;
import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;
import de.fendalor.safe.FileOrDirNode;
import de.fendalor.safe.Utils;
import de.fendalor.safe.sstorage.BufferMem;
import de.fendalor.safe.sstorage.SStorageStreamBFO;
import de.fendalor.swingext.progress.TaskHandle;

import java.beans.ExceptionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import lombok.SneakyThrows;

public class LocalStorageDirNode extends DirNode {
  private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/localstorage/Bundle"); // NOI18N
  private LocalStorageDirNode parent;
  private File file;
  private List<File> excludes;
  
  public LocalStorageDirNode(LocalStorageDirNode parent, File f, List<File> dontCopy) {
    this.parent = parent;
    this.file = f;
    this.excludes = dontCopy;
  }

  public FileOrDirNode[] listFiles() throws IOException {
    File[] files = file.listFiles();
    // File.listFiles gives null when the path is not a readable directory, and that null is
    // returned to the caller unchanged.
    if (files == null) {
      return null;
    }
    // The cost is 512 per entry, so a directory of 10 entries passes 5120 before any entry is
    // examined.
    SStorageStreamBFO.bandwidth.ensure(files.length<<9);
    List<FileOrDirNode> result = new ArrayList<FileOrDirNode>(files.length);
    for (int i = 0; i < files.length; ++i) {
      // Entries whose canonical path differs from the listed path, such as symbolic links, are
      // skipped; getCanonicalFile may throw IOException.
      if (!files[i].getCanonicalFile().equals(files[i])) {
        continue;
      }
      // File.equals compares paths as written, so excludes must use the same path form as this
      // directory plus the child name.
      if (excludes.contains(files[i])) {
        continue;
      }
      if (files[i].isDirectory()) {
        result.add(new LocalStorageDirNode(this, files[i], excludes));
      }
      else {
        result.add(new LocalStorageFileNode(this, files[i]));
      }
    }
    return result.toArray(new FileOrDirNode[result.size()]);
  }

  protected void deleteEmpty() throws IOException {
    SStorageStreamBFO.bandwidth.ensure(200);
    // File.delete fails on a directory that still has entries, which turns into this IOException.
    if (!file.delete()) {
      throw new IOException(MessageFormat.format(bundle.getString("CannotDeleteDir"), new Object[] {file}));
    }
  }

  public String getName() {
    return file.getName();
  }

  public File getFile() {
    return file;
  }

  public DirNode createDir(String dirName) throws IOException {
    File dir = new File(file, dirName);
    SStorageStreamBFO.bandwidth.ensure(200);
    // mkdir also fails when the name already exists or the parent is gone.
    if (!dir.mkdir()) {
      throw new IOException(MessageFormat.format(bundle.getString("CannotCreateDir"), new Object[] {dir}));
    }
    return new LocalStorageDirNode(this, dir, excludes);
  }

  public DirNode getParent() {
    return parent;
  }

  @SneakyThrows
  public void copy(TaskHandle handle, FileNode[] nodes, ExceptionListener el) {
    handle.setAmount(nodes.length);
    handle.setCancellable(true);
    
    handle.start();
    
    // The buffer comes from a shared pool and goes back in finally, even when a copy throws.
    byte[] buffer = BufferMem.getInstance().acquireBuffer(1048576);
    try {
      // Cancellation is checked before each file, so the file being copied is finished first;
      // complete is still called after a cancel.
      for (int i = 0; i < nodes.length && !handle.isCancelled(); ++i) {
        File newFile = new File(file, nodes[i].getName());
        
        // An existing file with the same name is overwritten; writes are throttled by the shared
        // bandwidth. Both streams are closed even when the copy fails.
        try (OutputStream out = new BandwidthOutputStream(new FileOutputStream(newFile), SStorageStreamBFO.bandwidth);
             InputStream in = nodes[i].getInputStream()) {
          Utils.copyStream(in, out, buffer);
        }
        handle.done(1);
      }
    } 
    finally {
      BufferMem.getInstance().releaseBuffer(buffer);
    }
    
    handle.complete();
  }
}
