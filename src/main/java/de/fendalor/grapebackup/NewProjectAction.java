/*
 * Creates a new project. The user picks a file in a save dialog, a default Settings object is
 * written to it, and the file is then opened through its data object's open cookie. Failures to
 * create, write or open the file are shown in an error dialog.
 */
package de.fendalor.grapebackup;

import de.fendalor.safe.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * FileChooser asks for file - and we attempt to generate a default project
 * for it and open it
 */
public final class NewProjectAction extends CallableSystemAction {
  
  @Override  
  public void performAction() {
    JFileChooser chooser = new JFileChooser();
    // The chooser keeps its accept-all filter; this filter is added beside it.
    chooser.addChoosableFileFilter(new ExtFileFilter(".gbp", NbBundle.getMessage(NewProjectAction.class, "GrapeBackupProjects")));
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
    {
      File f = chooser.getSelectedFile();
      // A name without a dot gets .gbp appended, so home becomes home.gbp. A name with any dot,
      // such as my.backup, is kept as typed.
      if (f.getName().indexOf('.') < 0)
        f = new File(f.getParentFile(), f.getName() + ".gbp");
      OutputStream os;
      try
      {
        os = new FileOutputStream(f);
      }
      catch (FileNotFoundException e)
      {
        // This is raised when the file cannot be created or opened for writing, in which case
        // nothing is written.
        GBUtils.showErrorMessage(e.getMessage());
        return;
      }
      try
      {
        // The stream is closed before the lookup so the file holds the complete default project,
        // and also when writing fails.
        try
        {
          new Settings().write(os);
        }
        finally
        {
          os.close();
        }
        DataObject dt = DataObject.find(FileUtil.toFileObject(f));
        OpenCookie cookie = dt.getCookie(OpenCookie.class);
        cookie.open();
      }
      catch(IOException e)
      {
        GBUtils.showErrorMessage(e.getMessage());
      }
    }
  }

  public String getName() {
    return NbBundle.getMessage(NewProjectAction.class, "CTL_NewProjectAction");
  }

  @Override
  protected String iconResource() { 
    return "de/fendalor/grapebackup/newFile.png";
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  protected boolean asynchronous() {
    // Runs synchronously on the calling thread, which for a menu action is the Swing event thread,
    // where the dialog must be shown.
    return false;
  }  
}
