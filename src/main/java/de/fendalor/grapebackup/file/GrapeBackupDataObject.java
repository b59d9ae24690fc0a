/*
 * Holds one .gbp project file: it registers an open cookie, offers a save cookie only while
 * modified, reads the project's Settings lazily from the file and writes them back on save.
 * setModified fires a cookie change so the node refreshes. save first pulls the window's edits
 * through tc, then writes.
 */
package de.fendalor.grapebackup.file;

import de.fendalor.grapebackup.GrapeTopComponent;
import de.fendalor.safe.Settings;

import java.io.IOException;
import java.io.OutputStream;

import org.netbeans.api.actions.Savable;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;

public class GrapeBackupDataObject extends MultiDataObject {
    /**
     * Cached after the first getSettings call; while it is still null, save writes nothing.
     */
    private Settings settings;
    /**
     * Window editing this project; save copies its values into the settings before writing.
     */
    public GrapeTopComponent tc;

    /**
     * Creates a new instance of GrapeBackupDataObject
     */
    public GrapeBackupDataObject(FileObject pf, GrapeBackupDataLoader loader) throws DataObjectExistsException {
        super(pf, loader);
        CookieSet cookies = getCookieSet();
        cookies.add(new GrapeBackupOpenCookie(this));
    }

    @Override
    public void setModified(boolean modif) {
        // Fired before the flag changes, but the node reacts through invokeLater, so its cookie
        // refresh sees the new state.
        firePropertyChange(PROP_COOKIE, null, null);
        super.setModified(modif);
    }
    
    @Override
    protected Node createNodeDelegate() {
        return new GrapeBackupDataNode(this);
    }
    
    @Override
    public Node.Cookie getCookie(Class type) {
        // A fresh save cookie is built on each query while modified. When the file is unmodified
        // the lookup falls through, so no save cookie is offered. The platform's Save action asks
        // for it as Savable.
        if ((type == SaveCookie.class || type == Savable.class)
            && isModified())
        {
            return new GrapeSaveCookie(this);
        }
        return super.getCookie(type);
    }
    
    public Settings getSettings() throws IOException {
        // The file is read on the first call only; later calls return the cached object even if
        // the file has changed since.
        if (settings == null)
            settings = Settings.read(getPrimaryFile().getInputStream(),FileUtil.getFileDisplayName(getPrimaryFile()));
        return settings;
    }
    
    public void save() {
        try {
            if (settings != null) {
                if (tc != null)
                    tc.fillSettings(settings);
                // The nested finally blocks close the stream before the lock is released.
                FileLock lock = getPrimaryFile().lock();
                try {
                    OutputStream stream = getPrimaryFile().getOutputStream(lock);
                    try {
                        settings.write(stream);
                        // Only reached after a complete write, so a failed save leaves the object
                        // modified.
                        setModified(false);
                    }
                    finally {
                        stream.close();
                    }
                }
                finally {
                    lock.releaseLock();
                }
            }
        } catch (Throwable t) {
            // Failures, checked ones too, propagate without being declared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
