/*
 * Backs up a generated folder tree through BackupThread and restores versions through SStorage and
 * RestoreThread, comparing each result with the source as a map of relative path to content. Each
 * thread is started and joined at once, so every helper finishes before its assertions run. All
 * helpers log into one shared list, which tests read to check refusal messages. The main method
 * runs in a child process so that a second process can hold the backup file open during a backup.
 */
package de.fendalor.safe.ui;

import de.fendalor.safe.DirNode;
import de.fendalor.safe.localstorage.LocalStorage;
import de.fendalor.safe.sstorage.SStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class BackupRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Messages logged by the last thread run. */
    private List<String> log = new ArrayList<String>();

    /**
     * Parent folders are created first, so nested paths such as "sub/deeper/c.txt" can be written
     * directly; an existing file is overwritten.
     */
    static void write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** Relative path to content ("/" for a dir) of everything under dir. */
    static Map<String, String> tree(File dir) throws IOException {
        Map<String, String> result = new TreeMap<String, String>();
        collect(dir, "", result);
        return result;
    }

    /**
     * Recurses depth first and joins names with "/": "sub/deeper/c.txt" maps to "charlie", the
     * folder "sub" maps to "/", and an empty file maps to "", so empty folders and empty files
     * still count in comparisons.
     */
    private static void collect(File dir, String prefix, Map<String, String> result) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                result.put(prefix + f.getName(), "/");
                collect(f, prefix + f.getName() + "/", result);
            } else {
                result.put(prefix + f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        }
    }

    /**
     * Each call builds a new anonymous logger with parent handlers switched off, so messages reach
     * only the shared log list and not the console; the list is never reset here, so tests clear
     * it themselves.
     */
    private Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
            public void flush() {}
            public void close() {}
        });
        return logger;
    }

    /**
     * The tree covers an empty file, an empty folder, nested folders, and two entries ("turnsdir",
     * "turnsfile") whose kind is swapped later between file and folder.
     */
    private File sourceTree() throws IOException {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "empty.txt"), "");
        write(new File(src, "sub/b.txt"), "bravo bravo bravo");
        write(new File(src, "sub/deeper/c.txt"), "charlie");
        write(new File(src, "sub/deeper/d.txt"), "delta");
        write(new File(src, "turnsdir"), "a file first");
        new File(src, "turnsfile").mkdir();
        write(new File(src, "turnsfile/inner.txt"), "inside");
        new File(src, "emptydir").mkdir();
        return src;
    }

    /**
     * Joining the thread makes the backup synchronous, so the caller can inspect the file straight
     * afterwards.
     */
    void backup(byte format, File src, File backupFile) throws InterruptedException {
        BackupThread t = new BackupThread(format, src, backupFile, logger(), new ArrayList<File>(), e -> {});
        t.start();
        t.join();
    }

    /** Restores the given version (0 is the first) into a new folder. */
    File restore(File backupFile, int version) throws Exception {
        File dest = tmp.newFolder();
        SStorage storage = new SStorage(backupFile);
        // The version is chosen before getRoot so that the root reflects it; the storage is closed
        // only after the join, because the thread reads from it until then.
        storage.switchToVersion(version);
        DirNode target = new LocalStorage(dest, new ArrayList<File>()).getRoot();
        RestoreThread t = new RestoreThread(storage.getRoot(), target, logger(), e -> {});
        t.start();
        t.join();
        storage.close();
        return dest;
    }

    private void backupChangeAndRestore(byte format) throws Exception {
        File src = sourceTree();
        File backupFile = new File(tmp.getRoot(), "out/backup.gbk");
        backup(format, src, backupFile);
        Map<String, String> first = tree(src);
        assertEquals(first, tree(restore(backupFile, 0)));

        write(new File(src, "a.txt"), "alpha, changed and longer");
        write(new File(src, "sub/new.txt"), "new file");
        new File(src, "sub/deeper/d.txt").delete();
        // The file must go first, otherwise the mkdirs in write cannot create the "turnsdir"
        // folder.
        new File(src, "turnsdir").delete();
        write(new File(src, "turnsdir/x.txt"), "now a dir");
        // The child is deleted first because File.delete does nothing on a folder that is not
        // empty.
        new File(src, "turnsfile/inner.txt").delete();
        new File(src, "turnsfile").delete();
        write(new File(src, "turnsfile"), "now a file");
        backup(format, src, backupFile);
        Map<String, String> second = tree(src);
        assertNotEquals(first, second);

        SStorage storage = new SStorage(backupFile);
        // Two versions prove that the second backup to the same file added a version instead of
        // replacing the first.
        assertEquals(2, storage.getVersions().getVersionCount());
        storage.close();
        assertEquals(first, tree(restore(backupFile, 0)));
        assertEquals(second, tree(restore(backupFile, 1)));
    }

    @Test
    public void nativeBackupKeepsVersionsThatRestore() throws Exception {
        backupChangeAndRestore((byte) 1);
    }

    @Test
    public void zipBackupKeepsVersionsThatRestore() throws Exception {
        backupChangeAndRestore((byte) 2);
        // With format 2, each version is expected as its own file named after the backup file plus
        // "_0.zip", "_1.zip".
        assertTrue(new File(tmp.getRoot(), "out/backup.gbk_0.zip").isFile());
        assertTrue(new File(tmp.getRoot(), "out/backup.gbk_1.zip").isFile());
    }

    @Test
    public void cancelledBackupCopiesNothing() throws Exception {
        File backupFile = new File(tmp.getRoot(), "cancelled.gbk");
        BackupThread t = new BackupThread((byte) 1, sourceTree(), backupFile, logger(), new ArrayList<File>(), e -> {});
        // Cancelling before start still leaves a backup file with one version, but with an empty
        // root.
        t.getTaskHandle().cancel();
        t.start();
        t.join();
        SStorage storage = new SStorage(backupFile);
        assertEquals(1, storage.getVersions().getVersionCount());
        assertEquals(0, storage.getRoot().listFiles().length);
        storage.close();
    }

    /** Run in another process: holds the backup file open, and so locked, until stdin ends. */
    public static void main(String[] args) throws Exception {
        SStorage storage = new SStorage(new File(args[0]));
        System.out.println("open");
        // Blocks until the parent closes this process's stdin, keeping the storage open until
        // then.
        System.in.read();
        storage.close();
    }

    @Test
    public void backupOntoALockedFileIsRefused() throws Exception {
        File src = sourceTree();
        File backupFile = new File(tmp.getRoot(), "locked.gbk");
        String refused = "Cannot open the backup file " + backupFile + ": The file is in use by another backup or program.";
        // First case: the same process holds the file open while the backup tries it.
        SStorage open = new SStorage(backupFile);
        backup((byte) 1, src, backupFile);
        assertTrue(log.toString(), log.contains(refused));
        open.close();

        log.clear();
        Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), BackupRestoreTest.class.getName(), backupFile.getPath()).start();
        // Waiting for "open" ensures the child has opened the file before the backup starts;
        // without it the backup could win the race and succeed.
        assertEquals("open", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
        backup((byte) 1, src, backupFile);
        // Closing stdin ends the child's read, so it closes the storage and exits with 0.
        other.getOutputStream().close();
        assertEquals(0, other.waitFor());
        assertTrue(log.toString(), log.contains(refused));
    }

    @Test
    public void backupOntoForeignFileIsRefused() throws Exception {
        File src = sourceTree();
        File foreign = tmp.newFile("notes.txt");
        write(foreign, "not a backup file at all");
        backup((byte) 1, src, foreign);
        // The foreign file must be left byte for byte, and only the message prefix is checked.
        assertEquals("not a backup file at all", new String(Files.readAllBytes(foreign.toPath()), "UTF-8"));
        assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("Cannot open the backup file " + foreign)));
    }
}
