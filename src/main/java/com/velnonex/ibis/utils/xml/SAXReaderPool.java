/*
 * A single shared StackObjectPool of dom4j SAXReader objects, made by a SAXReaderPoolFactory and
 * set up with 5 as both the idle limit and the initial capacity. borrowReader gets its reader from
 * createReader, which calls the factory directly, and resets the reader's handlers before handing
 * it out.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.pool.impl.StackObjectPool;
import org.dom4j.io.SAXReader;

/**
 * Provides SAXReader objects created by a SAXReaderPoolFactory.
 */

public class SAXReaderPool extends StackObjectPool {
    private static final IBISTracer Tracer = IBISTracer.getTracer(SAXReaderPool.class);
    
    private static SAXReaderPool instance;
    
    private SAXReaderPool(SAXReaderPoolFactory factory, int maxIdle, int initIdleCapacity){
        super(factory, maxIdle,initIdleCapacity);
    }
    
    
    public static SAXReaderPool getInstance(){
                
        // The instance is created on the first call and reused after that.
        if (null == instance){
            instance = new SAXReaderPool(new SAXReaderPoolFactory(), 5, 5);
        }
        
        return instance;
    }
    
    public SAXReader borrowReader(){
        SAXReader saxReader = createReader();
        
        saxReader.resetHandlers();
        
        return saxReader;
    }
    
    public void returnReader(SAXReader reader){
    }
    
    /**
     * Creates a new object with the current factory
     *
     * @return A basic SAXReader, or null if it cannot be created
     */    
    public SAXReader createReader() {
        SAXReader ret = null;
        try {
            // A failure in the factory is logged, and the method returns null instead of throwing.
            ret = (SAXReader) _factory.makeObject();
        } catch (Exception ex1) {
            Tracer.error("Fail at try to create new SAXReader: ", ex1);
        }
        return ret;
    }
    
}
