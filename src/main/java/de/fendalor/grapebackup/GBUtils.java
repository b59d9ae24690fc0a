/*
 * Holds shared constants for the Basic build, a module logger and a helper that shows an error
 * dialog; the class cannot be instantiated.
 */
package de.fendalor.grapebackup;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class GBUtils
{
  /*
   * Build of the Basic version.
   */
  public static final boolean BASIC_VERSION = true;
  
  /** Maximal bandwidth in the Basic version */
  public static final int BASIC_VERSION_MAX_BANDWIDTH = 1000000;
  
  public static final Logger LOG = Logger.getLogger("de.fendalor.grapebackup");
  
  /**
   * Runs once on class load and gives LOG its own console handler at level FINE, so fine-grained
   * messages reach the console.
   */
  static
  {
    ConsoleHandler h = new ConsoleHandler();
    h.setLevel(Level.FINE);
    LOG.addHandler(h);
    LOG.setLevel(Level.FINE);
  }

  public static void showErrorMessage(String s)
  {
    NotifyDescriptor nd = new NotifyDescriptor.Message(s, NotifyDescriptor.ERROR_MESSAGE);
    DialogDisplayer dd = DialogDisplayer.getDefault();
    dd.notify(nd);
  }
  
  private GBUtils() {}
}
