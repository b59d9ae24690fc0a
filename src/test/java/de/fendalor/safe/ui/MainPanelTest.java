/*
 * Drives MainPanel through its buttons the way a user would, with a folder and a backup file set
 * through Settings. Clicks run on the Swing event thread, and the test then polls until the panel
 * reports it can close, that is, until the started work has finished. Dialogs go to TestDialogs,
 * whose answer function each test replaces to pick a version in the shown tree, confirm, or
 * decline. Backup files are opened again with SStorage to count versions.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.TestDialogs;
import de.fendalor.safe.Settings;
import de.fendalor.safe.sstorage.SStorage;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;

import static org.junit.Assert.*;

public class MainPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets a new panel, which show fills
     * again whenever the folder changes.
     */
    private MainPanel panel = new MainPanel();
    private File src;
    private File backup;

    @Before
    public void setUp() throws Exception {
        TestDialogs.shown.clear();
        // By default every dialog is answered as closed, so a dialog a test does not expect cannot
        // block it.
        TestDialogs.answer = d -> NotifyDescriptor.CLOSED_OPTION;
        src = tmp.newFolder("src");
        BackupRestoreTest.write(new File(src, "a.txt"), "alpha");
        BackupRestoreTest.write(new File(src, "sub/b.txt"), "bravo");
        backup = new File(tmp.getRoot(), "backups/b.gbk");
        show(src);
    }

    /**
     * The same folder setting serves as the backup source and as the restore target.
     */
    private void show(File folder) {
        Settings settings = new Settings();
        settings.directory = folder;
        settings.file = backup;
        panel.fillPanel(settings);
    }

    /**
     * Searches depth first and returns the first match, or null; the text is compared through a
     * cast to AbstractButton, so a non-null text may be passed only with button types.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the button and waits until the thread it starts has finished. */
    private void click(String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class, button).doClick());
        // Polls at most 300 times, 100 ms apart, so a click may take about 30 seconds before the
        // assertion fails.
        for (int i = 0; i < 300 && !panel.canClose(); i++)
            Thread.sleep(100);
        assertTrue(panel.canClose());
        // An empty task is run and awaited so that UI updates the worker posted earlier are
        // processed before the caller asserts.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /**
     * The storage is closed right away so that it does not hold the file locked for the next
     * click.
     */
    private int versions() throws Exception {
        SStorage storage = new SStorage(backup);
        int count = storage.getVersions().getVersionCount();
        storage.close();
        return count;
    }

    @Test
    public void backupWritesAVersionEachTimeAndMovesTheProgress() throws Exception {
        click("Backup");
        assertEquals(1, versions());
        JProgressBar bar = find(panel, JProgressBar.class, null);
        assertEquals(bar.getMaximum(), bar.getValue());
        BackupRestoreTest.write(new File(src, "c.txt"), "charlie");
        click("Backup");
        assertEquals(2, versions());
    }

    @Test
    public void backupOfAMissingFolderIsRefused() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        show(missing);
        click("Backup");
        // The refusal must come before the backup file is created.
        assertEquals("The folder does not exist: " + missing, TestDialogs.lastMessage());
        assertFalse(backup.exists());
    }

    @Test
    public void exploreShowsTheVersions() throws Exception {
        // Explore before any backup reports the missing file instead of opening the explorer.
        click("Explore");
        assertEquals("The file does not exist: " + backup, TestDialogs.lastMessage());
        click("Backup");
        click("Backup");
        int[] shown = new int[1];
        TestDialogs.answer = d -> {
            JTree tree = find((Container) d.getMessage(), JTree.class, null);
            // The root's child count in the explorer tree is the number of versions shown, 2 after
            // two backups.
            shown[0] = tree.getModel().getChildCount(tree.getModel().getRoot());
            return DialogDescriptor.OK_OPTION;
        };
        click("Explore");
        assertEquals(2, shown[0]);
    }

    @Test
    public void anOlderBackupFileIsLeftAsItIsAndStaysExplorable() throws Exception {
        // version 1: a 5-byte header, the pointer to the versions list, an empty list
        byte[] old = { 'S', 'B', 'K', 'F', 1, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0 };
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), old);
        // After a Backup click on the older file, the final assertion expects its bytes unchanged.
        click("Backup");
        TestDialogs.answer = d -> DialogDescriptor.OK_OPTION;
        click("Explore");
        // The last dialog shown must be the explorer itself, a DialogDescriptor, not a message.
        assertTrue(TestDialogs.lastMessage(), TestDialogs.shown.get(TestDialogs.shown.size() - 1) instanceof DialogDescriptor);
        assertArrayEquals(old, Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void restoreWritesTheChosenVersionAndAsksBeforeOverwriting() throws Exception {
        click("Backup");
        Map<String, String> first = BackupRestoreTest.tree(src);
        BackupRestoreTest.write(new File(src, "c.txt"), "charlie");
        click("Backup");

        File target = new File(tmp.getRoot(), "restored");
        show(target);
        TestDialogs.answer = d -> {
            JTree tree = find((Container) d.getMessage(), JTree.class, null);
            Object root = tree.getModel().getRoot();
            // Selects the root's first child, which this test expects to be the first backup,
            // without "c.txt".
            tree.setSelectionPath(new TreePath(new Object[] { root, tree.getModel().getChild(root, 0) }));
            return DialogDescriptor.OK_OPTION;
        };
        click("Restore");
        assertEquals(first, BackupRestoreTest.tree(target));

        BackupRestoreTest.write(new File(target, "mine.txt"), "keep");
        // Answering no to the overwrite question must leave the file already in the target folder.
        TestDialogs.answer = d -> NotifyDescriptor.NO_OPTION;
        click("Restore");
        assertTrue(TestDialogs.lastMessage().startsWith("The folder already holds files."));
        assertTrue(new File(target, "mine.txt").exists());
    }
}
