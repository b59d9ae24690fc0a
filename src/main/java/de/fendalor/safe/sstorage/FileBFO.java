package de.fendalor.safe.sstorage;

import de.fendalor.grapebackup.GBUtils;
import de.fendalor.safe.binfile.BinaryFile;
import de.fendalor.safe.binfile.BinaryFileObject;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.binfile.StreamBFO;
import de.fendalor.safe.binfile.StringBFO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A binary part of the Safe storage file. Contains meta-data about the stored
 * file and a reference to the actual data
 * 
 */
public class FileBFO extends BinaryFileObject {

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle("de/fendalor/safe/sstorage/Bundle");

    /**
     * Format codes are stored as a single byte. read() and copy() treat any other value as a
     * corrupted file.
     */
    public static final byte FORMAT_PLAIN = 0;

    public static final byte FORMAT_GZIP = 1;

    public static final byte FORMAT_EXTERNAL_ZIP = 2;

    private BinaryFileRef<StringBFO> nameRef;

    /**
     * The original, uncompressed length, even when the data is stored compressed.
     */
    private long length;

    private long lastModifiedTime;

    private byte format;

    private BinaryFileRef<StreamBFO> dataRef;

    /**
     * Only meaningful for FORMAT_EXTERNAL_ZIP. For the other formats dataRef locates the data.
     */
    private int zipFileIndex;

    /**
     * Create a dummy FileBFO. Can be filled with data later.
     */
    public FileBFO(BinaryFile file) {
        super(file);

        nameRef = new StringBFO(file, "unknown").getReference();
        nameRef.register(this);

        dataRef = new StreamBFO(file).getReference();
        dataRef.register(this);
    }

    /**
     * Create a new FileBFO in external zip format referring to an existing
     * zip entry.
     * 
     * @param file
     *            The binary file this FileBFO belongs to
     * @param name
     *            The file name
     * @param length
     *            The original (uncompressed) length of the file data
     * @param lastModifiedTime
     *            last modification time stamp of the file
     * @param zipEntryIndex
     *            Index of the zip entry holding the data
     */
    public FileBFO(BinaryFile file, String name, long length,
            long lastModifiedTime, int zipEntryIndex) {
        // dataRef stays null for this format, so getData() cannot be used. The data is found only
        // through zipFileIndex.
        super(file);

        nameRef = new StringBFO(file, name).getReference();
        nameRef.register(this);

        this.length = length;
        this.lastModifiedTime = lastModifiedTime;

        this.format = FORMAT_EXTERNAL_ZIP;
        this.zipFileIndex = zipEntryIndex;
    }

    public FileBFO(BinaryFile file, String name, long length,
            long lastModifiedTime, byte format, InputStream fData) {
        // fData is always closed, even if storing the data fails. A failure while closing is only
        // logged.
        super(file);

        // This constructor stores the bytes as a stream in the binary file, so it cannot produce
        // the zip-entry format.
        assert (format != FORMAT_EXTERNAL_ZIP);

        try {
            // store data:
            dataRef = new SStorageStreamBFO(getFile(), fData).getReference();
        } finally {
            try {
                fData.close();
            } catch (IOException e) {
                GBUtils.LOG.warning(e.getMessage());
            }
        }

        nameRef = new StringBFO(file, name).getReference();
        nameRef.register(this);

        this.length = length;
        this.lastModifiedTime = lastModifiedTime;

        this.format = format;

        // dataRef is registered last, after the stream has been fully stored and fData closed.
        dataRef.register(this);
    }

    /**
     * Create a new FileBFO for the specified file. The data is added as a zip
     * entry. This version is for external zip storage format.
     * 
     * @param f
     *            The binary file this FileBFO belongs to
     * @param name
     *            The file name
     * @param fullName
     *            The full name of the file
     * @param length
     *            The original (uncompressed) length of the file data
     * @param lastModified
     *            last modification time stamp of the file
     * @param fData
     *            The file data; closed afterwards
     * @param ss
     *            The storage receiving the zip entry
     */
    public FileBFO(BinaryFile f, String name, String fullName, long length,
            long lastModified, InputStream fData, SStorage ss) {
        // The data goes into a zip entry of ss, and only the returned entry index is kept. fData
        // is closed in any case.
        super(f);

        nameRef = new StringBFO(f, name).getReference();
        nameRef.register(this);

        this.length = length;
        this.lastModifiedTime = lastModified;

        this.format = FORMAT_EXTERNAL_ZIP;

        try {
            this.zipFileIndex = ss
                    .addZipEntry(fullName, fData, lastModified, length);
        } finally {
            try {
                fData.close();
            } catch (IOException e) {
                GBUtils.LOG.warning(e.getMessage());
            }
        }
    }

    /**
     * Record layout: name offset, length, last-modified time (three longs), the format byte, then
     * one long. That long is the zip entry index for external zip and the data stream offset
     * otherwise, giving 33 bytes in all.
     */
    public void write() throws IOException {
        RandomAccessFile out = getFile().getFile();
        long dataLocation;
        if (format == FORMAT_EXTERNAL_ZIP) {
            dataLocation = zipFileIndex;
        } else {
            dataLocation = dataRef.getOffset();
        }
        out.writeLong(nameRef.getOffset());
        out.writeLong(length);
        out.writeLong(lastModifiedTime);
        out.writeByte(format);
        out.writeLong(dataLocation);
    }

    public void read() throws IOException {
        RandomAccessFile in = getFile().getFile();
        // Fields are read in exactly the order write() stored them.
        nameRef = new BinaryFileRef<StringBFO>(this, in.readLong(),
                StringBFO.class);
        this.length = in.readLong();
        this.lastModifiedTime = in.readLong();
        this.format = in.readByte();
        switch (this.format) {
        case FORMAT_PLAIN:
            dataRef = new BinaryFileRef<StreamBFO>(this, in.readLong(),
                    StreamBFO.class);
            break;

        case FORMAT_GZIP:
            dataRef = new BinaryFileRef<StreamBFO>(this, in.readLong(),
                    StreamBFO.class);
            break;

        case FORMAT_EXTERNAL_ZIP:
            // The index is stored as a long but narrowed to int, matching the int field.
            zipFileIndex = (int) in.readLong();
            break;

        default:
            // An unknown format byte aborts reading and reports the offending value.
            String s = MessageFormat.format(bundle.getString("CorruptedFile"),
                    new Byte(this.format));
            throw new IOException(s);
        }
    }

    public String getName() {
        return nameRef.getObj().getData();
    }

    public long getLength() {
        return length;
    }

    public long lastModified() {
        return lastModifiedTime;
    }

    public byte getFormat() {
        return format;
    }

    public StreamBFO getData() {
        return dataRef.getObj();
    }

    public void setName(String n) {
        nameRef.getObj().setData(n);
    }

    public void setLength(long length) {
        this.length = length;
        modified();
    }

    public long getLastModified() {
        return lastModifiedTime;
    }

    public int getZipFileIndex() {
        return zipFileIndex;
    }

    public void setZipFileIndex(int index) {
        this.zipFileIndex = index;
        modified();
    }

    public void setLastModified(long time) {
        this.lastModifiedTime = time;
        modified();
    }

    public void setFormat(byte format) {
        this.format = format;
        modified();
    }

    public void setData(BinaryFileRef<StreamBFO> fileRef) {
        dataRef = fileRef;
        modified();
    }

    public void dump(String indent) {
        String s = indent + "FileBFO@" + getReference().getOffset() + " "
                + nameRef.getObj().getData();
        System.out.println(s);
    }

    @Override
    public void prePersist() {
        // store name:
        nameRef.persist();
    }

    public BinaryFileObject copy(BinaryFile destFile) throws IOException {
        // FORMAT_PLAIN falls through to FORMAT_GZIP. The stored bytes are copied unchanged and the
        // format is kept, so gzip data is not recompressed.
        switch (format) {
        case FORMAT_PLAIN:

        case FORMAT_GZIP: {
            return new FileBFO(destFile, nameRef.getObj().getData(),
                    length, lastModifiedTime, format, new BufferedInputStream(
                            dataRef.getObj().getInputStream()));
        }

        case FORMAT_EXTERNAL_ZIP: {
            // Only the entry index is carried over. No zip entry data is copied.
            return new FileBFO(destFile, nameRef.getObj().getData(),
                    length, lastModifiedTime, zipFileIndex);
        }

        default:
            throw new IOException(MessageFormat.format(bundle
                    .getString("CorruptedFile"), new Byte(this.format)));
        }
    }

}
