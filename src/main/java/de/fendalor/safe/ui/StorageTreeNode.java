/*
 * Tree node that stands for one storage and lists its stored versions as children: loadChildren
 * turns each version into a directory node, wraps it in a FileOrDirTreeNode and adds it under this
 * node.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.GBUtils;
import de.fendalor.safe.Storage;
import de.fendalor.safe.binfile.BinaryFileRef;
import de.fendalor.safe.sstorage.DirBFO;
import de.fendalor.safe.sstorage.ListDirBFO;
import de.fendalor.safe.sstorage.SStorage;
import de.fendalor.safe.sstorage.SStorageDirNode;
import de.fendalor.swingext.tree.DynamicTreeNode;

import java.io.IOException;
import java.util.ResourceBundle;

public class StorageTreeNode extends DynamicTreeNode 
{
	private Storage storage;

	static 
    {
        ResourceBundle.getBundle( "de/fendalor/safe/ui/Bundle" );
	}
	
	public StorageTreeNode( Storage theStorage )
    {
        storage = theStorage;
    }

    protected void loadChildren()
    {
        // The storage must be an SStorage; any other implementation fails this cast with a
        // ClassCastException.
        ListDirBFO versions = ((SStorage) storage).getVersions();
        for( int i = 0 ; i < versions.getVersionCount() ; i++ )
		{
            BinaryFileRef<DirBFO> ref = versions.getVersion( i );
            try
            {
                if (false) throw new IOException();
                SStorageDirNode dirNode = new SStorageDirNode( (SStorage) storage,
                                                      null,
                                                      ref.getObj() );
                FileOrDirTreeNode treeNode = new FileOrDirTreeNode( dirNode );
                super.add( treeNode );
			}
            catch ( IOException ex )
		    {
                GBUtils.showErrorMessage( ex.getMessage() );
			}
		}
	}

    public String toString()
    {
        return "<>";
	}

    /**
     * Always reports a non-leaf, so the tree offers to expand the node even while it has no
     * children yet.
     */
    public boolean isLeaf()
    {
        return false;
    }
}
