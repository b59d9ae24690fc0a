/*
 * Records each descriptor passed to notify in a static list and returns whatever the answer
 * function gives, CLOSED_OPTION by default. Tests replace answer to choose a button and read
 * lastMessage, which is null when nothing was shown. createDialog is not supported.
 */
package de.fendalor.grapebackup;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Test helper: the dialog displayer. It keeps every descriptor shown and answers as the test says.
 */
public class TestDialogs extends DialogDisplayer {
    /**
     * A thread-safe list, since dialogs may be shown from threads other than the test's.
     */
    public static final List<NotifyDescriptor> shown = new CopyOnWriteArrayList<NotifyDescriptor>();
    public static Function<NotifyDescriptor, Object> answer = d -> NotifyDescriptor.CLOSED_OPTION;

    public static String lastMessage() {
        return shown.isEmpty() ? null : String.valueOf(shown.get(shown.size() - 1).getMessage());
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        shown.add(descriptor);
        return answer.apply(descriptor);
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
