/*
 * Action named from the CTL_GrapeAction bundle key; triggering it does nothing.
 */
package de.fendalor.grapebackup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class GrapeAction extends AbstractAction
{    
    public GrapeAction()
    {
        super(NbBundle.getMessage(GrapeAction.class, "CTL_GrapeAction"));
    }
  
    public void actionPerformed(ActionEvent e) {}
}
