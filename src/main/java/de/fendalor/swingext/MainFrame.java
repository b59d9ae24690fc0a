package de.fendalor.swingext;

import java.awt.Frame;

import org.openide.windows.WindowManager;

/**
 * The application's main window, the parent of its dialogs.
 */
public final class MainFrame {
    private MainFrame() {
    }

    public static Frame getInstance() {
        return WindowManager.getDefault().getMainWindow();
    }
}
