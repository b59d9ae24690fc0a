/*
 * Keeps the list of root directory versions of a storage file as an array of DirBFO references,
 * written as an int count followed by one offset per version. A new version is appended either as
 * a root with an empty entry list or as a root pointing at the latest version's entry list. Each
 * new root is named with the current date and time in the default locale's format. Changes replace
 * the array and mark the object modified.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.binfile.StringBFO;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;

/**
 * Holds references to all versions of the root directory of a binary storage
 * file.
 * 
 */
public class ListDirBFO extends BinaryFileObject {

    private BinaryFileRef<DirBFO>[] versionRefs = new BinaryFileRef[0];

    public ListDirBFO(BinaryFile file) {
        super(file);
    }

    public void write() throws IOException {
        RandomAccessFile out = getFile().getFile();
        long[] offsets = new long[versionRefs.length];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = versionRefs[i].getOffset();
        }
        out.writeInt(versionRefs.length);
        for (int i = 0; i < versionRefs.length; i++) {
            out.writeLong(offsets[i]);
        }
    }

    /**
     * The count is an int in every file version here, and each version ref is registered with this
     * list as it is read.
     */
    public void read() throws IOException {
        RandomAccessFile in = getFile().getFile();
        final int count = in.readInt();
        versionRefs = new BinaryFileRef[count];
        for (int i = 0; i < count; i++) {
            final long offset = in.readLong();
            versionRefs[i] = new BinaryFileRef<DirBFO>(this, offset,
                    DirBFO.class);
            versionRefs[i].register(this);
        }
    }

    public int getVersionCount() {
        return versionRefs.length;
    }

    /**
     * The new root's entry ref points at the same FileListBFO offset as the last version rather
     * than at a copy. With no versions yet, reading versionRefs[length - 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public DirBFO cloneLastVersion() {
        modified();
        BinaryFileRef<DirBFO>[] newVersions = new BinaryFileRef[versionRefs.length + 1];
        System.arraycopy(versionRefs, 0, newVersions, 0, versionRefs.length);

        String s = DateFormat.getDateTimeInstance().format(new Date());
        DirBFO newRoot = new DirBFO(getFile(), new StringBFO(getFile(), s)
                .getReference(), new BinaryFileRef<FileListBFO>(getFile(),
                versionRefs[versionRefs.length - 1].getObj().getEntries()
                        .getReference().getOffset(), FileListBFO.class));
        newRoot.getReference().register(this);

        newVersions[newVersions.length - 1] = newRoot.getReference();
        versionRefs = newVersions;
        return newRoot;
    }

    /**
     * Appends a root with an empty FileListBFO, e.g. 2 versions become 3 with the new one at index
     * 2; this also works when there are no versions yet.
     */
    public DirBFO addVersion() {
        modified();
        BinaryFileRef<DirBFO>[] newVersions = new BinaryFileRef[versionRefs.length + 1];
        System.arraycopy(versionRefs, 0, newVersions, 0, versionRefs.length);

        String s = DateFormat.getDateTimeInstance().format(new Date());
        DirBFO newRoot = new DirBFO(getFile(), new StringBFO(getFile(), s)
                .getReference(), new FileListBFO(getFile()).getReference());
        newRoot.getReference().register(this);

        newVersions[newVersions.length - 1] = newRoot.getReference();
        versionRefs = newVersions;
        return newRoot;
    }

    /**
     * idx must lie between 0 and getVersionCount() - 1; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public BinaryFileRef<DirBFO> getVersion(int idx) {
        return versionRefs[idx];
    }

    @Override
    public void prePersist() {
        for (int i = 0; i < versionRefs.length; i++) {
            versionRefs[i].persist();
        }
    }

    /**
     * Prints this object's line, then dumps each version's tree with indent plus two spaces.
     */
    public void dump(String indent) {
        String s = "ListDirBFO@" + getReference().getOffset()
                + (isModified() ? "*" : "-");
        System.out.println(s);
        for (int i = 0; i < versionRefs.length; i++) {
            versionRefs[i].getObj().dump(indent + "  ");
        }
    }

    /**
     * Copies every version ref into dest, keeping the version order.
     */
    @Override
    public ListDirBFO copy(BinaryFile dest) throws IOException {
        ListDirBFO newObj = new ListDirBFO(dest);
        newObj.versionRefs = new BinaryFileRef[versionRefs.length];
        for (int i = 0; i < versionRefs.length; i++) {
            newObj.versionRefs[i] = versionRefs[i].copy(dest);
        }
        return newObj;
    }

}
