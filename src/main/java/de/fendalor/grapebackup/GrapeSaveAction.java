/*
 * Saves one data object through its save cookie and reports a failed save in an error dialog.
 */
package de.fendalor.grapebackup;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;

/**
 * Save the DataObject
 */
public class GrapeSaveAction extends AbstractAction
{
  /**
   * The cookie is looked up anew on each action, so its current state decides whether anything is
   * saved.
   */
  private DataObject dataObject;

  public GrapeSaveAction(DataObject obj)
  {
    dataObject = obj;
    putValue(Action.NAME, NbBundle.getMessage(GrapeSaveAction.class, "SaveAction"));
    putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(GrapeSaveAction.class, "SaveAction"));
    // GrapeTopComponent reads this key stroke to bind the action in its input map.
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      SaveCookie cookie = dataObject.getCookie(SaveCookie.class);
      // No save cookie means there is nothing to save
      if (cookie != null)
        cookie.save();
    }
    catch(IOException ex)
    {
      DialogDisplayer dd = DialogDisplayer.getDefault();
      // The exception message is passed as the argument of the ErrorSaving bundle text.
      NotifyDescriptor nd = new NotifyDescriptor.Message(NbBundle.getMessage(GrapeSaveAction.class, "ErrorSaving", ex.getMessage()), NotifyDescriptor.ERROR_MESSAGE);
      dd.notify(nd);
    }
  }
}
