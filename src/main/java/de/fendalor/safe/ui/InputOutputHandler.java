/*
 * A logging handler that formats each record with UIFormatter and prints it to an InputOutput
 * window: SEVERE and WARNING records go to its error stream, all other levels to its normal
 * output.
 */
package de.fendalor.safe.ui;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.openide.windows.InputOutput;

public class InputOutputHandler extends Handler {
    private InputOutput inputOutput;
    private Formatter formatter = new UIFormatter();

    public InputOutputHandler(InputOutput inputOutput) {
        this.inputOutput = inputOutput;
    }

    public void publish(LogRecord record) {
        // Levels are compared by identity, so a separate Level object with the same value as
        // WARNING goes to normal output.
        if (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING)
            inputOutput.getErr().println(formatter.format(record));
        else
            inputOutput.getOut().println(formatter.format(record));
    }

    public void flush() {
        inputOutput.getErr().flush();
        inputOutput.getOut().flush();
    }

    public void close() {
        inputOutput.getErr().close();
        inputOutput.getOut().close();
    }
}
