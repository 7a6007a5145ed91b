package com.velnonex.ibis.plugins.empty;

import com.velnonex.ibis.plugins.I_IBISPluginDataInterface;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.PluginExecutionData;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The empty plugin takes in one message and returns it unchanged as (single) output.
 */
public class IBISEmpty implements I_IBISPluginInterface, I_IBISPluginDataInterface {

    final static IBISTracer Tracer = IBISTracer.getTracer(IBISEmpty.class);

    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("IBISEmpty.execute");
        try {
            // Only the first input is copied. With a null array, an empty array or a null first
            // input, nothing is written and the output stays open. outputMessages[0] must exist
            // whenever an input does.
            if (inputMessages !=null && inputMessages.length > 0 && inputMessages[0] != null) {
                IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
                //ensure stream is closed
                outputMessages[0].close();  
            }
        } catch (Exception ex) {
            // Copy failures are traced and then passed on to the caller.
            Tracer.error("IBISEmpty: error copying input stream to output stream", ex);
            throw new RuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.I_IBISPluginDataInterface#setPluginData(com.velnonex.ibis.plugins.PluginExecutionData)
     */
    @Override
    public void setPluginData(PluginExecutionData pluginExecutionData) {
        // not of interest here
    }

}
