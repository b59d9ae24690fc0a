/*
 * Common base of file and directory entries, each knowing its name and parent.
 */
package de.fendalor.safe;

import java.io.IOException;

public abstract class FileOrDirNode {
    public abstract DirNode getParent();
    public abstract String getName();
    public String getFullName() {
        StringBuffer result = new StringBuffer(this.getName());
        DirNode dir = this.getParent();
        // Stops below the root, whose name is left out: file a in dir d under the root gives
        // "d/a".
        while ((dir != null) && (dir.getParent() != null)) {
            result.insert(0,'/');
            result.insert(0,dir.getName());
            dir = dir.getParent();
        }
        return result.toString();
    }
    public abstract void delete() throws IOException;
}
