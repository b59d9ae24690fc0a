/*
 * Stores directory trees as versions in one binary file and keeps file contents either inside it,
 * plain or gzip-compressed, or in numbered zip files beside it that are named after the storage
 * file. The constructor either writes a fresh header, versions pointer and empty version list, or
 * reads them back. close writes the list, the pointer and the header again. getRoot returns null
 * until a version exists or is created. Directory and file nodes call back into this class, which
 * changes the parent's DirBFO and persists it at once; zip entries are appended through
 * addZipEntry and read through cached ZipFile handles.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;
import de.fendalor.safe.FileOrDirNode;
import de.fendalor.safe.Storage;
import de.fendalor.safe.StorageError;
import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.binfile.RAFInputStream;
import de.fendalor.swingext.progress.TaskHandle;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SStorage extends Storage {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/sstorage/Bundle");

    /**
     * Reserve added to the estimated zip size before deciding to start a new zip file
     */
    private static final int ZIP_MIN_SIZE = 10 * 1024 * 1024;
    /**
     * Size limit of a single zip file
     */
    private static final int ZIP_MAX_SIZE = 650 * 1024 * 1024;
    /**
     * BinaryFile of this storage
     */
    private SStorageBinaryFile binaryFile;
    /**
     * Root of the version in use; null while the version list is empty.
     */
    private SStorageDirNode rootNode;
    /**
     * Version list; close stores its offset in the pointer at offset 9 of the binary file.
     */
    private ListDirBFO versions;
    private byte defaultFormat = FileBFO.FORMAT_GZIP;
    /**
     * Zip being written, or null before its first entry and after close; zipFileOut and zipCounter
     * belong to it.
     */
    private ZipOutputStream zipOut = null;
    private FileOutputStream zipFileOut = null;
    /**
     * Entries in the current zip. While it is zero no size check can start a new zip, so an entry
     * larger than the limit still gets a zip of its own.
     */
    private int entriesInZip = 0;
    private CountingOutputStream zipCounter = null;
    /**
     * Name and folder of the storage file; zip files are named baseName_N.zip in the same folder.
     */
    private String baseName;
    private File dir;
    private byte[] copyBuffer = new byte[1024 * 1024]; //Buffer for copying
    private SHeaderBFO header;

    /**
     * Appends the stream as one entry and returns the index of the zip it went into. Each new zip
     * takes the header's zip count as its index and raises the count by one, so the current zip is
     * always count minus one. The stream is read to its end but not closed, and size is used only
     * for the split check.
     */
    @SneakyThrows
    final int addZipEntry(String name, InputStream stream, long time, long size) {
        if (zipOut == null) {
            int zipFileIndex = header.getZipFilesCount();
            File file = new File(dir, baseName + '_' + zipFileIndex + ".zip");
            zipFileOut = new FileOutputStream(file);
            zipCounter = new CountingOutputStream(zipFileOut);
            header.setZipFilesCount(zipFileIndex + 1);
            zipOut = new ZipOutputStream(zipCounter);
            entriesInZip = 0;
        } else {
            // Starts a new zip when the bytes written so far, the entry size, getCENSize and the
            // 10 MB reserve pass 650 MB. Example: 600 MB written, a 45 MB entry and a getCENSize
            // of 1 MB give 600+45+1+10 = 656 > 650, so the entry goes to the next zip.
            if (entriesInZip > 0 && zipCounter.byteCount + size + zipOut.getCENSize() + ZIP_MIN_SIZE > ZIP_MAX_SIZE) {
                // Closing finishes this zip before the next one is opened under the following
                // index.
                zipOut.close();
                zipOut = null;
                zipCounter = null;
                int zipFileIndex = header.getZipFilesCount();
                File file = new File(dir, baseName + '_' + zipFileIndex + ".zip");
                zipFileOut = new FileOutputStream(file);
                zipCounter = new CountingOutputStream(zipFileOut);
                header.setZipFilesCount(zipFileIndex + 1);
                zipOut = new ZipOutputStream(zipCounter);
                entriesInZip = 0;
            }
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        zipOut.putNextEntry(entry);
        int read;
        while ((read = stream.read(copyBuffer)) != -1) {
            zipOut.write(copyBuffer, 0, read);
        }
        zipOut.closeEntry();
        entriesInZip++;
        return header.getZipFilesCount() - 1;
    }

    /**
     * ZipFile handles opened by getInputStream, keyed by zip index and kept until close.
     */
    private Map<Integer, ZipFile> openZipFiles = new HashMap<>();

    /**
     * Creates the file if it is missing and otherwise opens it; the version starts at 3, so a new
     * file is written in that format.
     */
    public SStorage(File file) throws IOException {
        boolean exists = file.exists();
        baseName = file.getName();
        dir = file.getParentFile();
        binaryFile = new SStorageBinaryFile(file);
        binaryFile.version = 3;
        header = new SHeaderBFO(binaryFile);
        if (!exists) {   // a new file
            header.persist();
            // The versions pointer holds the offset right after its own 8 bytes; the free offset
            // is then moved past the pointer before the empty list is persisted.
            long versionRef = binaryFile.getFreeOffset() + 8;
            binaryFile.getFile().seek(binaryFile.getFreeOffset());
            binaryFile.getFile().writeLong(versionRef);
            binaryFile.setFreeOffset(binaryFile.getFilePointer());
            versions = new ListDirBFO(binaryFile);
            versions.persist();
        } else {  // opening existing file
            // The header is read first so the file's own version replaces the default 3. The
            // versions pointer follows the header. A file that can't be read is closed again.
            try {
                binaryFile.getFile().seek(0);
                header.read();
                binaryFile.version = header.getVersion();

                long offset = binaryFile.getFile().readLong();
                versions = new ListDirBFO(binaryFile);
                binaryFile.getFile().seek(offset);
                versions.read();
            } catch (IOException e) {
                binaryFile.close();
                throw e;
            }
        }
        // An existing file opens on its newest version.
        if (versions.getVersionCount() != 0) {
            rootNode = new SStorageDirNode(this, null, versions.getVersion(versions.getVersionCount() - 1).getObj());
        }
    }

    /**
     * Only format version 3 is written; for any other version close skips all writes.
     */
    public boolean isReadonly() {
        return header.getVersion() != 3;
    }

    public void setDefaultFormat(byte defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public byte getDefaultFormat() {
        return defaultFormat;
    }

    /**
     * Makes a new root current: the first version gets a fresh root from addVersion, and later
     * ones start from cloneLastVersion whatever switchToVersion chose.
     */
    public void createNewVersion() {
        if (versions.getVersionCount() != 0) {
            // if version is not first
            rootNode = new SStorageDirNode(this, null, versions.cloneLastVersion());
        } else {
            // if version is the first
            DirBFO rootDirBFO = versions.addVersion();
            rootNode = new SStorageDirNode(this, null, rootDirBFO);
        }
    }

    /**
     * Makes the version at this index current; nodes taken from the old root keep their own
     * DirBFOs.
     */
    public void switchToVersion(int version) {
        rootNode = new SStorageDirNode(this, null, versions.getVersion(version).getObj());
    }

    public ListDirBFO getVersions() {
        return versions;
    }

    @Override
    public DirNode getRoot() {
        return rootNode;
    }

    @Override
    public void close() throws IOException {
        try {
            // The list is persisted before its offset is stored, so the pointer at offset 9 holds
            // the offset after persisting. The header is written last. A read-only file of an older
            // version, whose pointer follows a shorter header, is left as it is. The binary file
            // and the zips are closed even if a write fails.
            if (!isReadonly()) {
                versions.persist();
                binaryFile.getFile().seek(9);
                binaryFile.getFile().writeLong(versions.getReference().getOffset());
                binaryFile.getFile().seek(0);
                header.write();
            }
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorWritingFile"), ioe);
        } finally {
            // After the binary file, the zip being written and all cached read handles are closed,
            // and the cache is emptied.
            binaryFile.close();
            if (zipOut != null) {
                zipOut.close();
                zipCounter = null;
                entriesInZip = 0;
            }
            for (ZipFile zipFile : openZipFiles.values()) {
                zipFile.close();
            }
            openZipFiles.clear();
        }
    }

    /**
     * Removes the directory from its parent and persists the parent; the node must have a parent,
     * so it can't be the root, whose parent is null.
     */
    public void deleteEmpty(SStorageDirNode dirNode) {
        try {
            if (false) throw new IOException();
            SStorageDirNode parent = (SStorageDirNode) dirNode.getParent();
            parent.getData().deleteEmpty(dirNode);
            parent.getData().persist();
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorDeletingDir"), ioe);
        }
    }

    /**
     * Removes the file from its parent directory and persists that directory at once.
     */
    public void delete(SStorageFileNode fileNode) {
        try {
            if (false) throw new IOException();
            SStorageDirNode parent = (SStorageDirNode) fileNode.getParent();
            parent.getData().delete(fileNode);
            parent.getData().persist();
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorDeletingFile"), ioe);
        }
    }

    /**
     * Picks the stream by the file's stored format. Plain data is read from its offset in the
     * binary file and gzip data through a length-limited inflater. External data comes from the
     * zip whose index the file records, under the file's full name. IOExceptions, such as an entry
     * missing from its zip, are rethrown unchecked through SneakyThrows.
     */
    @SneakyThrows
    public InputStream getInputStream(SStorageFileNode fileNode) {
        switch (fileNode.getData().getFormat()) {
            case FileBFO.FORMAT_PLAIN:
                return new RAFInputStream(binaryFile.getFile(), fileNode.getData().getData().getReference().getOffset());
            case FileBFO.FORMAT_GZIP:
                try {
                    // GZIPInputStream reads on into a gzip stream stored right after this one, so the
                    // data ends after the file's length.
                    final long length = fileNode.getData().getLength();
                    return new FilterInputStream(new GZIPInputStream(new RAFInputStream(binaryFile.getFile(), fileNode.getData().getData().getReference().getOffset()))) {
                        private long left = length;

                        // Goes through the bulk read so the length limit holds here too; masking
                        // gives 0..255, which keeps byte 255 apart from -1.
                        public int read() throws IOException {
                            byte[] b = new byte[1];
                            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
                        }

                        public int read(byte[] b, int off, int len) throws IOException {
                            if (left <= 0)
                                return -1;
                            // Never asks for more than is left. Example: with length 5 and a
                            // request of 1024, min gives 5, left becomes 0, and the next call
                            // returns -1 without reading the following stream.
                            int n = super.read(b, off, (int) Math.min(len, left));
                            if (n > 0)
                                left -= n;
                            return n;
                        }
                    };
                } catch (IOException ioe) {
                    throw new StorageError(bundle.getString("ErrorOpeningFile"), ioe);
                }
            case FileBFO.FORMAT_EXTERNAL_ZIP:
                int zipFileIndex = fileNode.getData().getZipFileIndex();
                // Each zip is opened once and reused for later reads from it.
                ZipFile zipFile = openZipFiles.get(zipFileIndex);
                if (zipFile == null) {
                    File file = new File(dir, baseName + '_' + zipFileIndex + ".zip");
                    zipFile = new ZipFile(file);
                    openZipFiles.put(zipFileIndex, zipFile);
                }
                ZipEntry entry = zipFile.getEntry(fileNode.getFullName());
                if (entry == null) {
                    throw new IOException(MessageFormat.format(bundle.getString("FileNotFoundInZip"), fileNode.getFullName(), zipFile.getName()));
                }
                return zipFile.getInputStream(entry);
        }
        return null;
    }

    /**
     * Adds the directory to the parent's DirBFO, persists the parent and returns a node for the
     * new directory.
     */
    public SStorageDirNode createDir(SStorageDirNode parent, String name) {
        try {
            if (false) throw new IOException();
            DirBFO parentDir = parent.getData();
            DirBFO newDir = parentDir.addDir(name);
            parentDir.persist();
            return new SStorageDirNode(this, parent, newDir);
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorCreatingDir"), ioe);
        }
    }

    /**
     * Builds fresh nodes on each call, files first and directories after them: with 2 files and 3
     * dirs, files fill 0..1 and dirs fill 2..4.
     */
    public FileOrDirNode[] listFiles(SStorageDirNode parent) {
        try {
            if (false) throw new IOException();
            FileListBFO list = parent.getData().getEntries();
            BinaryFileRef<DirBFO>[] dirs = list.getDirs();
            BinaryFileRef<FileBFO>[] files = list.getFiles();
            FileOrDirNode[] result = new FileOrDirNode[dirs.length + files.length];
            for (int i = 0; i < files.length; i++) {
                FileBFO file = files[i].getObj();
                result[i] = new SStorageFileNode(parent, file);
            }
            for (int i = 0; i < dirs.length; i++) {
                DirBFO dir = dirs[i].getObj();
                result[files.length + i] = new SStorageDirNode(this, parent, dir);
            }
            return result;
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorListingFiles"), ioe);
        }
    }

    /**
     * DirBFO.copy copies the nodes and reports progress on the handle; the parent is persisted
     * once afterwards, for all nodes together.
     */
    public void copy(TaskHandle handle, SStorageDirNode parent, FileNode[] nodes) {
        DirBFO dirBFO = parent.getData();
        dirBFO.copy(handle, nodes, this);
        try {
            if (false) throw new IOException();
            dirBFO.persist();
        } catch (IOException ioe) {
            throw new StorageError(bundle.getString("ErrorCopyingFile2"), ioe);
        }
    }

    public BinaryFile getFile() {
        return binaryFile;
    }

    public void dump(String prefix) {
        System.out.println(prefix + "storage " + binaryFile);
        versions.dump(prefix + "  ");
    }

    /**
     * Writes every version into a new storage file and closes it, which stores the versions
     * pointer and header there; this storage stays open and unchanged.
     */
    public void saveTo(File file) throws IOException {
        SStorage newStorage = new SStorage(file);
        // 17 is the pointer's offset 9 plus its 8 bytes, so the copied data starts right after the
        // pointer.
        newStorage.getFile().setFreeOffset(17); // header is reserved
        ListDirBFO newVersions = versions.copy(newStorage.getFile());
        // With the copy swapped in, close writes the copy's offset as the versions pointer.
        newStorage.versions = newVersions;
        newVersions.persist();
        newStorage.close();
    }
}
