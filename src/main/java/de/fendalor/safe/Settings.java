package de.fendalor.safe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Settings of a project, stored as a properties file (*.gbp).
 */
public class Settings {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("de/fendalor/safe/Bundle");

    /** Folder to back up */
    public File directory = new File(System.getProperty("user.home"));
    /** Backup file */
    public File file = new File(System.getProperty("user.home"), "backup.gbk");
    /** 1 native format, 2 ZIP files */
    public byte defaultFormat = 1;
    /** Bytes per second, -1 for unbounded */
    public int bandwidth = 1000000;
    private String ignored = "";

    public void setIgnoredAsText(String ignored) {
        this.ignored = ignored;
    }

    /**
     * Reads the settings and closes the stream.
     *
     * @param name names the source in the message of a settings file that can't be read
     */
    public static Settings read(InputStream is, String name) throws IOException {
        Properties p = new Properties();
        Settings settings = new Settings();
        try (InputStream in = is) {
            p.load(in);
            settings.directory = new File(p.getProperty("directory"));
            settings.file = new File(p.getProperty("file"));
            settings.defaultFormat = Byte.parseByte(p.getProperty("format"));
            settings.bandwidth = Integer.parseInt(p.getProperty("bandwidth"));
            settings.ignored = p.getProperty("ignored", "");
        } catch (RuntimeException ex) {
            throw new IOException(MessageFormat.format(bundle.getString("CannotReadSettings"), name), ex);
        }
        return settings;
    }

    public void write(OutputStream os) throws IOException {
        Properties p = new Properties();
        p.setProperty("directory", directory.getPath());
        p.setProperty("file", file.getPath());
        p.setProperty("format", Byte.toString(defaultFormat));
        p.setProperty("bandwidth", Integer.toString(bandwidth));
        p.setProperty("ignored", ignored);
        p.store(os, "GrapeBackup project");
    }
}
