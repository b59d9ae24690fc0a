/*
 * Runs a restore on a low-priority background thread: it measures the source and destination
 * trees, logs their sizes, mirrors source into destination while reporting through a TaskHandle,
 * then logs the elapsed time. The handle is built in the constructor, so callers can fetch it with
 * getTaskHandle and show it before start. Results and errors go only to the supplied Logger, and
 * the ActionListener is told when run ends, however it ends.
 */
package de.fendalor.safe.ui;

import de.fendalor.grapebackup.Installer;
import de.fendalor.safe.DirNode;
import de.fendalor.safe.Mirror;
import de.fendalor.safe.MirrorListener;
import de.fendalor.safe.StorageError;
import de.fendalor.safe.Utils;
import de.fendalor.swingext.progress.TaskHandle;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that restores data by mirroring a source tree into a destination tree
 * and reports the progress.
 */

public class RestoreThread extends Thread
{
    // ===========================================================================
    private static final ResourceBundle bundle = ResourceBundle.getBundle( "de/fendalor/safe/ui/Bundle" );

    // ===========================================================================
    private TaskHandle           progress;
    private DirNode              source;
    private DirNode              destination;

    private Logger               logger;
    private ActionListener       listener;

    /* =========================================================================== */

    public RestoreThread( DirNode source, DirNode destination,
                          Logger logger, ActionListener listener )
    {
        this.source      = source;
        this.destination = destination;
        this.logger      = logger;
        this.listener    = listener;

        // Runs below normal priority so a long restore competes less with the user interface.
        setPriority( MIN_PRIORITY );

        // Created here rather than in run so getTaskHandle returns a usable handle before the
        // thread starts.
        progress = new TaskHandle();
        progress.setAmount( 100 );
    }

    /* =========================================================================== */

    public void run()
    {
        try
        {
            // Shared count of active runs; the matching decrement is in the finally block, so each
            // run leaves it balanced.
            Installer.running.incrementAndGet();
            progress.setTitle( bundle.getString( "RestoringFiles" ) );
            progress.setAmount( 100 );
            progress.start();

            long startTime = System.currentTimeMillis();

            logger.info( bundle.getString( "RestoringData" ) );
            // The units on the 100-unit scale add up: 1 here, 1 after each size pass, 95 handed to
            // the mirror step and 2 at the end.
            progress.done( 1 );
            
            logger.info( bundle.getString( "ComputingSizes" ) );

            // Three-slot arrays filled by the size calls; slot 0 is logged as the byte count and
            // slot 1 is narrowed to int and passed to Mirror.
            long[] sourceSizes      = new long[3];
            long[] destinationSizes = new long[3];

            String msg;
            try
            {
                source.calcSizes( sourceSizes );
                progress.done( 1 );

                // The destination gets only an approximate size, which is logged but not used
                // further.
                destination.calcSizesApprox( destinationSizes );
                progress.done( 1 );

                msg = MessageFormat.format( bundle.getString( "SourceBytes" ), new Double( sourceSizes[0] ) );
                logger.info( msg );

                msg = MessageFormat.format( bundle.getString( "DestSizeApprox" ), new Double( destinationSizes[0] ) );
                logger.info( msg );
            }
            catch ( IOException ioe )
            {
                msg = MessageFormat.format( bundle.getString( "CannotDetermineSize" ), ioe.getMessage() );
                logger.warning( msg );
                // A size failure stops before anything is copied: the handle is cancelled and
                // completed, and the finally block still notifies the listener.
                progress.cancel();
                progress.complete();
                return;
            }
            
            // Sub-handle that the mirror reports into, covering 95 of the parent's units.
            TaskHandle mirrorProgress = TaskHandle.push( progress, 95 );

            // Errors reported through this listener are only logged as warnings here; notes become
            // info lines.
            Mirror mirror = new Mirror( source, destination, new MirrorListener()
                                       {
                                         public final void exceptionThrown( Exception ex )
                                         {
                                             String msg = MessageFormat.format( bundle.getString( "ErrorMsg" ), ex.getMessage() );
                                             logger.warning( msg );
                                         }

                                         public final void setNote( String note )
                                         {
                                             logger.info( note );
                                         }
                                       },
                                        (int) sourceSizes[1] );

            // Cancelling is enabled only while the mirror call runs.
            progress.setCancellable( true );

            try
            {
                mirror.mirror( mirrorProgress );
            }
            catch ( StorageError sge )
            {
                String msg2 = sge.getMessage();
                // Appends the cause's message when there is one, so the log reads like "write
                // failed - disk full" instead of only the outer text.
                if ( sge.getCause() != null )
                    msg2 += " - " + sge.getCause().getMessage();
                
                msg = MessageFormat.format( bundle.getString( "FatalErrorDuringRestore" ), msg2 );
                
                logger.severe( msg );
                progress.cancel();
                
                progress.complete();
                return;
            }
            progress.setCancellable( false );

            long elapsedTime = System.currentTimeMillis() - startTime;

            progress.done( 2 );

            msg = MessageFormat.format( bundle.getString( "Duration" ), Utils.durationToString( elapsedTime ) );
            logger.info( msg );
            progress.complete();
        }
        catch ( Throwable t )
        {
            // Anything not handled above is logged with its stack trace.
            logger.log( Level.SEVERE, t.getMessage(), t );
        }
        finally
        {
            // Notifies the listener with a null event on every exit path, including both early
            // returns.
            listener.actionPerformed( null );
            Installer.running.decrementAndGet();
        }
    }

    /* =========================================================================== */

    public TaskHandle getTaskHandle()
    {
        return progress;
    }

    // ===========================================================================
} // class RestoreThread

// ===========================================================================
