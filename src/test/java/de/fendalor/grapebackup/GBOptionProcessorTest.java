/*
 * Runs the --backup command-line option through the platform's CommandLine with a project file.
 * Each test then checks the exit code, the error output, or the backup file that the run leaves
 * behind.
 */
package de.fendalor.grapebackup;

import de.fendalor.safe.Settings;
import de.fendalor.safe.sstorage.SStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.sendopts.CommandException;
import org.netbeans.api.sendopts.CommandLine;

import static org.junit.Assert.*;

public class GBOptionProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Feeds empty input, discards standard output, captures standard error in err, and uses the
     * temp folder as the current directory. The option is expected to end with a CommandException
     * carrying the exit code, so a normal return fails the test; the return of -1 only satisfies
     * the compiler.
     */
    private int run(String... args) {
        try {
            CommandLine.getDefault().process(args, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), err, tmp.getRoot());
            fail("--backup ends with an exit code");
            return -1;
        } catch (CommandException ex) {
            return ex.getExitCode();
        }
    }

    @Test
    public void backupOptionWritesTheBackupOfTheSettings() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        Settings settings = new Settings();
        settings.directory = src;
        // The backup target lies in a subfolder that does not exist yet.
        settings.file = new File(tmp.getRoot(), "backups/b.gbk");
        File gbp = tmp.newFile("project.gbp");
        try (OutputStream os = new FileOutputStream(gbp)) {
            settings.write(os);
        }
        // The captured error output serves as the assertion message, so a failing backup shows why
        // it failed.
        assertEquals(err.toString(), 0, run("--backup", gbp.getPath()));
        SStorage storage = new SStorage(settings.file);
        assertEquals(1, storage.getVersions().getVersionCount());
        assertEquals("a.txt", storage.getRoot().listFiles()[0].getName());
        storage.close();
    }

    @Test
    public void backupThatFailsEndsWithExitCodeOne() throws Exception {
        Settings settings = new Settings();
        settings.directory = tmp.newFolder("src");
        // The target is an existing empty text file rather than a backup.
        settings.file = tmp.newFile("notes.txt");
        File gbp = tmp.newFile("project.gbp");
        try (OutputStream os = new FileOutputStream(gbp)) {
            settings.write(os);
        }
        assertEquals(1, run("--backup", gbp.getPath()));
        // The failed run must leave that file empty.
        assertEquals(0, settings.file.length());
    }

    @Test
    public void missingSettingsFileEndsWithExitCodeOne() {
        File missing = new File(tmp.getRoot(), "missing.gbp");
        assertEquals(1, run("--backup", missing.getPath()));
        // Trimmed, the error stream must hold only this one sentence.
        assertEquals("The settings file " + missing.getAbsolutePath() + " does not exist.", err.toString().trim());
    }
}
