/*
 * Makes the target tree match the source by handling each difference a StorageComparator reports
 * while comparing the two. Entries reported as new are deleted, and entries reported as deleted
 * are copied into the state's rightDir. Changed files and file/directory switches are deleted,
 * then replaced by a copy of the left entry into the right entry's parent. Each handler posts a
 * note per action, and IOExceptions are passed to the MirrorListener rather than thrown.
 */
package de.fendalor.safe;

import de.fendalor.swingext.progress.TaskHandle;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Mirror implements StorageComparatorListener {
    private static final ResourceBundle bundle;
    static {
        bundle = ResourceBundle.getBundle("de/fendalor/safe/Bundle");
    }
        
    private DirNode source;
    private DirNode target;
    private MirrorListener listener;
    /**
     * Passed unchanged to the StorageComparator.
     */
    private int mode;
    
    public Mirror (DirNode source, DirNode target, MirrorListener listener, int mode) {
        this.source = source;
        this.target = target;
        this.listener = listener;
        this.mode = mode;
    }

    public void mirror(final TaskHandle handle) {
        StorageComparator cmp;
        // This object is the comparator's listener, so compare drives every handler below.
        cmp = new StorageComparator(source, target, null, this, mode);
        cmp.compare(handle);
    }

    public void newFile(StorageComparator.State state, FileNode file) {
        try {
            listener.setNote(MessageFormat.format(bundle.getString("DeletingFile"), file.getFullName()));
            file.delete();
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void newDir(StorageComparator.State state, DirNode dir) {
        try {
            listener.setNote(MessageFormat.format(bundle.getString("DeletingDir"), dir.getFullName()));
            dir.delete();
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void deletedFile(StorageComparator.State state, FileNode file) {
        try {
            if (false) throw new IOException();
            listener.setNote(MessageFormat.format(bundle.getString("CopyingFile"), file.getFullName()));
            // Copied into the state's current right directory with a fresh TaskHandle and no
            // exception listener.
            state.rightDir.copy(new TaskHandle(), new FileNode[]{file}, null);
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void deletedDir(final TaskHandle handle, final StorageComparator.State state, final DirNode dir) {
        try {
            // Keeps the IOException catch legal; nothing in this block throws one.
            if (false) throw new IOException();
            listener.setNote(MessageFormat.format(bundle.getString("CopyingDir"), dir.getFullName()));
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
        try {
            // DirNode.copy may rethrow an undeclared IOException
            if (false) throw new IOException();
            // Uses the comparator's handle; messages from the copy become notes, and the
            // MirrorListener also receives its exceptions.
            state.rightDir.copy(handle, dir, new MessageListener() {
                public void message(String message) {
                    listener.setNote(message);
                }
            }, listener);
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void fileBecomesDir(StorageComparator.State state, FileNode left, DirNode right) {
        try {
            // The parent is taken before the delete, since a deleted directory's existence is
            // undefined afterwards.
            DirNode newRight = right.getParent();
            listener.setNote(MessageFormat.format(bundle.getString("DeletingDir"), right.getFullName()));
            right.delete();
            listener.setNote(MessageFormat.format(bundle.getString("CopyingFile"), left.getFullName()));
            // The file takes the deleted directory's place in the same parent.
            newRight.copy(new TaskHandle(), new FileNode[]{left}, null);
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void dirBecomesFile(final TaskHandle handle, final StorageComparator.State state, final DirNode left, final FileNode right) {
        // Taken outside the try so that the copy below can still use it.
        final DirNode newRight = right.getParent();
        try {
            listener.setNote(MessageFormat.format(bundle.getString("DeletingFile"), right.getFullName()));
            right.delete();
            listener.setNote(MessageFormat.format(bundle.getString("CopyingDir"), left.getFullName()));
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
        // A failed delete is reported and the copy is still attempted.
        try {
            // DirNode.copy may rethrow an undeclared IOException
            if (false) throw new IOException();
            newRight.copy(handle, left, new MessageListener() {
                public void message(String message) {
                    listener.setNote(message);
                }
            }, listener);
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    public void changedFile(StorageComparator.State state, FileNode left, FileNode right) {
        try {
            // Delete and copy share one try, so a failed delete skips the copy.
            DirNode newRight = right.getParent();
            listener.setNote(MessageFormat.format(bundle.getString("DeletingFile"), right.getFullName()));
            right.delete();
            listener.setNote(MessageFormat.format(bundle.getString("CopyingFile"), left.getFullName()));
            newRight.copy(new TaskHandle(), new FileNode[]{left}, null);
        } catch (IOException ex) {
            listener.exceptionThrown(ex);
        }
    }

    /**
     * Exceptions the comparator meets itself go to the same listener.
     */
    public void exceptionOccured(IOException exc) {
        listener.exceptionThrown(exc);
    }
    
}
