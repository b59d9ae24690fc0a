/*
 * Mirrors a TaskHandle with a title label, a bar whose maximum is the task's amount, and a cancel
 * button. Each change event from the task schedules a refresh on the event thread, since
 * TaskHandle fires its listeners on whichever thread changed it.
 */
package de.fendalor.swingext.progress;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the title and progress of a task, with a button that cancels it while it is cancellable.
 */
public class ProgressPanel extends JPanel {
    /**
     * A single space keeps the label's height while the title is empty.
     */
    private JLabel title = new JLabel(" ");
    private JProgressBar bar = new JProgressBar();
    private JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    private TaskHandle task;

    private ChangeListener taskListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    update();
                }
            });
        }
    };

    public ProgressPanel() {
        super(new BorderLayout(12, 0));
        bar.setStringPainted(true);
        cancel.setEnabled(false);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (task != null)
                    task.cancel();
            }
        });
        add(title, BorderLayout.NORTH);
        add(bar, BorderLayout.CENTER);
        add(cancel, BorderLayout.EAST);
    }

    /**
     * Detaches from the previous task first so that it no longer refreshes this panel. The new
     * task must not be null.
     */
    public void setTask(TaskHandle task) {
        if (this.task != null)
            this.task.removeChangeListener(taskListener);
        this.task = task;
        task.addChangeListener(taskListener);
        update();
    }

    private void update() {
        title.setText(task.getTitle().length() == 0 ? " " : task.getTitle());
        // An amount of 0 would give the bar a maximum of 0; with 1 instead, the bar shows 0 of 1.
        bar.setMaximum(Math.max(task.getAmount(), 1));
        bar.setValue(task.getProgress());
        // The button is disabled once the task is cancelled, including through a cancelled parent,
        // so a second click is not offered.
        cancel.setEnabled(task.isCancellable() && !task.isCancelled());
    }
}
