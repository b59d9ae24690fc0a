/*
 * Shows the contents of a Storage as a JTree inside a scroll pane that fills the panel. fillPanel
 * replaces the whole tree model with one rooted at a StorageTreeNode, and getSelected maps the
 * current selection back to the FileOrDirNode it wraps.
 */
package de.fendalor.safe.ui;

import de.fendalor.safe.FileOrDirNode;
import de.fendalor.safe.Storage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ExplorePanel extends JPanel {
    private JScrollPane jScrollPane1;
    private JTree jTree;

    public ExplorePanel() {
        jScrollPane1 = new JScrollPane();
        jTree = new JTree();

        setLayout(new GridBagLayout());

        jScrollPane1.setViewportView(jTree);

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new java.awt.GridBagConstraints();
        // Fill BOTH with weights of 1.0 lets the scroll pane take all the panel's extra space in
        // both directions.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jScrollPane1, gridBagConstraints);
    }

    public void fillPanel(Storage storage) {
        StorageTreeNode root = new StorageTreeNode(storage);
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        jTree.setModel(treeModel);
    }

    public FileOrDirNode getSelected() {
        TreePath path = jTree.getSelectionPath();
        if (path == null)
            return null;
        Object object = path.getLastPathComponent();
        // Returns null when nothing is selected or when the selected node is not a
        // FileOrDirTreeNode.
        if (!(object instanceof FileOrDirTreeNode))
            return null;
        return (FileOrDirNode) ((FileOrDirTreeNode) object).getUserObject();
    }
}
