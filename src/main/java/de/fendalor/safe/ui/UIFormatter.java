/*
 * Formats log records for display as one line of local date and time, level name and message,
 * followed by the stack trace when the record carries an exception.
 */
package de.fendalor.safe.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A Formatter with minimal timestamp for ui
 */
public class UIFormatter extends Formatter
{

    // ===========================================================================
    private Date date;
    /**
     * Created on first use and reused, together with date and formatArgs, for every record.
     */
    private MessageFormat timestampFormat;
    private Object[] formatArgs;
    private String lineSeparator = System.getProperty( "line.separator" );

    // ===========================================================================
    public UIFormatter()
    {
        date = new Date();
        formatArgs = new Object[1];
    }

    // ===========================================================================
    /**
     * Format the given LogRecord.
     * @param record the log record to be formatted.
     * @return a formatted log record
     */
    public synchronized String format( LogRecord record )
    {
        StringBuffer sb = new StringBuffer();

        // The shared date and argument array are overwritten for each record, which is why format
        // is synchronized; two threads formatting at once would otherwise mix timestamps.
        date.setTime( record.getMillis() );
        formatArgs[0] = date;
        StringBuffer formattedTimestamp = new StringBuffer();
        if ( timestampFormat == null )
            timestampFormat = new MessageFormat( "{0,date} {0,time}" );
        timestampFormat.format( formatArgs, formattedTimestamp, null );
        sb.append( formattedTimestamp );

        sb.append( " " );
        String message = formatMessage( record );
        // A line comes out as "<date> <time> WARNING: text", with the level name localized.
        sb.append( record.getLevel().getLocalizedName() );
        sb.append( ": " );
        sb.append( message );
        sb.append( lineSeparator );
        if ( record.getThrown() != null )
        {
            // A failure while printing the trace drops only the trace; the formatted line is still
            // returned.
            try
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter( sw );
                record.getThrown().printStackTrace( pw );
                pw.close();
                sb.append( sw.toString() );
            }
            catch ( Exception ex )
            {
            }
        }
        return sb.toString();
    }

    // ===========================================================================

}
