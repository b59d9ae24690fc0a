/*
 * Storage that can also record deleted files and directories, through two abstract hooks.
 */
package de.fendalor.safe;

public abstract class DiffStorage extends Storage {
    public abstract void addDeletedFile(FileNode deletedFile);
    public abstract void addDeletedDir(DirNode deletedDir);    
}
