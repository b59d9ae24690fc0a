package de.fendalor.grapebackup;

import java.util.concurrent.atomic.AtomicInteger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.FindAction;
import org.openide.modules.ModuleInstall;
import org.openide.util.NbBundle;
import org.openide.util.SharedClassObject;

/**
 * Manages a module's lifecycle. Remember that an installer is optional and
 * often not needed at all.
 */
public class Installer extends ModuleInstall
{
  /**
   * Number of backup operations in progress; the application refuses to close while it is above
   * zero. Backup and restore threads change it at the same time, so it is atomic.
   */
  public static final AtomicInteger running = new AtomicInteger();
  
  /**
   * Passing true creates the shared FindAction instance when this class loads, and the field keeps
   * it.
   */
  private static final FindAction FIND_ACTION_HOOK =
      SharedClassObject.findObject(FindAction.class, true);
  
  @Override
  public void restored()
  {
    
  }
  
  /**
   * Returning false vetoes the shutdown after telling the user a backup is running.
   */
  @Override
  public boolean closing() {
    if (running.get() > 0)
    {
      NotifyDescriptor nd = new NotifyDescriptor.Message(NbBundle.getBundle(Installer.class).getString("BackupOpRunning"), NotifyDescriptor.INFORMATION_MESSAGE);
      DialogDisplayer dd = DialogDisplayer.getDefault();
      dd.notify(nd);
      return false;
    }
    return true;
  }
}
