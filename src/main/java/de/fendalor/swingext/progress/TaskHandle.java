package de.fendalor.swingext.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Progress and cancel handle of a task. A child made by push stands for some units of its parent:
 * its progress moves the parent's, and it is cancelled with its parent.
 */
public class TaskHandle {
    private TaskHandle parent;
    /** Units of the parent that this child stands for. */
    private int parentUnits;
    /** Units of the parent already credited by this child. */
    private int parentDone;

    private String title = "";
    private int amount;
    private double done;
    private boolean cancelled;
    private boolean cancellable;
    private List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public TaskHandle() {
    }

    /**
     * A child that stands for none of its parent's units.
     */
    public static TaskHandle push(TaskHandle parent) {
        return push(parent, 0);
    }

    /**
     * A child that stands for n units of its parent.
     */
    public static TaskHandle push(TaskHandle parent, int n) {
        TaskHandle child = new TaskHandle();
        child.parent = parent;
        child.parentUnits = n;
        return child;
    }

    public void setTitle(String title) {
        this.title = title;
        fireChange();
    }

    public String getTitle() {
        return title;
    }

    public void setAmount(int amount) {
        this.amount = amount;
        fireChange();
    }

    public int getAmount() {
        return amount;
    }

    public void start() {
        done = 0;
        fireChange();
    }

    /**
     * Marks n more units as done, never more than the amount.
     */
    public void done(int n) {
        synchronized (this) {
            done = Math.min(amount, done + n);
        }
        creditParent(amount == 0 ? 0 : done / amount);
        fireChange();
    }

    /**
     * The whole amount is done; a child hands its remaining units to its parent.
     */
    public void complete() {
        creditParent(1);
        fireChange();
    }

    private void creditParent(double fraction) {
        if (parent == null)
            return;
        int credit;
        synchronized (this) {
            credit = (int) Math.round(parentUnits * fraction) - parentDone;
            if (credit <= 0)
                return;
            parentDone += credit;
        }
        parent.done(credit);
    }

    public int getProgress() {
        return (int) done;
    }

    public void cancel() {
        cancelled = true;
        fireChange();
    }

    public boolean isCancelled() {
        return cancelled || (parent != null && parent.isCancelled());
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        fireChange();
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners)
            l.stateChanged(e);
    }
}
