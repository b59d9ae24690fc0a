/*
 * Builds a JMenuBar holding one File menu whose five entries are, in order, an entry labelled
 * "Item", the localized Open, two more "Item" entries and the localized Exit. No listeners are
 * attached to any entry here, and the bar is kept only in a private field.
 */
package de.fendalor.safe.ui;

import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class GrapeBackupMenuBar {
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenuItem exitItem;
    private JMenuItem placeholderItem1;
    private JMenuItem openItem;
    private JMenuItem placeholderItem2;
    private JMenuItem placeholderItem3;


    /** Creates a new instance of GrapeBackupMenuBar */
    public GrapeBackupMenuBar() {
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        placeholderItem1 = new JMenuItem();
        openItem = new JMenuItem();
        placeholderItem2 = new JMenuItem();
        placeholderItem3 = new JMenuItem();
        exitItem = new JMenuItem();

        // Menu texts come from the same Bundle resource as the other UI classes; a missing key
        // throws MissingResourceException.
        fileMenu.setText(ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle").getString("File"));
        placeholderItem1.setText("Item");
        fileMenu.add(placeholderItem1);

        openItem.setText(ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle").getString("Open"));
        fileMenu.add(openItem);

        placeholderItem2.setText("Item");
        fileMenu.add(placeholderItem2);

        placeholderItem3.setText("Item");
        fileMenu.add(placeholderItem3);

        exitItem.setText(ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle").getString("Exit"));
        fileMenu.add(exitItem);


        menuBar.add(fileMenu);
    }

}
