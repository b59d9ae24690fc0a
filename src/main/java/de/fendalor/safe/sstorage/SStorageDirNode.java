/*
 * Directory node of an SStorage version tree that holds no logic of its own. Creating
 * subdirectories, listing, copying into it and deleting it are passed to the storage, which works
 * on the node's DirBFO and persists it. The root node has a null parent, and every other node is
 * built by its storage when a parent is listed or a directory is created.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;
import de.fendalor.safe.FileOrDirNode;
import de.fendalor.swingext.progress.TaskHandle;

import java.beans.ExceptionListener;

public class SStorageDirNode extends DirNode {
    private SStorage storage;

    private SStorageDirNode parent;

    private DirBFO data;

    public SStorageDirNode(SStorage storage, SStorageDirNode parent, DirBFO dirBfo) {
        this.storage = storage;
        this.parent = parent;
        this.data = dirBfo;
    }

    @Override
    public DirNode createDir(String name) {
        return storage.createDir(this, name);
    }

    @Override
    public void copy(TaskHandle handle, FileNode[] source, ExceptionListener exceptionListener) {
        storage.copy(handle, this, source);
    }

    @Override
    public FileOrDirNode[] listFiles() {
        return storage.listFiles(this);
    }

    @Override
    public DirNode getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return data.getName();
    }

    @Override
    protected void deleteEmpty() {
        storage.deleteEmpty(this);
    }

    public SStorage getStorage() {
        return storage;
    }

    public DirBFO getData() {
        return data;
    }
}
