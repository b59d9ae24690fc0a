/*
 * Handles the backup command-line option. Given a settings file path, it loads the settings, runs
 * one backup on a worker thread with console logging, and waits for the backup to finish. Each
 * path through a given option ends in a CommandException, whose code serves as the exit status.
 * The code is 1 for a missing or unreadable file, an interrupted wait or a cancelled backup, and 0
 * otherwise.
 */
package de.fendalor.grapebackup;

import de.fendalor.safe.Settings;
import de.fendalor.safe.sstorage.SStorageStreamBFO;
import de.fendalor.safe.ui.BackupThread;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;

public class GBOptionProcessor extends OptionProcessor
{
  /**
   * The short form is -b and the long form --backup, and the option takes exactly one argument, so
   * setts[0] below always exists.
   */
  private Option backupOption = Option.requiredArgument('b', "backup");
  
  @Override
  protected Set<Option> getOptions()
  {
    Set<Option> set = new HashSet<Option>();
    set.add(backupOption);
    return set;
  }
  
  @Override
  protected void process(Env env, Map<Option,String[]> maps) throws CommandException {
    String[] setts;
    // The map holds only the options present on the command line, so without --backup nothing is
    // done.
    if ((setts = maps.get(backupOption)) != null)
    {
      File settings = new File(setts[0]);
      if (!settings.exists())
      {
        String mess = ResourceBundle.getBundle("de/fendalor/safe/Bundle").getString("SettingsFileDoesNotExist");
        env.getErrorStream().println(MessageFormat.format(mess, new Object[] { settings.getAbsolutePath() }));
        throw new CommandException(1);
      }
      else
      {
        Settings info;
        try
        {
          FileInputStream is = new FileInputStream(settings);
          info = Settings.read(is, settings.getAbsolutePath());
          is.close();
        }
        catch(IOException ex)
        {
          env.getErrorStream().println(ex.getMessage());
          throw new CommandException(1);
        }
        // A private anonymous logger writes INFO and above to the console. With parent handlers
        // off, each message is printed once rather than also through the root logger.
        Logger logger = Logger.getAnonymousLogger();
        ConsoleHandler h = new ConsoleHandler();
        h.setLevel(Level.INFO);
        logger.addHandler(h);
        logger.setLevel(Level.INFO);
        logger.setUseParentHandlers(false);
        // Caps the shared transfer rate at the Basic version limit before the backup starts.
        SStorageStreamBFO.bandwidth.setRate(GBUtils.BASIC_VERSION_MAX_BANDWIDTH);
        BackupThread t = new BackupThread(info.defaultFormat, info.directory, info.file, logger, new ArrayList<>(), new ActionListener() {
          public void actionPerformed(ActionEvent e) {}
        });
        // As a daemon, the thread cannot keep the JVM alive if the join below is interrupted.
        t.setDaemon(true);
        t.start();
        try
        {
          t.join();
        }
        catch (InterruptedException ex)
        {
          env.getErrorStream().println(ex.getMessage());
          throw new CommandException(1);
        }
        // Success is signalled with exit code 0 through CommandException as well; a backup that
        // failed cancelled its handle and ends with exit code 1.
        throw new CommandException(t.getTaskHandle().isCancelled() ? 1 : 0);
      }
    }
  }
}
