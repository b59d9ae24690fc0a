/*
 * Edits the backup settings of one project file in a MainPanel and keeps the project's modified
 * flag, title, selection, lookup and Ctrl+S binding in step with the panel. fillPanel must run
 * before the component is used, since the title and close handling read the data object it sets.
 * The window system persists the component by serialising the data object and refilling the panel
 * from it on restore. When unsaved changes exist, closing asks whether to save, discard or cancel.
 */
package de.fendalor.grapebackup;

import de.fendalor.grapebackup.file.GrapeBackupDataObject;
import de.fendalor.safe.Settings;
import de.fendalor.safe.Utils;
import de.fendalor.safe.ui.MainPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Top component which displays main panel with the view of Settings
 */
public final class GrapeTopComponent extends TopComponent implements ExplorerManager.Provider {
  
  /**
   * Panel with the GUI representation of Settings
   */
  private MainPanel mainPanel;
  
  /** Corresponding dataobject. May be not null only after call of fillPanel.  */
  private GrapeBackupDataObject dataObject;
  
  /**
   * Bound to its accelerator key (Ctrl+S) through the input and action maps.
   */
  private Action saveAction;

  /**
   * Explorer Provider
   */
  private ExplorerManager explorerManager = new ExplorerManager();
  
  public GrapeTopComponent() {
    setLayout(new BorderLayout());
    mainPanel = new MainPanel();
    add(mainPanel, BorderLayout.CENTER);

    setName(NbBundle.getMessage(GrapeTopComponent.class, "CTL_GrapeTopComponent"));
    setToolTipText(NbBundle.getMessage(GrapeTopComponent.class, "HINT_GrapeTopComponent"));
  }

  @Override
  public int getPersistenceType() {
    // The window system always stores this component, through writeExternal, and restores it
    // through readExternal.
    return TopComponent.PERSISTENCE_ALWAYS;
  }
  
  @Override  
  protected String preferredID() {
    return "GrapeTopComponent";  
  }
  
  public void fillPanel(GrapeBackupDataObject obj) {
    try
    {
      mainPanel.fillPanel(obj.getSettings());
      //Add listener which updates the status of dataObject
      mainPanel.addPropertyChangeListener(MainPanel.PROP_CONTENT, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
          dataObject.setModified(true);
        }
      });
      //After fill we know for sure that there are no exceptions
      this.dataObject = obj;
      dataObject.tc = this;
      dataObject.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
          if (DataObject.PROP_MODIFIED.equals(evt.getPropertyName()))
          {
            Runnable r = new Runnable() {
              public void run()
              {
                updateTitle();
              }
            };
            // The modified flag may change off the Swing event thread, and Swing components must
            // only be updated on that thread. When the listener already runs there, the title
            // updates at once.
            if (SwingUtilities.isEventDispatchThread())
            {
              r.run();
            }
            else
            {
              SwingUtilities.invokeLater(r);
            }
          }
        }
      });
      Node proj = dataObject.getNodeDelegate();
      // The project node is both the root and the explored context, and is then made the current
      // selection.
      explorerManager.setRootContext(proj);
      explorerManager.setExploredContext(proj);
      try
      {
        explorerManager.setSelectedNodes(new Node[] { proj });
      }
      catch (PropertyVetoException e)
      {
        // A vetoed selection is only logged, and the setup continues.
        GBUtils.LOG.log(Level.SEVERE, e.getMessage(), e);
      }
      updateTitle();
      saveAction = new GrapeSaveAction(obj);
      // Exposes the data object, its node, the node's cookies (the save cookie while modified) and
      // the action map so context-sensitive actions can find them.
      associateLookup(new ProxyLookup(Lookups.fixed(new Object[] { dataObject, proj, getActionMap() }), proj.getLookup()));
      // Both maps are needed: the input map turns Ctrl+S, pressed anywhere inside the window, into
      // the key "save", and the action map resolves that key to saveAction.
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)saveAction.getValue(Action.ACCELERATOR_KEY), "save");
      getActionMap().put("save", saveAction);
    }
    catch(IOException e)
    {
      // A failure to read the settings leaves the listeners, the lookup and the save binding
      // unset.
      Utils.showError(e.getMessage());
    }
  }
  
  public void fillSettings(Settings obj)
  {
    mainPanel.fillSettings(obj);
  }
  
  private void updateTitle()
  {
    setToolTipText(FileUtil.getFileDisplayName(dataObject.getPrimaryFile()));
    // For example, a modified project home.gbp shows as "home.gbp *", and once saved or discarded
    // it shows as "home.gbp".
    setDisplayName(dataObject.getPrimaryFile().getNameExt() + (dataObject.isModified() ? " *" : ""));
  }
  
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Restoring reruns fillPanel, which reloads the settings and registers the listeners, the
    // lookup and the save binding again.
    dataObject = (GrapeBackupDataObject)in.readObject();
    fillPanel(dataObject);
  }   
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(dataObject);
  }
  
  @Override
  public boolean canClose()
  {
    // The window system and the panel may each veto first; only after that are unsaved changes
    // considered.
    if (!super.canClose())
      return false;
    if (!mainPanel.canClose())
      return false;
    SaveCookie cookie = (SaveCookie)dataObject.getCookie(SaveCookie.class);
    // The save cookie is present only while the object is modified, so no cookie means there is
    // nothing to lose.
    if (cookie == null)
      return true;
    String optionYes = NbBundle.getMessage(GrapeTopComponent.class, "Save");
    String optionNo = NbBundle.getMessage(GrapeTopComponent.class, "Discard");
    String optionCancel = NbBundle.getMessage(GrapeTopComponent.class, "Cancel");
    NotifyDescriptor nd = new NotifyDescriptor(NbBundle.getMessage(GrapeTopComponent.class, "FileWasModified", FileUtil.getFileDisplayName(dataObject.getPrimaryFile())), NbBundle.getMessage(GrapeTopComponent.class, "Question"),
        NotifyDescriptor.YES_NO_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE,
        new Object[]{optionYes, optionNo, optionCancel}, optionYes);
    Object option = DialogDisplayer.getDefault().notify(nd);
    if (option.equals(optionYes))
    {
       try
       {
         cookie.save();
         return true;
       }
       catch (IOException e)
       {
         GBUtils.showErrorMessage(e.getMessage());
         // A failed save shows the error and keeps the window open.
         return false;
       }
    }
    else if (option.equals(optionNo))
    {
      // Discarding clears the modified flag, which also drops the asterisk from the title, and
      // lets the window close.
      dataObject.setModified(false);
      return true;
    }
    // option == Cancel
    return false;
  }

  public ExplorerManager getExplorerManager()
  {
    return explorerManager;
  }  
}
