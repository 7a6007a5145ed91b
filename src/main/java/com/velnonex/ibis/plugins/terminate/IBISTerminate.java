package com.velnonex.ibis.plugins.terminate;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Terminates the flow: the incoming data is copied to the output, which is then closed.
 */
public class IBISTerminate implements I_IBISPluginInterface {

    /** Tracer for Debug/Error output */
    private static IBISTracer Tracer = IBISTracer.getTracer(IBISTerminate.class);
    /**
     * reading from the input to let prevous activity ends normal
     */
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
            OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
            throws VelnonexException {
        // Every stream access is inside the try below, so missing or empty stream arrays are
        // logged rather than thrown.
        Tracer.log("execute");
        try {
            //read the input to let the previous activity ends normal
            IBISPluginStreamUtils.readStream(inputMessages[0],outputMessages[0]);

            // outputMessage may have been written already, so that closing it
            // will send it out to the receiver.
            outputMessages[0].close();
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so this step never ends the flow with an error
            // even though execute declares VelnonexException.
            Tracer.error("Ignore exception in IBISTerminate.execute ", ex);
        }
    }
}
