/*
 * Compares two directory trees one level at a time. At each level both dirs are listed, children
 * are matched by exact name, and each difference goes to the listener together with a State naming
 * the current right dir. Matching subdirectories are compared recursively. A dir that vanished or
 * turned into a file is handed over with a child TaskHandle worth its file count. Progress counts
 * left-side files at one unit each, so fileCount should equal the number of files in the left
 * tree.
 */
package de.fendalor.safe;

import de.fendalor.swingext.progress.TaskHandle;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Walks two trees from their roots, matches children by name and reports every difference to a
 * listener. The names of the two roots are not compared.
 */
public class StorageComparator {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/Bundle");

    /**
     * The dirs being compared at the moment of a callback.
     */
    public static class State {
        /**
         * The right-side dir at the level where the difference was found, so a listener can place
         * a new or changed entry in the target.
         */
        public final DirNode rightDir;

        State(DirNode rightDir) {
            this.rightDir = rightDir;
        }
    }

    private DirNode left;
    private DirNode right;
    private StorageComparatorListener listener;
    private int fileCount;

    /**
     * @param filter always null
     * @param fileCount number of files in the left tree; the progress runs over it
     */
    public StorageComparator(DirNode left, DirNode right, Object filter, StorageComparatorListener listener, int fileCount) {
        this.left = left;
        this.right = right;
        this.listener = listener;
        this.fileCount = fileCount;
    }

    /**
     * complete() runs in finally so the handle is ended even on cancellation or when a listener
     * throws.
     */
    public void compare(TaskHandle handle) {
        handle.setAmount(fileCount);
        handle.start();
        try {
            compare(handle, left, right);
        } finally {
            handle.complete();
        }
    }

    private void compare(TaskHandle handle, DirNode leftDir, DirNode rightDir) {
        FileOrDirNode[] leftFiles = list(leftDir);
        FileOrDirNode[] rightFiles = list(rightDir);
        // If either listing fails, the error has already gone to the listener, and this whole
        // level with its subtree is skipped without adding progress.
        if (leftFiles == null || rightFiles == null)
            return;
        State state = new State(rightDir);
        Map<String, FileOrDirNode> leftByName = new HashMap<String, FileOrDirNode>();
        for (FileOrDirNode l : leftFiles)
            leftByName.put(l.getName(), l);
        Map<String, FileOrDirNode> rightByName = new HashMap<String, FileOrDirNode>();
        // The first pass reports right-only entries, before any deletion, change or recursion at
        // the same level. If a name occurs twice, each map keeps the last entry with that name.
        for (FileOrDirNode r : rightFiles) {
            rightByName.put(r.getName(), r);
            if (handle.isCancelled())
                return;
            if (!leftByName.containsKey(r.getName())) {
                if (r instanceof DirNode)
                    listener.newDir(state, (DirNode) r);
                else
                    listener.newFile(state, (FileNode) r);
            }
        }
        // The second pass looks up each left entry by name. Every left file adds one unit whatever
        // its outcome, while a left dir either recurses or passes its file count to a child
        // handle.
        for (FileOrDirNode l : leftFiles) {
            if (handle.isCancelled())
                return;
            FileOrDirNode r = rightByName.get(l.getName());
            if (l instanceof DirNode) {
                DirNode dir = (DirNode) l;
                if (r instanceof DirNode)
                    compare(handle, dir, (DirNode) r);
                else if (r == null)
                    listener.deletedDir(TaskHandle.push(handle, countFiles(dir)), state, dir);
                else
                    listener.dirBecomesFile(TaskHandle.push(handle, countFiles(dir)), state, dir, (FileNode) r);
            } else {
                FileNode file = (FileNode) l;
                if (r == null)
                    listener.deletedFile(state, file);
                else if (r instanceof DirNode)
                    listener.fileBecomesDir(state, file, (DirNode) r);
                else if (file.length() != ((FileNode) r).length() || file.lastModified() != ((FileNode) r).lastModified())
                    listener.changedFile(state, file, (FileNode) r);
                handle.done(1);
            }
        }
    }

    /**
     * Lists the dir; a failure goes to the listener and gives null.
     */
    private FileOrDirNode[] list(DirNode dir) {
        try {
            FileOrDirNode[] files = dir.listFiles();
            if (files == null)
                throw new IOException(MessageFormat.format(bundle.getString("CannotListFiles"), dir.getFullName()));
            return files;
        } catch (IOException ex) {
            listener.exceptionOccured(ex);
            return null;
        }
    }

    /**
     * Counts through calcSizes and returns its second slot narrowed to int. On failure the
     * listener gets the exception and the slot keeps what it held, which is 0 if it was never
     * written.
     */
    private int countFiles(DirNode dir) {
        long[] sizes = new long[3];
        try {
            dir.calcSizes(sizes);
        } catch (IOException ex) {
            listener.exceptionOccured(ex);
        }
        return (int) sizes[1];
    }
}
