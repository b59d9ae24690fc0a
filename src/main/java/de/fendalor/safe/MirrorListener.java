/*
 * Receives Mirror's progress notes and, as an ExceptionListener, its errors.
 */
package de.fendalor.safe;

import java.beans.ExceptionListener;

public interface MirrorListener extends ExceptionListener {
    public void setNote(String note);
}
