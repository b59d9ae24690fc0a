/*
 * Opens a .gbp project in a new GrapeTopComponent on the Swing event thread, running directly when
 * already there and queuing the work otherwise.
 */
package de.fendalor.grapebackup.file;

import de.fendalor.grapebackup.GrapeTopComponent;

import javax.swing.SwingUtilities;

import org.openide.cookies.OpenCookie;

public class GrapeBackupOpenCookie implements OpenCookie {
    private GrapeBackupDataObject dataObject;

    public GrapeBackupOpenCookie(GrapeBackupDataObject dataObject) {
        this.dataObject = dataObject;
    }

    public void open() {
        if (SwingUtilities.isEventDispatchThread())
        {
            openTopComponent();
            return;
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                openTopComponent();
            }
        });
    }
    
    private void openTopComponent() {
        // Each call builds a fresh window rather than reusing the data object's tc.
        GrapeTopComponent topComponent = new GrapeTopComponent();
        topComponent.fillPanel(dataObject);
        // fillPanel has shown why the project can't be read; such a project gets no window.
        if (dataObject.tc != topComponent)
            return;
        // The window is shown and focused only after fillPanel has set the data object's tc to it.
        topComponent.open();
        topComponent.requestActive();        
    
    }
    
    
}
