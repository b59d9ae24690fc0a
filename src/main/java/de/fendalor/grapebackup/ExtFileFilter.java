/*
 * File chooser filter that lets every directory through and shows files only when their lowercased
 * name ends with the given extension, labelled as the description followed by the pattern.
 */
package de.fendalor.grapebackup;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtFileFilter extends FileFilter
{
  private String extension;
  private String description;
  
  public ExtFileFilter(String extension, String description)
  {
    this.extension = extension;
    this.description = description;
  }
  
  public boolean accept(File f)
  {
    if (f.isFile() && !f.getName().toLowerCase().endsWith(extension))
      return false;
    return true;
  }

  public String getDescription() {
    return description + " (*" + extension + ")";
  }
}
