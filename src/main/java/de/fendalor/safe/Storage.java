package de.fendalor.safe;

import java.io.IOException;

/**
 * A tree of files and directories, reached through its root directory.
 */
public abstract class Storage {
    public abstract DirNode getRoot();

    public abstract void close() throws IOException;
}
