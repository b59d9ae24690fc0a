/*
 * Binary file that also holds the format version SStorage reads from the header.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.binfile.BinaryFile;

import java.io.File;
import java.io.IOException;

public class SStorageBinaryFile
        extends BinaryFile {
    public SStorageBinaryFile(File file) throws IOException {
        super(file);
    }

    public byte version;
}
