/*
 * Copies an object graph by serializing it into an in-memory buffer and reading it back. Null
 * returns null. Any failure, including an object that cannot be serialized, is logged and rethrown
 * as a RuntimeException.
 */
package com.velnonex.ibis.utils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DeepCopy {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeepCopy.class);

	public static <T> T copy(T orig) {
		if (orig == null) {
			return null;
		}
	    try {
	    	FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(fbos);
	        out.writeObject(orig);
	        out.flush();
	        out.close();

	        @SuppressWarnings("unchecked")
	        T obj = (T) new ObjectInputStream(fbos.getInputStream()).readObject();
	        return obj;
	    }
	    catch(Throwable e) {
	    	Tracer.error(e);
	    	throw new RuntimeException(e);
	    }
	}
}
