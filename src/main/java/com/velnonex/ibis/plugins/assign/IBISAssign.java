/*
 * Passes the first input message unchanged to the first output message and then closes that
 * output. Property messages, property outputs and plugin data are accepted but not used.
 */
package com.velnonex.ibis.plugins.assign;

import com.velnonex.ibis.plugins.I_IBISPluginDataInterface;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.PluginExecutionData;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple plugin to route the incoming message one to one to the outgoing
 * message.
 */
public class IBISAssign implements I_IBISPluginInterface,
                I_IBISPluginDataInterface
{

    /** logger */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISAssign.class);


    /**
     * @see com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[], java.io.InputStream[],
     * java.io.OutputStream[], java.io.OutputStream[])
     */
    @Override
    public void execute(
                    InputStream[] inputMessages,
                    InputStream[] propertyMessages,
                    OutputStream[] outputMessages,
                    OutputStream[] propertyOutputMessages) throws VelnonexException
    {     
        Tracer.debug("IBISAssign.execute");
        
        try
        {
            //no input
            if (inputMessages == null || inputMessages.length <= 0 || inputMessages[0] == null)
                return;
            
            // The first input stream and the first output stream are handed to readStream
            // together. Only index 0 of each array is used; any further inputs or outputs stay
            // untouched.
            IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
            // The output is closed only after a copy. On the early return for missing input, the
            // output stays open.
            outputMessages[0].close();
        }
        catch (Exception ex)
        {
            Tracer.error(ex);
            // Any failure is logged and rethrown as AssignError with the cause attached. This
            // includes a null or empty output array reaching index 0.
            throw new VelnonexException("AssignError", ex);
        }

    }

    /**
     * @see com.velnonex.ibis.plugins.I_IBISPluginDataInterface#setPluginData(com.velnonex.ibis.plugins.PluginExecutionData)
     */
    @Override
    public void setPluginData(PluginExecutionData data)
    {
    }
    

}
