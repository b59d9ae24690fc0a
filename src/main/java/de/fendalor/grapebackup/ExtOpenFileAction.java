package de.fendalor.grapebackup;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.netbeans.modules.openfile.OpenFileAction;
import org.openide.util.NbBundle;

/*
 * Replaces all filters of the open dialog with a single filter for GrapeBackup projects
 */
public final class ExtOpenFileAction extends OpenFileAction
{
  @Override
  protected final JFileChooser prepareFileChooser()
  {
    JFileChooser chooser = super.prepareFileChooser();
    // Removes every filter the parent chooser set up, including accept-all, so only GrapeBackup
    // projects are offered.
    for (FileFilter cff : chooser.getChoosableFileFilters())
      chooser.removeChoosableFileFilter(cff);
    chooser.addChoosableFileFilter(new ExtFileFilter(".gbp", NbBundle.getMessage(ExtOpenFileAction.class, "GrapeBackupProjects")));
    return chooser;
  }
}
