/*
 * Directory in an abstract file tree: subclasses supply listing, creating, copying files and
 * removing an empty directory, and this class builds recursive walks on top. A null listing counts
 * as empty, except in copy and delete, which report it as an IOException. Walks that handle both
 * kinds of entry take files before subdirectories. copy drives a TaskHandle for progress and
 * cancellation and sends messages and exceptions to optional listeners.
 */
package de.fendalor.safe;

import de.fendalor.swingext.progress.TaskHandle;

import java.beans.ExceptionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public abstract class DirNode extends FileOrDirNode {
    private static final ResourceBundle bundle;
    static {
        bundle = ResourceBundle.getBundle("de/fendalor/safe/Bundle");
    }
    
    public abstract DirNode createDir(String name) throws IOException;
    
    public abstract FileOrDirNode[] listFiles() throws IOException;
    
    public abstract void copy(TaskHandle handle, FileNode[] files, ExceptionListener exl);
    
    /**
     * Removes this directory once delete has emptied it.
     */
    protected abstract void deleteEmpty() throws IOException;
    
    /**
     * Creates each slash-separated segment below the previous one and returns the last; e.g. "a/b"
     * calls createDir("a"), then createDir("b") on its result.
     */
    public DirNode mkdirs(String name) throws IOException {
        DirNode dir = this;
        for (String s: name.split("/"))
            dir = dir.createDir(s);
        return dir;
    }
    
    /**
     * Returns the first subdirectory with exactly this name, or null when none matches or the
     * listing fails; files with that name are skipped.
     */
    public DirNode findDir(String name) throws IOException {
        FileOrDirNode[] files = listFiles();
        if (files == null)
            return null;
        for (int i=0; i<files.length; i++) {
            if ((files[i] instanceof DirNode) && (files[i].getName().equals(name)))
                return (DirNode)files[i];
        }
        return null;
    }
    
    /**
     * Prints the tree to standard output, each level's files before its subdirectories, with the
     * prefix growing by "|- " per level.
     */
    public void dump(String indent) throws IOException {
        System.out.println(indent + "> " + this.getName());
        FileOrDirNode[] files = listFiles();
        if (files == null)
            return;
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof FileNode)
                System.out.println(indent + "|- " + files[i].getName());
        }
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof DirNode)
                ((DirNode)files[i]).dump(indent+"|- ");
        }
    }

    /**
     * Calculates summary size of all files in this dir
     *
     * @return Summary size of all files in this dir
     */
    public double getSize() throws IOException {
        // Sums in a double and recurses into each subdirectory; an unlistable directory adds 0.
        double size = 0;
        FileOrDirNode[] files = listFiles();
        if (files == null)
            return 0;
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof FileNode)
                size += ((FileNode)files[i]).length();
        }
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof DirNode)
                size += ((DirNode)files[i]).getSize();
        }
        return size;
    }

    /**
     * Fills given array with dir's summary size and number of files and dirs inside
     *
     * @param out Array of long with length>=3 to fill
     * @exception IOException If an I/O error occurs
     */
    public void calcSizes(long[] out) throws IOException {
        // Adds to what out already holds, so callers start from zeros: out[0] gets file lengths,
        // out[1] the file count and out[2] the directory count, over the whole subtree.
        FileOrDirNode[] files = listFiles();
        if (files == null)
            return;

        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof FileNode) {
                out[0] += ((FileNode)files[i]).length();
                out[1]++;
            }
        }
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof DirNode) {
                ((DirNode)files[i]).calcSizes(out);
                out[2]++;
            }
        }
    }

    /**
     * Fills given array with approximate dir's summary size and number of files and dirs inside
     *
     * @param out Array of long with length>=3 to fill
     * @exception IOException If an I/O error occurs
     */
    public void calcSizesApprox(long[] out) throws IOException {
        FileOrDirNode[] files = listFiles();
        if (files == null)
            return;

        int count = 0;
        long size = 0l;
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof FileNode) {
                // Only every third file's length is read, and the next two reuse it: files of 10,
                // 20, 30 and 40 bytes give 10+10+10+40 = 70 and a count of 4.
                if ((count % 3) == 0)
                    size = ((FileNode)files[i]).length();
                out[0] += size;
                out[1]++;
                count++;
            }
        }
        count = 0;
        long[] tmp = new long[3];
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof DirNode) {
                // Likewise, only every third subdirectory is walked, into a zeroed tmp, and its
                // totals are added again for the next two.
                if ((count % 3) == 0) {
                    tmp[0] = tmp[1] = tmp[2] = 0;
                    ((DirNode)files[i]).calcSizesApprox(tmp);
                }
                out[0] += tmp[0];
                out[1] += tmp[1];
                out[2] += tmp[2];
                // Each subdirectory itself counts once more, on top of the sampled inner counts.
                out[2]++;
                count++;
            }
        }
    }
        
    /**
     * Copies all files and dirs of source dir to new dir on this storage
     *
     * @param handle Progressbar handle
     * @param source Source node to copy content of
     * @param listener Message listener that should receive messages about copy process
     * @param exl Exception listener that should receive exceptions
     */    
    public void copy(TaskHandle handle, DirNode source, MessageListener listener, ExceptionListener exl) {
        
        try {
            // Progress is split out of 100: 10 after creating the target dir, 45 for this dir's
            // files and 45 at the end, after the subdirectories, which each get a pushed handle of
            // their own.
            handle.setAmount(100);
            handle.start();
            if (handle.isCancelled()) {
                handle.complete();
                return;
            }
            
            try {
                // The copy lands in a new directory named after the source, created below this
                // one.
                DirNode newDir = createDir(source.getName());
                handle.done(10);
                FileOrDirNode[] files = source.listFiles();
                if (files == null) {
                    // Without a listing, the failure goes to listener as text and to exl as an
                    // exception, or is thrown when exl is null; nothing more is copied.
                    String msg = MessageFormat.format(bundle.getString("CannotListFiles"), source.getFullName());
                    if (listener != null)
                        listener.message(msg);
                    if (exl != null)
                        exl.exceptionThrown(new IOException(msg));
                    else
                        throw new IOException(msg);
                    return;
                }

                List<FileNode> fn = new ArrayList<FileNode>();
                for (int i=0; i<files.length; i++) {
                    if (files[i] instanceof FileNode)
                        fn.add((FileNode)files[i]);
                }
                if (listener != null)
                    listener.message(MessageFormat.format(bundle.getString("CopyingFiles"), newDir.getFullName()));
                try {
                    // Java rejects a catch of a checked exception that the try cannot throw; this
                    // line keeps the IOException catch legal for the copy below.
                    if (false) throw new IOException();
                    newDir.copy(TaskHandle.push(handle, 45), fn.toArray(new FileNode[fn.size()]), exl);
                } catch (IOException ex) {
                    // With no exl the exception propagates; otherwise it is reported and the
                    // method goes on.
                    if (exl == null)
                        throw ex;
                    else
                        exl.exceptionThrown(ex);
                }
                // A cancel during the file copy skips all subdirectories.
                if (handle.isCancelled()) {
                    handle.complete();
                    return;
                }
                
                for (int i=0; i<files.length; i++) {
                    if (files[i] instanceof DirNode) {
                        if (listener != null)
                            listener.message(MessageFormat.format(bundle.getString("CopyingDirInto"), files[i].getName(), newDir.getFullName()));
                        // Each subdirectory is copied into newDir by this same method, under its
                        // own pushed handle.
                        newDir.copy(TaskHandle.push(handle), (DirNode)files[i], listener, exl);
                    }
                }
                handle.done(45);
                
            } finally {
              handle.complete();  
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Deletes all files and directories in this dir. After calling this
     * method existance of this dir is undefined
     */
    public void delete() throws IOException {
        // Files are deleted first and subdirectories second, each subdirectory emptying itself
        // recursively through its own delete, before deleteEmpty removes this directory.
        FileOrDirNode[] files = listFiles();
        // An unlistable directory stops the delete with an IOException before anything is removed.
        if (files == null) {
            String msg = MessageFormat.format(bundle.getString("CannotListFiles"), this.getFullName());
            throw new IOException(msg);
        }
        for (int i=0; i<files.length; i++) {
            if (!(files[i] instanceof DirNode))
                files[i].delete();
        }
        for (int i=0; i<files.length; i++) {
            if (files[i] instanceof DirNode)
                files[i].delete();
        }
        deleteEmpty();
    }

    // Rethrows the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    
    
}
