/*
 * Exposes a local directory as Storage, rooted at a parentless LocalStorageDirNode that carries
 * the excluded files down; close has nothing to release.
 */
package de.fendalor.safe.localstorage;

import de.fendalor.safe.DirNode;
import de.fendalor.safe.Storage;

import java.io.File;
import java.util.List;

public class LocalStorage extends Storage {
  private LocalStorageDirNode root;
  
  public LocalStorage(File dir, List<File> dontCopy) {
    root = new LocalStorageDirNode(null, dir, dontCopy);
  }
  
  public DirNode getRoot() {
    return root;
  }

  @Override
  public void close() {
  }
}
