/*
 * Wraps a FileOrDirNode as a Swing tree node that fills in lazily: a directory lists its entries
 * when its children are first needed, adding one wrapper per entry, while a FileNode is always a
 * leaf. The wrapped node is also the user object, which lets ExplorePanel read it back from a
 * selection.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.GBUtils;
import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileNode;
import de.fendalor.safe.FileOrDirNode;
import de.fendalor.swingext.tree.DynamicTreeNode;

import java.io.IOException;
import java.util.ResourceBundle;

public class FileOrDirTreeNode extends DynamicTreeNode  {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle");

    private FileOrDirNode node;

    public FileOrDirTreeNode(FileOrDirNode node) {
        this.node = node;
        userObject = node;
    }

    /**
     * On a listing error the message is shown and no children are added; a null listing also
     * leaves the directory with no children.
     */
    protected void loadChildren() {
        if (node instanceof DirNode) {
            FileOrDirNode[] children;
            try {
                children = ((DirNode) node).listFiles();
            } catch (IOException e) {
                GBUtils.showErrorMessage(e.getMessage());
                return;
            }
            if (children != null) {
                for (int i = 0; i < children.length; i ++) {
                    add(new FileOrDirTreeNode(children[i]));
                }
            }
        }
    }

    /**
     * Falls back to the localized ErrorNode text only when getting the name raises an IOException.
     */
    public String toString() {
        try {
            if (false) throw new IOException();
            return node.getName();
        } catch (IOException e) {
            GBUtils.showErrorMessage(e.getMessage());
        }
        return bundle.getString("ErrorNode");
    }

    public boolean isLeaf() {
        return node instanceof FileNode;
    }
}
