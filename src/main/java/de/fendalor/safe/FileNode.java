/*
 * Leaf entry of the tree: content stream, length and last-modified time.
 */
package de.fendalor.safe;

import java.io.InputStream;

public abstract class FileNode extends FileOrDirNode {
    abstract public InputStream getInputStream();
    
    abstract public long length();
    
    abstract public long lastModified();
}
