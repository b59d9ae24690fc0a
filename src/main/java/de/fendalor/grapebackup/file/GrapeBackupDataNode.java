/*
 * Shows a GrapeBackupDataObject as a leaf node whose cookies follow the object's state. When the
 * object fires a cookie change, the node re-fires its own on the event thread. Cookie lookups fall
 * back from the node to the data object, which is where a save cookie appears while the file is
 * modified.
 */
package de.fendalor.grapebackup.file;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class GrapeBackupDataNode extends DataNode {
    public GrapeBackupDataNode(GrapeBackupDataObject obj) {
        super(obj, Children.LEAF);
        
        // We need to watch for cookie change that reflects dataobject
        // modification state.  Whenver it makes sense call 
        // fireCookieChange.
        
        final Runnable refresh = new Runnable() {
            public final void run() {
                fireCookieChange();
            }
        };
        
        PropertyChangeListener cookieListener = new PropertyChangeListener() {
            public final void propertyChange(PropertyChangeEvent ev) {
                if (DataObject.PROP_COOKIE.equals(ev.getPropertyName())) {
                    // Update in AWT
                    SwingUtilities.invokeLater(refresh);
                }
            }
        };
        obj.addPropertyChangeListener(cookieListener);
    }
    
    @Override
    public Cookie getCookie(Class type) {
        Cookie result;
        // The node's own cookie set wins; the data object answers the rest, including its
        // per-query save cookie.
        if ((result = super.getCookie(type)) != null)
            return result;
        return getDataObject().getCookie(type);
    }
    
}
