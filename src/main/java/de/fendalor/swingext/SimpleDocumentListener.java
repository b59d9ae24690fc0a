package de.fendalor.swingext;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener with one method for insertions, removals and attribute changes.
 */
public abstract class SimpleDocumentListener implements DocumentListener {
    public abstract void changed(DocumentEvent e);

    public void insertUpdate(DocumentEvent e) {
        changed(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changed(e);
    }

    public void changedUpdate(DocumentEvent e) {
        changed(e);
    }
}
