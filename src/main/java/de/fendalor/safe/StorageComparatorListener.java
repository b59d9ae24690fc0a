package de.fendalor.safe;

import de.fendalor.swingext.progress.TaskHandle;

import java.io.IOException;

/**
 * Receives the differences that a StorageComparator finds between the left (source) and the right
 * (target) tree.
 */
public interface StorageComparatorListener {
    /** The file is only in the right tree. */
    public void newFile(StorageComparator.State state, FileNode file);

    /** The dir is only in the right tree. */
    public void newDir(StorageComparator.State state, DirNode dir);

    /** The file is only in the left tree. */
    public void deletedFile(StorageComparator.State state, FileNode file);

    /** The dir is only in the left tree. */
    public void deletedDir(TaskHandle handle, StorageComparator.State state, DirNode dir);

    public void fileBecomesDir(StorageComparator.State state, FileNode left, DirNode right);

    public void dirBecomesFile(TaskHandle handle, StorageComparator.State state, DirNode left, FileNode right);

    /** Both files differ in length or modification time. */
    public void changedFile(StorageComparator.State state, FileNode left, FileNode right);

    public void exceptionOccured(IOException exc);
}
