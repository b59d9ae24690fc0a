/*
 * Runs one backup on a low-priority thread: it opens the files under a base directory as a
 * LocalStorage, opens the backup file as an SStorage with a new version, estimates sizes, then
 * mirrors the local tree into the backup. Progress is counted out of 100 on a TaskHandle and, if
 * one is set, a ProgressHandle: 1 after opening, 10 after sizing the local tree, 1 after sizing
 * the backup, 86 for the mirror, 1 after final sizing and 1 after closing. Each failure step logs
 * a severe message, cancels and completes the handle and returns early. In every case the listener
 * is called with a null event and Installer.running is decremented.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.Installer;
import de.fendalor.safe.Mirror;
import de.fendalor.safe.MirrorListener;
import de.fendalor.safe.StorageError;
import de.fendalor.safe.Utils;
import de.fendalor.safe.localstorage.LocalStorage;
import de.fendalor.safe.sstorage.SStorage;
import de.fendalor.swingext.progress.TaskHandle;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;

public class BackupThread extends Thread {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle");

    private File baseDir;
    private File backupFile;
    private Logger logger;
    /**
     * Applied as the backup storage's default format before the new version is created.
     */
    private byte backupFormat;
    private List<File> files;

    private TaskHandle taskHandle;
    private ProgressHandle progressHandle;

    private ActionListener listener;

    /**
     * The handle gets an amount of 100 here so it is usable through getTaskHandle before run
     * starts; run sets the same amount again.
     */
    public BackupThread(byte backupFormat, File baseDir, File backupFile, Logger logger, List<File> files, ActionListener listener) {
        this.backupFormat = backupFormat;
        this.baseDir = baseDir;
        this.backupFile = backupFile;
        this.logger = logger;
        this.listener = listener;
        this.files = files;
        setPriority(Thread.MIN_PRIORITY);
        taskHandle = new TaskHandle();
        taskHandle.setAmount(100);
    }

    /**
     * Should be called before start, because run calls start(100) on the handle only once, at its
     * beginning.
     */
    public void setProgressHandle(ProgressHandle p) {
        progressHandle = p;
    }

    public void run() {
        try {
            // Paired with the decrement in finally, so the counter stays balanced even when run
            // ends through an uncaught Throwable.
            Installer.running.incrementAndGet();
            TaskHandle handle = taskHandle;
            handle.setTitle(bundle.getString("BackingUpFiles"));
            handle.setAmount(100);
            handle.start();
            if (progressHandle != null)
                progressHandle.start(100);

            long time = System.currentTimeMillis();

            logger.info(bundle.getString("BackingUpFiles"));

            LocalStorage localStorage = new LocalStorage(baseDir, files);

            File dir = backupFile.getParentFile();
            // Creates missing parent directories so the backup file can be created; the mkdirs
            // result is not checked.
            if (!dir.exists())
                dir.mkdirs();
            SStorage backupStorage = null;
            try {
                backupStorage = new SStorage(backupFile);
                // A read-only storage is closed and becomes an IOException, so it takes the same
                // log-and-cancel path as a failed open.
                if (backupStorage.isReadonly()) {
                    backupStorage.close();
                    throw new IOException(bundle.getString("CannotWriteBackupFile"));
                }
                // The default format is set before createNewVersion is called.
                backupStorage.setDefaultFormat(backupFormat);
                backupStorage.createNewVersion();
            } catch (IOException e) {
                // A blank message is replaced by the exception class name, so an IOException with
                // no message logs as java.io.IOException.
                String msg = e.getMessage();
                if (msg == null || msg.trim().length() == 0)
                    msg = e.getClass().getName();

                logger.severe(MessageFormat.format(bundle.getString("CannotOpenBackupFile"), backupFile, msg));
                handle.cancel();
                handle.complete();
                if (progressHandle != null)
                    progressHandle.finish();
                return;
            }
            handle.done(1);
            if (progressHandle != null)
                progressHandle.progress(handle.getProgress());

            // calcSizesApprox fills this array; slot 0 is logged as the directory size and slot 1
            // goes to Mirror.
            long[] sizeInfo = new long[3];
            try {
                localStorage.getRoot().calcSizesApprox(sizeInfo);
                handle.done(10);
                if (progressHandle != null)
                    progressHandle.progress(handle.getProgress());

                // The backup's size before mirroring, logged so it can be compared with the size
                // after.
                double grapeSize = backupStorage.getRoot().getSize();
                handle.done(1);
                if (progressHandle != null)
                    progressHandle.progress(handle.getProgress());

                logger.info(MessageFormat.format(bundle.getString("DirSizeApprox"), NumberFormat.getInstance().format(sizeInfo[0])));
                logger.info(MessageFormat.format(bundle.getString("BackupFileSize"), NumberFormat.getInstance().format(grapeSize)));
            } catch (IOException e) {
                logger.severe(MessageFormat.format(bundle.getString("CannotDetermineSize"), e.getMessage()));
                handle.cancel();
                handle.complete();
                if (progressHandle != null)
                    progressHandle.finish();
                localStorage.close();
                backupStorage.close();
                return;
            }

            // A child handle that owns 86 of the parent's 100 units while the mirror runs.
            TaskHandle mirrorHandle = TaskHandle.push(handle, 86);
            // sizeInfo[1] is narrowed to int, so a value above Integer.MAX_VALUE would wrap. The
            // listener logs each exception as a warning with a stack trace and lets the mirror go
            // on.
            Mirror mirror = new Mirror(localStorage.getRoot(), backupStorage.getRoot(), new MirrorListener() {
                public final void exceptionThrown(Exception e) {
                    logger.warning(bundle.getString("Error") + " - " + e.getMessage());
                    e.printStackTrace();
                }

                public final void setNote(String s) {
                    logger.info(s);
                }
            }, (int) sizeInfo[1]);

            // Cancelling is allowed only during the mirror step; it is switched off again before
            // the sizing and closing steps.
            handle.setCancellable(true);
            try {
                mirror.mirror(mirrorHandle);
            } catch (StorageError e) {
                String msg = bundle.getString("FatalErrorDuringBackup") + e.getMessage();
                // A StorageError's cause message is appended after " - " when there is one.
                if (e.getCause() != null)
                    msg = msg + " - " + e.getCause().getMessage();
                logger.severe(msg);
                handle.cancel();
                handle.complete();
                if (progressHandle != null)
                    progressHandle.finish();
                localStorage.close();
                backupStorage.close();
                return;
            }
            handle.setCancellable(false);

            long duration = System.currentTimeMillis() - time;
            // After a cancelled mirror the duration and final size are not logged, but both
            // storages are still closed and the handle completed.
            if (!handle.isCancelled()) {
                String msg = MessageFormat.format(bundle.getString("Duration"), Utils.durationToString(duration));
                logger.info(msg);

                double size = 0;
                try {
                    size = backupStorage.getRoot().getSize();
                    handle.done(1);
                    if (progressHandle != null)
                        progressHandle.progress(handle.getProgress());

                    logger.info(MessageFormat.format(bundle.getString("DirectorySize"), NumberFormat.getInstance().format(sizeInfo[0])));
                    logger.info(MessageFormat.format(bundle.getString("BackupFileSize"), NumberFormat.getInstance().format(size)));
                } catch (IOException e) {
                    logger.severe(MessageFormat.format(bundle.getString("CannotDetermineSize"), e.getMessage()));
                    handle.cancel();
                    handle.complete();
                    if (progressHandle != null)
                        progressHandle.finish();
                    localStorage.close();
                    backupStorage.close();
                    return;
                }
            }
            try {
                localStorage.close();
                backupStorage.close();
                handle.done(1);
                if (progressHandle != null)
                    progressHandle.progress(handle.getProgress());

            } catch (IOException | StorageError e) {
                logger.severe(MessageFormat.format(bundle.getString("ErrorClosingBackup"), e.getMessage()));
                handle.cancel();
                handle.complete();
                if (progressHandle != null)
                    progressHandle.finish();
                return;
            }
            handle.complete();
            if (progressHandle != null)
                progressHandle.finish();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
        } finally {
            // Listeners get a null event, so they must not rely on the event object.
            listener.actionPerformed(null);
            Installer.running.decrementAndGet();
        }
    }

    /**
     * Returns the same handle that run drives, so a UI can watch or cancel the backup.
     */
    public TaskHandle getTaskHandle() {
        return taskHandle;
    }
}
