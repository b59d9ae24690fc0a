package de.fendalor.safe.sstorage;

/**
 * Entry of the side ZIP files.
 */
public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
