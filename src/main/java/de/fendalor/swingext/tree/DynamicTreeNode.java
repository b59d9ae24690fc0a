package de.fendalor.swingext.tree;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node that loads its children the first time they are asked for.
 */
public abstract class DynamicTreeNode extends DefaultMutableTreeNode {
    private boolean loaded;

    /**
     * Adds the children with add(); called once.
     */
    protected abstract void loadChildren();

    private void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            loadChildren();
        }
    }

    @Override
    public int getChildCount() {
        ensureLoaded();
        return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index) {
        ensureLoaded();
        return super.getChildAt(index);
    }

    @Override
    public Enumeration<TreeNode> children() {
        ensureLoaded();
        return super.children();
    }
}
