package de.fendalor.safe;

import de.fendalor.grapebackup.GBUtils;
import de.fendalor.swingext.MainFrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

public class Utils {
    private Utils() {
    }

    public static void showError(String message) {
        GBUtils.showErrorMessage(message);
    }

    /**
     * Formats a duration as h:mm:ss, for example 3723000 ms as 1:02:03.
     */
    public static String durationToString(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Copies in to its end into out through the buffer; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * @return the chosen folder, or null when the dialog was cancelled
     */
    public static File chooseDirectory(String title, File start) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setSelectedFile(start);
        if (chooser.showOpenDialog(MainFrame.getInstance()) != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile();
    }
}
