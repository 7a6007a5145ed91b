/*
 * Reports throwables that escape a thread or the event dispatch thread: each one is logged as an
 * error and added to the instant-messaging dialog's exception list. A heap-space message is also
 * shown against the shared configuration suite, but only for an OutOfMemoryError.
 */
package com.velnonex.ibis.configuration;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * @see com.velnonex.ibis.configuration.utils.BasePanel
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

    private static final IBISTracer Tracer = IBISTracer.getTracer( UncaughtExceptionHandler.class );

    public UncaughtExceptionHandler()
    {
        Tracer.info( "UncaughtExceptionHandler()" );
    }

    @Override
    public void uncaughtException( Thread t, Throwable e )
    {
        Tracer.error( "Unhandled Exception in Thread " + t + ".", e );
        InstantMessagingDialog.addToolsetException( "Unhandled Exception in Thread " + t + ".", e );
        showError( e );
    }

    /**
     * Takes a Throwable with no thread, which is the signature that the sun.awt.exception.handler
     * mechanism calls reflectively for event dispatch thread exceptions.
     */
    public void handle( Throwable e )
    {
        Tracer.error( "Unhandled EDT Exception.", e );
        InstantMessagingDialog.addToolsetException( "Unhandled EDT Exception.", e );
        showError( e );
    }

    /**
     * Any other throwable type ends with the log entry and the dialog entry.
     */
    private void showError( Throwable e )
    {
        if ( e instanceof OutOfMemoryError ) {
            IBISMessage.getInstance().showHeapSpaceError( BasePanel.myIBISConfigurationSuite );
        }
    }

}
