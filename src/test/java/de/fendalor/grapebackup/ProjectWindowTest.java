/*
 * Drives the GrapeBackup module inside the platform. It covers the module's registrations, the
 * project window opened on a .gbp file, editing and saving with Ctrl+S, the error for an
 * unreadable project, persisting the window, and refusing exit during a backup. Each test starts
 * from a fresh p.gbp, and dialogs go to TestDialogs, whose recorded messages the tests check.
 */
package de.fendalor.grapebackup;

import de.fendalor.grapebackup.file.GrapeBackupDataObject;
import de.fendalor.safe.Settings;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.actions.Savable;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.util.SharedClassObject;

import static org.junit.Assert.*;

public class ProjectWindowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File gbp;

    @Before
    public void setUp() throws Exception {
        // shown is static and shared by all tests, so dialogs from earlier tests must not reach
        // lastMessage.
        TestDialogs.shown.clear();
        gbp = tmp.newFile("p.gbp");
        // No ignored key is written, so Settings.read falls back to an empty string.
        Files.write(gbp.toPath(), "directory=/data\nfile=/backups/b.gbk\nformat=2\nbandwidth=1000000\n".getBytes());
    }

    private GrapeBackupDataObject project() throws Exception {
        return (GrapeBackupDataObject) DataObject.find(FileUtil.toFileObject(gbp));
    }

    /** Builds the project window on the event thread, as the open cookie does. */
    private GrapeTopComponent window(GrapeBackupDataObject project) throws Exception {
        // The one-element array carries the window out of the lambda, which can only capture
        // effectively final locals.
        GrapeTopComponent[] tc = new GrapeTopComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            tc[0] = new GrapeTopComponent();
            tc[0].fillPanel(project);
        });
        return tc[0];
    }

    /**
     * Collects fields depth-first in component order. The tests rely on the folder field coming
     * first and the backup file field second.
     */
    static List<JTextField> fields(Container c) {
        List<JTextField> result = new ArrayList<JTextField>();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField)
                result.add((JTextField) child);
            else if (child instanceof Container)
                result.addAll(fields((Container) child));
        }
        return result;
    }

    private void type(GrapeTopComponent tc, String folder) throws Exception {
        SwingUtilities.invokeAndWait(() -> fields(tc).get(0).setText(folder));
        // The empty runnable waits until events queued by the edit, such as invokeLater calls,
        // have run before the test checks the window.
        SwingUtilities.invokeAndWait(() -> {});
    }

    private Settings saved() throws Exception {
        // Reads the file anew on each call; Settings.read closes the stream.
        return Settings.read(new FileInputStream(gbp), gbp.getPath());
    }

    @Test
    public void moduleRegistersInstallerLoaderAndFileMenu() throws Exception {
        Attributes manifest = ModuleLayer.manifest().getMainAttributes();
        assertEquals("de/fendalor/grapebackup/Installer.class", manifest.getValue("OpenIDE-Module-Install"));
        assertEquals("GrapeBackup", NbBundle.getBundle("de.fendalor.grapebackup.Bundle").getString("OpenIDE-Module-Name"));

        List<String> menu = new ArrayList<String>();
        for (FileObject f : FileUtil.getOrder(List.of(FileUtil.getConfigFile("Menu/File").getChildren()), false))
            menu.add(f.getNameExt());
        // The project actions must be the first two entries of the File menu, and the platform's
        // own Open File entry must be gone.
        assertEquals(List.of("de-fendalor-grapebackup-NewProjectAction.shadow", "de-fendalor-grapebackup-ExtOpenFileAction.shadow"), menu.subList(0, 2));
        assertFalse(menu.contains("org-netbeans-modules-openfile-OpenFileAction.shadow"));
        assertNotNull(FileUtil.getConfigObject("Actions/File/de-fendalor-grapebackup-NewProjectAction.instance", NewProjectAction.class));
        Action open = FileUtil.getConfigObject("Actions/File/de-fendalor-grapebackup-ExtOpenFileAction.instance", Action.class);
        assertEquals("&Open GrapeBackup Project...", open.getValue(Action.NAME));

        JFileChooser chooser = new ExtOpenFileAction().prepareFileChooser();
        assertEquals(1, chooser.getChoosableFileFilters().length);
        // The chooser offers exactly one filter, which accepts a .gbp file and rejects a .txt one.
        assertTrue(chooser.getChoosableFileFilters()[0].accept(gbp));
        assertFalse(chooser.getChoosableFileFilters()[0].accept(tmp.newFile("notes.txt")));

        assertEquals("text/x-grapebackup", FileUtil.toFileObject(gbp).getMIMEType());
        assertEquals("/data", project().getSettings().directory.getPath());
    }

    @Test
    public void editedProjectIsMarkedAndSaved() throws Exception {
        GrapeTopComponent tc = window(project());
        assertEquals("p.gbp", tc.getDisplayName());
        assertEquals("/backups/b.gbk", fields(tc).get(1).getText());
        // A project that has not been edited offers nothing to save.
        assertNull(tc.getLookup().lookup(Savable.class));

        type(tc, "/photos");
        assertEquals("p.gbp *", tc.getDisplayName());
        // File > Save is enabled by a Savable in the window's lookup; Ctrl+S runs the bound action.
        assertNotNull(tc.getLookup().lookup(Savable.class));
        // Ctrl+S is looked up in the map used while a child has focus, and its action is run on
        // the event thread, as the key press would.
        Object ctrlS = tc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("ctrl S"));
        SwingUtilities.invokeAndWait(() -> tc.getActionMap().get(ctrlS).actionPerformed(null));
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("p.gbp", tc.getDisplayName());
        assertNull(tc.getLookup().lookup(Savable.class));
        assertEquals("/photos", saved().directory.getPath());
        // Saving keeps values that were not edited in the window, here format 2.
        assertEquals(2, saved().defaultFormat);
    }

    @Test
    public void unreadableProjectShowsAnError() throws Exception {
        // The file has no directory key and a format that is not a number, so Settings.read
        // throws. The window is expected to show the message built from the path instead.
        Files.write(gbp.toPath(), "format=zip\n".getBytes());
        GrapeBackupDataObject project = project();
        SwingUtilities.invokeAndWait(() -> ((OpenCookie) project.getCookie(OpenCookie.class)).open());
        assertEquals("Cannot read the settings file " + gbp.getPath() + ".", TestDialogs.lastMessage());
    }

    @Test
    public void windowComesBackWithItsProject() throws Exception {
        GrapeBackupDataObject project = project();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(stored)) {
            // Stores the window's state and restores it into a fresh window, as happens between
            // sessions.
            window(project).writeExternal(out);
        }
        GrapeTopComponent restored = new GrapeTopComponent();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored.toByteArray()))) {
            restored.readExternal(in);
        }
        assertEquals("p.gbp", restored.getDisplayName());
        // The test keeps the project referenced, so the restored window must find this same data
        // object.
        assertSame(project, restored.getLookup().lookup(GrapeBackupDataObject.class));
        assertEquals("/data", fields(restored).get(0).getText());
    }

    @Test
    public void exitIsRefusedWhileABackupRuns() {
        // Simulates one running backup; the finally block resets the counter so the last assertion
        // and other tests see none.
        Installer.running.set(1);
        try {
            // Passing true to findObject creates the installer if it does not exist yet.
            assertFalse(SharedClassObject.findObject(Installer.class, true).closing());
            assertEquals("A backup or restore is running. Wait until it has finished.", TestDialogs.lastMessage());
        } finally {
            Installer.running.set(0);
        }
        assertTrue(SharedClassObject.findObject(Installer.class, true).closing());
    }
}
