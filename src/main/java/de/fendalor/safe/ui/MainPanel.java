/*
 * Swing panel that backs up a local folder into one backup file, restores a chosen folder from
 * that file, and lets the user browse the file's contents. The two path fields start from user
 * Preferences and are written back by savePrefs; fillPanel and fillSettings copy the fields to and
 * from a Settings object. Each user edit fires a PROP_CONTENT property change so an enclosing
 * component can react. Backup and restore both disable the inputs, route an anonymous Logger into
 * an output tab, attach the worker's task to the progress panel, set the shared transfer rate and
 * start a thread. That thread's completion listener detaches the log handler and re-enables the
 * inputs.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.GBUtils;
import de.fendalor.safe.DirNode;
import de.fendalor.safe.FileOrDirNode;
import de.fendalor.safe.Settings;
import de.fendalor.safe.Storage;
import de.fendalor.safe.Utils;
import de.fendalor.safe.localstorage.LocalStorage;
import de.fendalor.safe.sstorage.FileBFO;
import de.fendalor.safe.sstorage.SStorage;
import de.fendalor.safe.sstorage.SStorageStreamBFO;
import de.fendalor.swingext.SimpleDocumentListener;
import de.fendalor.swingext.progress.ProgressPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;

/**
 * Panel fuer die Hauptsicht.
 * 
 */
public class MainPanel extends javax.swing.JPanel
  {
  /**
   * Name of the property change fired whenever a field, the bandwidth choice, a format radio
   * button or the ignore text changes; listeners receive null for both old and new value.
   */
  public static String PROP_CONTENT="content";
  /**
   * Localized labels and messages; the bundle is loaded once per class, so a missing bundle fails
   * when the class is first used.
   */
  private static final ResourceBundle bundle=ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle");
  /**
   * Shows the progress of the running backup or restore; each run replaces its task through
   * setTask.
   */
  private ProgressPanel progressPanel;
  /**
   * Ignore-list text as last accepted in the edit dialog; it starts empty and fillPanel resets it
   * to empty.
   */
  private String ignored;
  
  
  public MainPanel()  
    {
    // The progress panel is created before initComponents so it exists when the constructor adds
    // it to jPanelProgress.
    this.progressPanel=new ProgressPanel();
    this.ignored="";
    
    // initComponents must run before any widget field is touched, because it is what creates them.
    initComponents();
    
    jComboBoxBandwidth.setRenderer(new BandwidthListCellRenderer());
    jPanelProgress.add(this.progressPanel,java.awt.BorderLayout.CENTER);
    
    // The node is chosen by the package of the runtime class, the same node that savePrefs writes.
    java.util.prefs.Preferences prefs=Preferences.userNodeForPackage(getClass());
    // The literal second arguments are used only when no value has been stored under "dir" or
    // "file".
    jTextFieldBackupDir.setText(prefs.get("dir","c:\\test"));
    jTextFieldBackupFile.setText(prefs.get("file","c:\\backup.sbk"));
    
    // Passing null as both old and new value makes the change always fire, since
    // PropertyChangeSupport suppresses an event only when the two values are equal and non-null.
    jTextFieldBackupDir.getDocument().addDocumentListener(new SimpleDocumentListener() {public void changed(DocumentEvent e) { firePropertyChange(PROP_CONTENT,null,null); } });
    jTextFieldBackupFile.getDocument().addDocumentListener(new SimpleDocumentListener() { public void changed(DocumentEvent e) { firePropertyChange(PROP_CONTENT,null,null); } });
    jComboBoxBandwidth.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { firePropertyChange(PROP_CONTENT,null,null); } });
    
    // Selecting the fixed value only shows up if it equals one of the Integer entries in the combo
    // model; otherwise the selection stays where it was.
    jComboBoxBandwidth.setSelectedItem(GBUtils.BASIC_VERSION_MAX_BANDWIDTH);
    jComboBoxBandwidth.setEnabled(false);
    jButtonEditIgnored.setEnabled(false);
    }

  /** Sichert die Pfade in den Preferences */
  public void savePrefs()
    {
    // Writes to the same package node the constructor reads, so the next panel starts with these
    // paths.
    java.util.prefs.Preferences prefs=Preferences.userNodeForPackage(getClass());
    prefs.put("dir",jTextFieldBackupDir.getText());
    prefs.put("file",jTextFieldBackupFile.getText());
    }
    
  /** Aktiviert/Deaktiviert die Eingabeelemente */
  public void setUIEnabled(boolean enabled)
    {
    // Disabling the path fields and every action button while a worker runs is what makes canClose
    // return false until the completion listener passes true here.
    jTextFieldBackupDir.setEnabled(enabled);
    jTextFieldBackupFile.setEnabled(enabled);
    jButtonBackup.setEnabled(enabled);
    jButtonRestore.setEnabled(enabled);
    jButtonBackupDir.setEnabled(enabled);
    jButtonBackupFile.setEnabled(enabled);
    jButtonExplore.setEnabled(enabled);
    jComboBoxBandwidth.setEnabled(false);
    jRadioButtonUseNative.setEnabled(enabled);
    jRadioButtonUseZIP.setEnabled(enabled);
    jButtonEditIgnored.setEnabled(false);
    }
    
  /**
   * Opens or reuses the output tab with the given name (false asks IOProvider not to force a new
   * tab), makes it visible and brings it to the front so log lines can be seen at once.
   */
  private static InputOutput openOutputTab(String name)
    {
    InputOutput io=IOProvider.getDefault().getIO(name,false);
    io.setOutputVisible(true);
    io.select();
    return io;
    }
    
  /**
   * Sets the process-wide rate on SStorageStreamBFO.bandwidth; it is called just before each
   * worker starts, so the rate applies to the transfer that follows.
   */
  private void applyBandwidth()
    {
    // The cast assumes the selection is an Integer, which holds for every entry of the model built
    // in initComponents.
    int bandwidth=((Integer)jComboBoxBandwidth.getSelectedItem()).intValue();
    // The selected value is read, but a fixed global rate is used
    SStorageStreamBFO.bandwidth.setRate(GBUtils.BASIC_VERSION_MAX_BANDWIDTH);  
    }
    
  /**
   * Copies a Settings object into the widgets; the path fields get absolute paths, so a relative
   * stored path appears resolved against the working directory.
   */
  public void fillPanel(Settings settings)
    {
    jTextFieldBackupDir.setText(settings.directory.getAbsolutePath());
    jTextFieldBackupFile.setText(settings.file.getAbsolutePath());
    jComboBoxBandwidth.setSelectedItem(GBUtils.BASIC_VERSION_MAX_BANDWIDTH);
    ignored="";
    // Any format value other than FORMAT_EXTERNAL_ZIP selects the native radio button.
    if(settings.defaultFormat==FileBFO.FORMAT_EXTERNAL_ZIP)
      jRadioButtonUseZIP.setSelected(true);
    else
      jRadioButtonUseNative.setSelected(true);
    }
    
  /**
   * Writes the widget state back into the given Settings; the File objects are built from the raw
   * field text without checking that the paths exist.
   */
  public void fillSettings(Settings settings)
    {
    settings.directory=new File(jTextFieldBackupDir.getText());
    settings.file=new File(jTextFieldBackupFile.getText());
    // Requires a selected item; with nothing selected this stores null in settings.bandwidth.
    settings.bandwidth=(Integer)jComboBoxBandwidth.getSelectedItem();
    settings.setIgnoredAsText("");
    // The radio pair maps to two formats only: ZIP selected gives FORMAT_EXTERNAL_ZIP, anything
    // else gives FORMAT_GZIP.
    if(jRadioButtonUseZIP.isSelected()) settings.defaultFormat=FileBFO.FORMAT_EXTERNAL_ZIP;
    else settings.defaultFormat=FileBFO.FORMAT_GZIP;
    }
  
  /** Oeffnet Storage, wenn Datei existiert.
    * @return Storage oder null
    */
  private SStorage openStorage() 
    {
    // Opens the backup file named in the field for reading; the caller owns the returned SStorage
    // and must close it.
    File file=new File(jTextFieldBackupFile.getText());
    // A missing file is reported and yields null, so callers such as the restore handler just
    // return.
    if(!file.exists()) { Utils.showError(bundle.getString("FileDoesNotExist")+file); return null; }
    // An IOException from opening is shown as a message and also yields null rather than being
    // rethrown.
    try { return new SStorage(file); } catch(IOException ex) { GBUtils.showErrorMessage(ex.getMessage());  return null; }
    }

  /**
   * Returns true only while no backup or restore is running, because both disable the backup
   * button until their completion listener runs.
   */
  public boolean canClose()
    {
    return jButtonBackup.isEnabled();
    }

  //<editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
  private void initComponents()
    {
    buttonGroup=new javax.swing.ButtonGroup();
    jPanel1=new javax.swing.JPanel();
    jLabel1=new javax.swing.JLabel();
    jTextFieldBackupDir=new javax.swing.JTextField();
    jLabel2=new javax.swing.JLabel();
    jTextFieldBackupFile=new javax.swing.JTextField();
    jPanel3=new javax.swing.JPanel();
    jButtonBackup=new javax.swing.JButton();
    jButtonRestore=new javax.swing.JButton();
    jButtonBackupDir=new javax.swing.JButton();
    jButtonBackupFile=new javax.swing.JButton();
    jSeparator1=new javax.swing.JSeparator();
    jPanelProgress=new javax.swing.JPanel();
    jButtonExplore=new javax.swing.JButton();
    jLabel4=new javax.swing.JLabel();
    jComboBoxBandwidth=new javax.swing.JComboBox();
    jPanel2=new javax.swing.JPanel();
    jRadioButtonUseZIP=new javax.swing.JRadioButton();
    jRadioButtonUseNative=new javax.swing.JRadioButton();
    jLabel3=new javax.swing.JLabel();
    jButtonEditIgnored=new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    // Layout by grid row: 0 folder, 1 backup file plus Explore, 2 bandwidth, 3 and 4 the format
    // choices, 5 ignore list, 6 separator, 7 to 9 progress, 10 action buttons, 11 an empty filler
    // panel.
    jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(11,11,12,12));
    jPanel1.setLayout(new java.awt.GridBagLayout());

    jLabel1.setText(bundle.getString("Folder"));
    java.awt.GridBagConstraints gridBagConstraints1;
    gridBagConstraints1=new java.awt.GridBagConstraints();
    gridBagConstraints1.anchor=java.awt.GridBagConstraints.WEST;
    gridBagConstraints1.insets=new java.awt.Insets(0,0,11,12);
    // The first three row-0 components use the default RELATIVE position, so they fall into
    // columns 0, 1 and 2 in the order they are added.
    jPanel1.add(jLabel1,gridBagConstraints1);

    java.awt.GridBagConstraints gridBagConstraints2;
    gridBagConstraints2=new java.awt.GridBagConstraints();
    gridBagConstraints2.fill=java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx=1.0;
    gridBagConstraints2.insets=new java.awt.Insets(0,0,11,0);
    jPanel1.add(jTextFieldBackupDir,gridBagConstraints2);

    jLabel2.setText(bundle.getString("BackupFile"));
    java.awt.GridBagConstraints gridBagConstraints3;
    gridBagConstraints3=new java.awt.GridBagConstraints();
    gridBagConstraints3.gridx=0;
    gridBagConstraints3.gridy=1;
    gridBagConstraints3.anchor=java.awt.GridBagConstraints.WEST;
    gridBagConstraints3.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jLabel2,gridBagConstraints3);

    java.awt.GridBagConstraints gridBagConstraints4;
    gridBagConstraints4=new java.awt.GridBagConstraints();
    gridBagConstraints4.gridx=1;
    gridBagConstraints4.gridy=1;
    gridBagConstraints4.fill=java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.weightx=1.0;
    gridBagConstraints4.insets=new java.awt.Insets(0,0,11,0);
    jPanel1.add(jTextFieldBackupFile,gridBagConstraints4);

    jButtonBackup.setText(bundle.getString("Save"));
    jButtonBackup.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonBackupActionPerformed(evt);
        }
      });

    jPanel3.add(jButtonBackup);

    jButtonRestore.setText(bundle.getString("Restore"));
    jButtonRestore.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonRestoreActionPerformed(evt);
        }
      });

    jPanel3.add(jButtonRestore);

    java.awt.GridBagConstraints gridBagConstraints5;
    gridBagConstraints5=new java.awt.GridBagConstraints();
    gridBagConstraints5.gridx=0;
    gridBagConstraints5.gridy=10;
    // A gridwidth of 5 lets the button row span all columns, including the two the Explore button
    // covers.
    gridBagConstraints5.gridwidth=5;
    gridBagConstraints5.fill=java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.anchor=java.awt.GridBagConstraints.NORTHWEST;
    jPanel1.add(jPanel3,gridBagConstraints5);

    jButtonBackupDir.setText("...");
    jButtonBackupDir.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonBackupDirActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints6;
    gridBagConstraints6=new java.awt.GridBagConstraints();
    gridBagConstraints6.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jButtonBackupDir,gridBagConstraints6);

    jButtonBackupFile.setText("...");
    jButtonBackupFile.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonBackupFileActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints7;
    gridBagConstraints7=new java.awt.GridBagConstraints();
    gridBagConstraints7.gridx=2;
    gridBagConstraints7.gridy=1;
    gridBagConstraints7.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jButtonBackupFile,gridBagConstraints7);

    java.awt.GridBagConstraints gridBagConstraints8;
    gridBagConstraints8=new java.awt.GridBagConstraints();
    gridBagConstraints8.gridx=0;
    gridBagConstraints8.gridy=6;
    gridBagConstraints8.gridwidth=5;
    gridBagConstraints8.fill=java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.insets=new java.awt.Insets(0,0,11,0);
    jPanel1.add(jSeparator1,gridBagConstraints8);

    jPanelProgress.setLayout(new java.awt.BorderLayout());

    java.awt.GridBagConstraints gridBagConstraints9;
    gridBagConstraints9=new java.awt.GridBagConstraints();
    gridBagConstraints9.gridx=0;
    gridBagConstraints9.gridy=7;
    gridBagConstraints9.gridwidth=5;
    // The progress panel spans rows 7 to 9 and fills both directions so the ProgressPanel added in
    // the constructor can grow.
    gridBagConstraints9.gridheight=3;
    gridBagConstraints9.fill=java.awt.GridBagConstraints.BOTH;
    jPanel1.add(jPanelProgress,gridBagConstraints9);

    jButtonExplore.setText(bundle.getString("Explore"));
    jButtonExplore.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonExploreActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints10;
    gridBagConstraints10=new java.awt.GridBagConstraints();
    gridBagConstraints10.gridx=3;
    gridBagConstraints10.gridy=1;
    gridBagConstraints10.gridwidth=2;
    gridBagConstraints10.insets=new java.awt.Insets(0,0,10,0);
    jPanel1.add(jButtonExplore,gridBagConstraints10);

    jLabel4.setText(bundle.getString("MaxBandwidth"));
    java.awt.GridBagConstraints gridBagConstraints11;
    gridBagConstraints11=new java.awt.GridBagConstraints();
    gridBagConstraints11.gridx=0;
    gridBagConstraints11.gridy=2;
    gridBagConstraints11.anchor=java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints11.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jLabel4,gridBagConstraints11);

    // Every entry is an Integer, which the casts in applyBandwidth and fillSettings rely on; the
    // entries are drawn by BandwidthListCellRenderer, set in the constructor.
    jComboBoxBandwidth.setModel(new javax.swing.DefaultComboBoxModel(new Integer[] { new Integer(10000), new Integer(20000), new Integer(50000), new Integer(100000), new Integer(200000), new Integer(500000), new Integer(1000000), new Integer(2000000), new Integer(5000000), new Integer(10000000), new Integer(20000000), new Integer(50000000), new Integer(-1) }));
    java.awt.GridBagConstraints gridBagConstraints12;
    gridBagConstraints12=new java.awt.GridBagConstraints();
    gridBagConstraints12.gridx=1;
    gridBagConstraints12.gridy=2;
    gridBagConstraints12.anchor=java.awt.GridBagConstraints.WEST;
    gridBagConstraints12.insets=new java.awt.Insets(0,0,11,0);
    jPanel1.add(jComboBoxBandwidth,gridBagConstraints12);

    java.awt.GridBagConstraints gridBagConstraints13;
    gridBagConstraints13=new java.awt.GridBagConstraints();
    gridBagConstraints13.gridx=0;
    gridBagConstraints13.gridy=11;
    gridBagConstraints13.gridwidth=5;
    gridBagConstraints13.fill=java.awt.GridBagConstraints.BOTH;
    gridBagConstraints13.weightx=1.0;
    // The only component with a vertical weight, so this empty panel takes up extra height and
    // keeps the rows above packed at the top.
    gridBagConstraints13.weighty=1.0;
    jPanel1.add(jPanel2,gridBagConstraints13);

    buttonGroup.add(jRadioButtonUseZIP);
    // ZIP is preselected here, but the constructor does not call fillPanel, so until fillPanel
    // runs this default decides the backup format.
    jRadioButtonUseZIP.setSelected(true);
    org.openide.awt.Mnemonics.setLocalizedText(jRadioButtonUseZIP,org.openide.util.NbBundle.getBundle(MainPanel.class).getString("useZIPFiles"));
    jRadioButtonUseZIP.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
    jRadioButtonUseZIP.setMargin(new java.awt.Insets(0,0,0,0));
    jRadioButtonUseZIP.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jRadioButtonUseZIPActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints14;
    gridBagConstraints14=new java.awt.GridBagConstraints();
    gridBagConstraints14.gridx=0;
    gridBagConstraints14.gridy=3;
    gridBagConstraints14.anchor=java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints14.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jRadioButtonUseZIP,gridBagConstraints14);

    buttonGroup.add(jRadioButtonUseNative);
    org.openide.awt.Mnemonics.setLocalizedText(jRadioButtonUseNative,org.openide.util.NbBundle.getBundle(MainPanel.class).getString("UseNativeFormat"));
    jRadioButtonUseNative.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
    jRadioButtonUseNative.setMargin(new java.awt.Insets(0,0,0,0));
    jRadioButtonUseNative.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jRadioButtonUseNativeActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints15;
    gridBagConstraints15=new java.awt.GridBagConstraints();
    gridBagConstraints15.gridx=0;
    gridBagConstraints15.gridy=4;
    gridBagConstraints15.anchor=java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints15.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jRadioButtonUseNative,gridBagConstraints15);

    jLabel3.setLabelFor(jButtonEditIgnored);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel3,org.openide.util.NbBundle.getBundle(MainPanel.class).getString("IgnoredFiles"));
    java.awt.GridBagConstraints gridBagConstraints16;
    gridBagConstraints16=new java.awt.GridBagConstraints();
    gridBagConstraints16.gridx=0;
    gridBagConstraints16.gridy=5;
    gridBagConstraints16.anchor=java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints16.insets=new java.awt.Insets(0,0,11,12);
    jPanel1.add(jLabel3,gridBagConstraints16);

    org.openide.awt.Mnemonics.setLocalizedText(jButtonEditIgnored,org.openide.util.NbBundle.getBundle(MainPanel.class).getString("EditIgnored"));
    jButtonEditIgnored.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent evt)
        {
        jButtonEditIgnoredActionPerformed(evt);
        }
      });

    java.awt.GridBagConstraints gridBagConstraints17;
    gridBagConstraints17=new java.awt.GridBagConstraints();
    gridBagConstraints17.gridx=1;
    gridBagConstraints17.gridy=5;
    gridBagConstraints17.anchor=java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints17.insets=new java.awt.Insets(0,0,11,0);
    jPanel1.add(jButtonEditIgnored,gridBagConstraints17);

    add(jPanel1,java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

  /**
   * Starts a backup of the folder into the backup file; only the folder must exist, because the
   * backup thread creates or writes the file.
   */
  private void jButtonBackupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonBackupActionPerformed
    {//GEN-HEADEREND:event_jButtonBackupActionPerformed
    File dir=new File(jTextFieldBackupDir.getText());
    if(!dir.exists())
      {
      Utils.showError(bundle.getString("DirectoryDoesNotExist") + dir);
      return;
      }
    File file=new File(jTextFieldBackupFile.getText());
    // Inputs are disabled before the thread starts and only re-enabled by the completion listener,
    // so a second run cannot begin while one is active.
    setUIEnabled(false);
    InputOutput output=openOutputTab(file.getName());
    // A fresh anonymous logger per run means its handler receives only this backup's records, and
    // removing it later cannot affect other loggers.
    final Logger logger=Logger.getAnonymousLogger();
    final InputOutputHandler handler=new InputOutputHandler(output);
    logger.addHandler(handler);
    ArrayList ignoredList=new ArrayList();
    // The format comes from the radio buttons: ZIP gives FORMAT_EXTERNAL_ZIP, otherwise
    // FORMAT_GZIP.
    byte format=jRadioButtonUseZIP.isSelected() ? FileBFO.FORMAT_EXTERNAL_ZIP : FileBFO.FORMAT_GZIP;
    BackupThread thread=new BackupThread(format,dir,file,logger,ignoredList,
      new ActionListener() 
        {
        // Runs when the backup thread reports completion; it detaches and closes the handler so
        // the output tab stops receiving records, then re-enables the inputs.
        public void actionPerformed(ActionEvent evt)
          {
          logger.removeHandler(handler);
          handler.close();
          setUIEnabled(true);
          }
        });
    // The task handle is attached before start so the progress panel already tracks the task when
    // the thread begins reporting.
    progressPanel.setTask(thread.getTaskHandle());
    applyBandwidth();
    thread.start();
    }//GEN-LAST:event_jButtonBackupActionPerformed

  /**
   * Restores a chosen directory from the backup file into the local folder, checking the target
   * folder, asking for a version and directory, then running a RestoreThread.
   */
  private void jButtonRestoreActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonRestoreActionPerformed
    {//GEN-HEADEREND:event_jButtonRestoreActionPerformed
    // Check local folder
    File dir=new File(jTextFieldBackupDir.getText());
    // Three cases for an existing target: a plain file is refused, an unreadable directory (list()
    // returns null) is refused, and a non-empty directory needs a Yes in the warning dialog.
    if(dir.exists() && dir.isFile()) { Utils.showError(dir+" ist eine Datei."); return; }
    if(dir.exists() && dir.list()==null) { Utils.showError(bundle.getString("CannotListFiles") + dir + " nicht ermitteln."); return; }
    if(dir.exists())
      {
      if(dir.list().length!=0)
        {
        String msg=bundle.getString("OutputDirectoryDoesExist");
        NotifyDescriptor descr=new NotifyDescriptor.Confirmation(msg,bundle.getString("Warning"),NotifyDescriptor.YES_NO_OPTION,NotifyDescriptor.WARNING_MESSAGE);
        Object result=DialogDisplayer.getDefault().notify(descr);
        // Any answer other than YES, including closing the dialog, cancels the restore and leaves
        // the folder untouched.
        if(result!=DialogDescriptor.YES_OPTION) return;
        }
      }
    else
      {
      // Create output folder
      if(!dir.mkdirs())
        {
        // A missing folder is created with all its parents before the backup file is opened, so it
        // remains even if the user then cancels.
        Utils.showError(MessageFormat.format(bundle.getString("CannotCreateDir"),dir));
        return;
        }
      }
    // Create local storage for the output folder
    final ArrayList ignore=new ArrayList();
    // The empty ignore list means no local files are excluded for this restore.
    final LocalStorage storage=new LocalStorage(dir,ignore);
    // From here on sstorage is open, and each exit path below closes it: cancel, failure to create
    // the local path, and the thread's completion listener.
    final SStorage sstorage=openStorage(); if(sstorage==null) return;
    ExplorePanel panel=new ExplorePanel();
    panel.fillPanel(sstorage);
    panel.setPreferredSize(new java.awt.Dimension(400,400));
    DialogDescriptor descr=new DialogDescriptor(panel,bundle.getString("ChooseVersionAndDir"),true,DialogDescriptor.OK_CANCEL_OPTION,null,null);
    final DirNode node;
    FileOrDirNode selected;
    Object result=DialogDisplayer.getDefault().notify(descr);
    // Only OK with a DirNode selection continues; Cancel, no selection or a selected file all
    // produce null and end the restore.
    if(result==DialogDescriptor.OK_OPTION && (selected=panel.getSelected()) instanceof DirNode)
      node=(DirNode)selected;
    else
      node=null;
    if(node==null)
      {
      try { sstorage.close(); } catch(java.io.IOException ex) { ex.printStackTrace(); }
      return;
      }
    // Create path
    String path="?";
    DirNode localNode=null;
    try
      {
      // A node with a parent is recreated under the local root by its full name, for example a
      // selected directory "a/b" becomes dir/a/b; the root node maps straight to the local root.
      if(node.getParent()!=null)
        {
        path=node.getFullName();
        localNode=storage.getRoot().mkdirs(path);
        }
      else
        {
        localNode=storage.getRoot();
        }
      }
    catch(IOException ex) 
      { 
      // path is still "?" in the message if the failure came from getFullName before it returned.
      String msg=MessageFormat.format(bundle.getString("CannotCreateDir"),path); 
      Utils.showError(msg); 
      try { sstorage.close(); } catch(java.io.IOException exx) { exx.printStackTrace(); }
      return; 
      }
    // Generate thread, progress bar and start
    final File backup=new File(jTextFieldBackupFile.getText());
    if(node!=null) 
      {
      setUIEnabled(false);
      InputOutput output=openOutputTab(backup.getName());
      final Logger logger=Logger.getAnonymousLogger();
      final InputOutputHandler handler=new InputOutputHandler(output);
      logger.addHandler(handler);
      RestoreThread thread=new RestoreThread(node,localNode,logger,
        new ActionListener() 
          {
          // Runs when the restore thread finishes; it closes the backup file, detaches and closes
          // the log handler and re-enables the inputs, in that order.
          public void actionPerformed(ActionEvent evt)
            {
            try { sstorage.close(); } catch(IOException ex) { GBUtils.showErrorMessage(ex.getMessage()); }
            logger.removeHandler(handler);
            handler.close();
            setUIEnabled(true);
            }
          });
      // As with backup, the task is attached and the shared rate set before the thread starts.
      progressPanel.setTask(thread.getTaskHandle());
      applyBandwidth();
      thread.start();
      }
    }//GEN-LAST:event_jButtonRestoreActionPerformed

  private void jButtonBackupDirActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonBackupDirActionPerformed
    {//GEN-HEADEREND:event_jButtonBackupDirActionPerformed
    // The current field text is the starting directory; a null return, meaning the chooser was
    // cancelled, leaves the field unchanged.
    File dir=Utils.chooseDirectory(bundle.getString("ChooseDirectory"),new File(jTextFieldBackupDir.getText()));
    if(dir!=null) jTextFieldBackupDir.setText(dir.getAbsolutePath());
    }//GEN-LAST:event_jButtonBackupDirActionPerformed

  private void jButtonBackupFileActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonBackupFileActionPerformed
    {//GEN-HEADEREND:event_jButtonBackupFileActionPerformed
    // Save dialog, so a name that does not exist yet can be chosen for a new backup; only
    // APPROVE_OPTION writes the selected path back into the field.
    JFileChooser fc=new JFileChooser();
    fc.setDialogTitle(bundle.getString("ChooseBackupFile"));
    fc.setSelectedFile(new File(jTextFieldBackupFile.getText()));
    fc.addChoosableFileFilter(new de.fendalor.grapebackup.ExtFileFilter(".gbk",org.openide.util.NbBundle.getBundle(MainPanel.class).getString("GrapeBackupFiles")));
    int result=fc.showSaveDialog(de.fendalor.swingext.MainFrame.getInstance());
    if(result==JFileChooser.APPROVE_OPTION)
      jTextFieldBackupFile.setText(fc.getSelectedFile().getPath());
    }//GEN-LAST:event_jButtonBackupFileActionPerformed

  /**
   * Opens the backup file read-only for browsing in a modal dialog and closes it afterwards.
   */
  private void jButtonExploreActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonExploreActionPerformed
    {//GEN-HEADEREND:event_jButtonExploreActionPerformed
    File backup=new File(jTextFieldBackupFile.getText());
    if(!backup.exists())
      {
      Utils.showError(bundle.getString("FileDoesNotExist") + backup);
      return;
      }
    Storage storage;
    // An open failure is shown and ends the handler, so no storage is left open.
    try { storage=new SStorage(backup); } catch(IOException ex) { GBUtils.showErrorMessage(ex.getMessage()); return; }
    ExplorePanel panel=new ExplorePanel();
    panel.fillPanel(storage);
    panel.setPreferredSize(new java.awt.Dimension(400,400));
    DialogDescriptor descr=new DialogDescriptor(panel,backup.getAbsolutePath(),true,DialogDescriptor.DEFAULT_OPTION,null,null);
    // notify blocks until the modal dialog is dismissed, which is why the storage can be closed on
    // the next line.
    DialogDisplayer.getDefault().notify(descr);
    try { storage.close(); } catch(IOException ex) { GBUtils.showErrorMessage(ex.getMessage()); }
    }//GEN-LAST:event_jButtonExploreActionPerformed

  private void jRadioButtonUseNativeActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jRadioButtonUseNativeActionPerformed
    {//GEN-HEADEREND:event_jRadioButtonUseNativeActionPerformed
    // Both radio buttons report a format change to property listeners.
    firePropertyChange(PROP_CONTENT,null,null);
    }//GEN-LAST:event_jRadioButtonUseNativeActionPerformed

  private void jRadioButtonUseZIPActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jRadioButtonUseZIPActionPerformed
    {//GEN-HEADEREND:event_jRadioButtonUseZIPActionPerformed
    firePropertyChange(PROP_CONTENT,null,null);
    }//GEN-LAST:event_jRadioButtonUseZIPActionPerformed

  /**
   * Edits the ignore text in a modal text area seeded with the current value.
   */
  private void jButtonEditIgnoredActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEditIgnoredActionPerformed
    {//GEN-HEADEREND:event_jButtonEditIgnoredActionPerformed
    final JTextArea text=new JTextArea();
    text.setText(ignored);
    JScrollPane panel=new JScrollPane(text);
    panel.setPreferredSize(new java.awt.Dimension(400,400));

    String title=org.openide.util.NbBundle.getBundle(MainPanel.class).getString("IgnoredFilesAndDirectories");
    DialogDescriptor descr=new DialogDescriptor(panel,title,true,DialogDescriptor.OK_CANCEL_OPTION,null,null);
    Object result=DialogDisplayer.getDefault().notify(descr);
    if(result==DialogDescriptor.OK_OPTION)
      {
      // Only OK with text that differs from the stored value replaces it and fires PROP_CONTENT,
      // so an unchanged OK or a Cancel fires nothing.
      if(!ignored.equals(text.getText()))
        {
        ignored=text.getText();
        firePropertyChange(PROP_CONTENT,null,null);
        }
      }
    }//GEN-LAST:event_jButtonEditIgnoredActionPerformed


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroup;
  private javax.swing.JButton jButtonBackup;
  private javax.swing.JButton jButtonBackupDir;
  private javax.swing.JButton jButtonBackupFile;
  private javax.swing.JButton jButtonEditIgnored;
  private javax.swing.JButton jButtonExplore;
  private javax.swing.JButton jButtonRestore;
  private javax.swing.JComboBox jComboBoxBandwidth;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel jPanelProgress;
  private javax.swing.JRadioButton jRadioButtonUseNative;
  private javax.swing.JRadioButton jRadioButtonUseZIP;
  private javax.swing.JSeparator jSeparator1;
  private javax.swing.JTextField jTextFieldBackupDir;
  private javax.swing.JTextField jTextFieldBackupFile;
  // End of variables declaration//GEN-END:variables
  //</editor-fold>

  }
