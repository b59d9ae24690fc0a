/*
 * File node over a FileBFO: length, time and name come from the stored record, while reading and
 * deleting go to the storage reached through the parent directory node. That parent is also the
 * directory whose DirBFO loses the entry on delete.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;

import java.io.InputStream;

public class SStorageFileNode
        extends FileNode {
    private SStorageDirNode dirNode;

    private FileBFO data;

    public SStorageFileNode(SStorageDirNode dirNode, FileBFO data) {
        this.dirNode = dirNode;
        this.data = data;
    }

    @Override
    public long length() {
        return data.getLength();
    }

    @Override
    public long lastModified() {
        return data.lastModified();
    }

    @Override
    public DirNode getParent() {
        return dirNode;
    }

    @Override
    public String getName() {
        return data.getName();
    }

    @Override
    public InputStream getInputStream() {
        return dirNode.getStorage().getInputStream(this);
    }

    @Override
    public void delete() {
        dirNode.getStorage().delete(this);
    }

    public FileBFO getData() {
        return data;
    }
}
