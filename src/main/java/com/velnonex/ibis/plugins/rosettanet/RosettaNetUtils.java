package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * Turns RosettaNetGeneralException objects into strings and back, using Java serialization and
 * Encoder.
 */
public class RosettaNetUtils {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetUtils.class);

    /**
     * helper method which serializes a RosettaNetGeneralException
     * 
     * @param ex {@link RosettaNetGeneralException} to serialize
     * @return an encoded String representation of the Exception
     */
    public static String serializeException(RosettaNetGeneralException ex)
    {
        // The stream is flushed before toByteArray so the buffered object data is in fbos. Any
        // failure is traced and gives null.
        try(FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();ObjectOutputStream out = new ObjectOutputStream(fbos)){
            out.writeObject(ex);
            out.flush();

            return new String(Encoder.encode(fbos.toByteArray()));
        }
        catch (Throwable t) {
        	Tracer.error(t);
        }
        return null;
    }
    
    /**
     * helper method which deserializes a RosettaNetGeneralException
     * 
     * @param objData encoded String representation of the Exception to deserialize
     * @return {@link RosettaNetGeneralException} based on the given String Value
     */
    public static RosettaNetGeneralException deserializeException(String objData)
    {
    	// Reverses serializeException. Returns null when decoding or reading fails, so callers
    	// must handle a missing exception.
    	try{
    		InputStream is = new FastByteArrayInputStream(Encoder.decode(objData));
    		return FileUtil.readObjectFromInputStream(is, RosettaNetGeneralException.class);
    	}
    	catch(Throwable t){
    		Tracer.error(t);
    	}
    	return null;
    }

}
