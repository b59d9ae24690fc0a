/*
 * Stores one directory as two references into the binary file: one to a StringBFO holding its name
 * and one to a FileListBFO holding its files and subdirectories. Adding, copying in and deleting
 * entries are all forwarded to that list. On disk the record is just the two offsets, name first,
 * and prePersist persists both referenced objects so that write() can store their offsets.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.FileNode;
import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.binfile.StringBFO;
import de.fendalor.swingext.progress.TaskHandle;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Represents a directory in a binary storage file
 * 
 */
public class DirBFO extends BinaryFileObject {

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle("de/fendalor/safe/sstorage/Bundle");

    private BinaryFileRef<StringBFO> nameRef;

    private BinaryFileRef<FileListBFO> entriesRef;

    /**
     * Builds a directory named "unknown" with a new, empty entry list; both referenced objects are
     * registered with this directory.
     */
    public DirBFO(BinaryFile file) {
        super(file);

        nameRef = new StringBFO(file, "unknown").getReference();
        nameRef.register(this);

        entriesRef = new FileListBFO(file).getReference();
        entriesRef.register(this);
    }

    /**
     * Create a DirBFO with the given name and entries.
     * 
     * @param file
     *            The BinaryFile this belongs to
     * @param nameRef
     *            Reference to the directory name
     * @param entriesRef
     *            Reference to the list of files and subdirectories
     */
    public DirBFO(BinaryFile file, BinaryFileRef<StringBFO> nameRef,
            BinaryFileRef<FileListBFO> entriesRef) {
        super(file);
        this.nameRef = nameRef;
        this.nameRef.register(this);
        this.entriesRef = entriesRef;
        this.entriesRef.register(this);
    }

    public String getName() {
        return nameRef.getObj().getData();
    }

    @Override
    public void write() throws IOException {
        if (nameRef == null) {
            return;
        }
        // Two longs make up the record, the name offset then the entries offset, and read() must
        // consume them in this same order.
        getFile().getFile().writeLong(nameRef.getOffset());
        getFile().getFile().writeLong(entriesRef.getOffset());
    }

    @Override
    public void read() throws IOException {
        // The refs are rebuilt from the stored offsets in the order write() stores them.
        nameRef = new BinaryFileRef<StringBFO>(this, getFile().getFile()
                .readLong(), StringBFO.class);
        entriesRef = new BinaryFileRef<FileListBFO>(this, getFile().getFile()
                .readLong(), FileListBFO.class);
    }

    public DirBFO addDir(String name) {
        FileListBFO list = entriesRef.getObj();
        return list.addDir(name);
    }

    public FileListBFO getEntries() {
        return entriesRef.getObj();
    }

    public void copy(TaskHandle task, FileNode[] newFiles, SStorage storage) {
        entriesRef.getObj().copy(task, newFiles, storage);
    }

    public void delete(SStorageFileNode sfn) {
        entriesRef.getObj().delete(sfn);
    }

    public void deleteEmpty(SStorageDirNode sfn) {
        entriesRef.getObj().deleteEmpty(sfn);
    }

    @Override
    public String toString() {
        return super.toString() + " " + nameRef;
    }

    /**
     * Both referenced objects are persisted here so that their offsets are available when write()
     * stores them.
     */
    @Override
    public void prePersist() {
        // store name:
        nameRef.persist();

        // store listing of files and directories in this directory:
        entriesRef.persist();
    }

    /**
     * Prints "DirBFO@" with this object's offset, "*" if modified or "-" if not, and the name,
     * e.g. "DirBFO@120* docs", then dumps the entry list two spaces deeper.
     */
    public void dump(String indent) {
        String s = indent + "DirBFO@" + getReference().getOffset()
                + (isModified() ? "*" : "-") + " "
                + nameRef.getObj().getData();
        System.out.println(s);
        entriesRef.getObj().dump(indent + "  ");
    }

    /**
     * Each ref is copied into dest, and FileListBFO.copy copies its own file and directory refs
     * the same way, so copying a directory walks down the tree.
     */
    @Override
    public BinaryFileObject copy(BinaryFile dest) throws IOException {
        return new DirBFO(dest, nameRef.copy(dest), entriesRef.copy(dest));
    }

}
