/*
 * Renders Integer list entries as grouped whole numbers and shows the localized "Unbounded" text
 * for -1; the superclass call first sets colors, font and selection state.
 */
package de.fendalor.safe.ui;

import java.awt.Component;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class BandwidthListCellRenderer extends DefaultListCellRenderer {
    private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

    public BandwidthListCellRenderer() {
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // A value that is not an Integer fails the cast with ClassCastException, and null fails
        // with NullPointerException.
        int i = ((Integer) value).intValue();
        if (i == -1)
            setText(ResourceBundle.getBundle("de/fendalor/safe/ui/Bundle").getString("Unbounded"));
        else
            setText(integerFormat.format(i));

        return this;
    }
}
