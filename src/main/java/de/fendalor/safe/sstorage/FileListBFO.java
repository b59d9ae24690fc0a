/*
 * Holds the contents of one directory as two arrays of references, one to FileBFO entries and one
 * to DirBFO subdirectories. On disk it is a count and that many offsets for files, then a count
 * and offsets for directories; files older than format version 3 use unsigned 16-bit counts, later
 * ones 32-bit ints. Each change builds a new array one or more slots larger or smaller, swaps it
 * in and marks the object modified. prePersist persists every referenced entry so that write() can
 * store their offsets.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.FileNode;
import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.binfile.StringBFO;
import de.fendalor.swingext.progress.TaskHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

/**
 * Object in a binary file that has references to FileBFO and DirBFO objects.
 * 
 */
public class FileListBFO extends BinaryFileObject {

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle("de/fendalor/safe/sstorage/Bundle");

    /**
     * Both arrays start empty, so a new list writes two zero counts; the code here never changes
     * an array in place, it only replaces it.
     */
    private BinaryFileRef<FileBFO>[] fileRefs = new BinaryFileRef[0];

    private BinaryFileRef<DirBFO>[] dirRefs = new BinaryFileRef[0];

    public FileListBFO(BinaryFile file) {
        super(file);
    }

    /**
     * Writes an int file count, one long offset per file, then an int directory count and the
     * directory offsets, using the int counts whatever version the file was read with.
     */
    public void write() throws IOException {
        RandomAccessFile out = getFile().getFile();
        long[] fOffs = new long[getFiles().length];
        for (int i = 0; i < fOffs.length; i++) {
            fOffs[i] = getFiles()[i].getOffset();
        }
        long[] dOffs = new long[getDirs().length];
        for (int i = 0; i < dOffs.length; i++) {
            dOffs[i] = getDirs()[i].getOffset();
        }
        out.writeInt(getFiles().length);
        for (int i = 0; i < getFiles().length; i++) {
            out.writeLong(fOffs[i]);
        }
        out.writeInt(getDirs().length);
        for (int i = 0; i < getDirs().length; i++) {
            out.writeLong(dOffs[i]);
        }
    }

    public void read() throws IOException {
        // The cast requires this list to belong to an SStorageBinaryFile, whose version field
        // selects the width of the counts.
        byte version = ((SStorageBinaryFile) getFile()).version;
        RandomAccessFile in = getFile().getFile();
        int count;
        // versions before 3 store counts as unsigned shorts
        if (version < 3) {
            // An unsigned short limits each array in these older files to 65535 entries.
            count = in.readUnsignedShort();
        } else {
            count = in.readInt();
        }
        fileRefs = new BinaryFileRef[count];
        for (int i = 0; i < count; i++) {
            final long offset = in.readLong();
            fileRefs[i] = new BinaryFileRef<FileBFO>(this, offset,
                    FileBFO.class);
        }

        if (version < 3) {
            count = in.readUnsignedShort();
        } else {
            count = in.readInt();
        }
        dirRefs = new BinaryFileRef[count];
        for (int i = 0; i < count; i++) {
            final long offset = in.readLong();
            dirRefs[i] = new BinaryFileRef<DirBFO>(this, offset, DirBFO.class);
        }
    }

    /**
     * Creates a subdirectory with its own name string and an empty FileListBFO, registers it with
     * this list and appends it after the existing ones, e.g. 2 refs grow to 3 with the new one at
     * index 2. Names are not compared, so duplicates are accepted.
     */
    public DirBFO addDir(String name) {
        modified();
        BinaryFileRef<DirBFO>[] newDirs = new BinaryFileRef[dirRefs.length + 1];
        System.arraycopy(dirRefs, 0, newDirs, 0, dirRefs.length);
        DirBFO newDir = new DirBFO(getFile(), new StringBFO(getFile(), name)
                .getReference(), new FileListBFO(getFile()).getReference());
        newDir.getReference().register(this);
        newDirs[newDirs.length - 1] = newDir.getReference();
        dirRefs = newDirs;
        return newDir;
    }

    /**
     * Returns the internal array, not a copy; because changes replace the array, an array obtained
     * earlier keeps the old contents.
     */
    public BinaryFileRef<FileBFO>[] getFiles() {
        return fileRefs;
    }

    public BinaryFileRef<DirBFO>[] getDirs() {
        return dirRefs;
    }

    /**
     * Appends newFiles to this directory, reporting one unit of progress per file. The array is
     * sized for all new files up front, and each file is stored either as a zip entry through
     * storage or as a stream inside this file, depending on the storage's default format.
     */
    public void copy(TaskHandle task, FileNode[] newFiles,
            SStorage storage) {
        task.setAmount(newFiles.length);
        task.setCancellable(true);
        task.start();
        modified();
        BinaryFileRef<FileBFO>[] newFileRefs = new BinaryFileRef[fileRefs.length
                + newFiles.length];
        System.arraycopy(fileRefs, 0, newFileRefs, 0, fileRefs.length);
        byte format = storage.getDefaultFormat();
        for (int i = 0; i < newFiles.length; i++) {
            // On cancel the array is trimmed to the filled slots: with 3 existing files, 4 new
            // ones and cancellation at i = 2, the 7-slot array is cut to 5, keeping indices 0 to
            // 4.
            if (task.isCancelled()) {
                task.complete();
                final int length = fileRefs.length + i;
                BinaryFileRef<FileBFO>[] newFileRefs2 = new BinaryFileRef[length];
                System.arraycopy(newFileRefs, 0, newFileRefs2, 0, newFileRefs2.length);
                newFileRefs = newFileRefs2;
                break;
            }

            // Both FileBFO constructors used below close this stream once its data has been
            // stored.
            final InputStream inputStream = newFiles[i].getInputStream();
            FileBFO newF;
            if (format == FileBFO.FORMAT_EXTERNAL_ZIP) {
                newF = new FileBFO(getFile(), newFiles[i].getName(),
                        newFiles[i].getFullName(), newFiles[i].length(),
                        newFiles[i].lastModified(), inputStream, storage);
            } else {
                newF = new FileBFO(getFile(), newFiles[i].getName(),
                        newFiles[i].length(), newFiles[i].lastModified(),
                        format, inputStream);
            }

            // The new entry's ref is registered with this list and placed after the existing
            // files, so the old entries keep their indices.
            newF.getReference().register(this);
            newFileRefs[i + fileRefs.length] = newF.getReference();

            task.done(1);
        }
        // The array is swapped in only after the loop, so fileRefs never holds unfilled slots.
        fileRefs = newFileRefs;

        task.complete();
    }

    /**
     * Finds the entry whose offset equals that of the node's data and rebuilds the array without
     * it. modified() runs before the checks, so the list is marked changed even when an empty list
     * or a missing match throws InternalError.
     */
    public void delete(SStorageFileNode sfn) {
        modified();
        if (fileRefs.length == 0) {
            throw new InternalError(bundle.getString("NoFiles"));
        }
        BinaryFileRef<FileBFO>[] newFileRefs = new BinaryFileRef[fileRefs.length - 1];
        int index = -1;
        // The loop does not stop at a match, so if two refs shared an offset the last one would be
        // removed.
        for (int i = 0; i < fileRefs.length; i++) {
            if (fileRefs[i].getOffset() == sfn.getData().getReference()
                    .getOffset()) {
                index = i;
            }
        }
        if (index == -1) {
            throw new InternalError(bundle.getString("NotInThisDir"));
        }
        // With 4 entries and index 1, entry 0 is kept, and entries 2 and 3 move to positions 1
        // and 2.
        System.arraycopy(fileRefs, 0, newFileRefs, 0, index);
        System.arraycopy(fileRefs, index + 1, newFileRefs, index,
                fileRefs.length - index - 1);
        fileRefs = newFileRefs;
    }

    /**
     * Removes a subdirectory ref by matching offsets, the same way delete does for files; only the
     * ref is dropped from this list.
     */
    public void deleteEmpty(SStorageDirNode sfn) {
        modified();
        if (dirRefs.length == 0) {
            throw new InternalError(bundle.getString("NoSubDirs"));
        }
        BinaryFileRef<DirBFO>[] newDirRefs = new BinaryFileRef[dirRefs.length - 1];
        int index = -1;
        for (int i = 0; i < dirRefs.length; i++) {
            if (dirRefs[i].getOffset() == sfn.getData().getReference()
                    .getOffset()) {
                index = i;
            }
        }
        if (index == -1) {
            throw new InternalError(bundle.getString("DirNotInThisDir"));
        }
        System.arraycopy(dirRefs, 0, newDirRefs, 0, index);
        System.arraycopy(dirRefs, index + 1, newDirRefs, index,
                dirRefs.length - index - 1);
        dirRefs = newDirRefs;
    }

    /**
     * Persists every file entry, then every subdirectory, so each has an offset before write()
     * stores it.
     */
    @Override
    public void prePersist() {
        for (int i = 0; i < fileRefs.length; i++) {
            fileRefs[i].persist();
        }

        for (int i = 0; i < dirRefs.length; i++) {
            dirRefs[i].persist();
        }
    }

    /**
     * Prints this list's line, then dumps each file and each subdirectory two spaces deeper;
     * subdirectories recurse through DirBFO.dump.
     */
    public void dump(String indent) {
        String s = indent + "FileListBFO@" + getReference().getOffset()
                + (isModified() ? "*" : "-");
        System.out.println(s);
        for (int i = 0; i < fileRefs.length; i++) {
            fileRefs[i].getObj().dump(indent + "  ");
        }
        for (int i = 0; i < dirRefs.length; i++) {
            dirRefs[i].getObj().dump(indent + "  ");
        }
    }

    /**
     * Builds a new list in dest whose refs are made by each ref's copy(dest), keeping the order of
     * files and directories.
     */
    @Override
    public BinaryFileObject copy(BinaryFile dest) throws IOException {
        FileListBFO newObj = new FileListBFO(dest);
        newObj.fileRefs = new BinaryFileRef[fileRefs.length];
        for (int i = 0; i < newObj.fileRefs.length; i++) {
            newObj.fileRefs[i] = fileRefs[i].copy(dest);
        }

        newObj.dirRefs = new BinaryFileRef[dirRefs.length];
        for (int i = 0; i < newObj.dirRefs.length; i++) {
            newObj.dirRefs[i] = dirRefs[i].copy(dest);
        }
        return newObj;
    }

}
