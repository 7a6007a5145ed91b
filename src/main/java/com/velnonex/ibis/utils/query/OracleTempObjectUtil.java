/*
 * Releases a JDBC large-object value by calling its methods through reflection, so no driver class
 * is needed at compile time. A temporary LOB is freed; a non-temporary one is closed only when it
 * reports itself open. The object must expose public isTemporary, then freeTemporary or isOpen and
 * close, or getMethod throws NoSuchMethodException to the caller.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

public class OracleTempObjectUtil {
    
    private static final IBISTracer TRACER =  IBISTracer.getTracer(OracleTempObjectUtil.class);

    public static void freeOracleLOB(Object oracleLobCandidate) throws SQLException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {

        // A null candidate is ignored, so callers may pass a column value that can be absent.
        if(oracleLobCandidate == null) {
            return;
        }

        // get class and calculate Method via Reflection.
        Class<?> lobClass = oracleLobCandidate.getClass();

        // calculate isTemporary Method
        Method isTemporarayMethod = lobClass.getMethod("isTemporary");
        // execute isTemporary Method
        Boolean result = (Boolean) isTemporarayMethod.invoke(oracleLobCandidate);

        boolean tempOj = result;

        if(tempOj){
            // calculate freeTemporary Method
             Method close = lobClass.getMethod("freeTemporary");
            if(close != null){
                if(TRACER.isDebugEnabled()){
                    TRACER.debug("free temporary oracle "+lobClass.getSimpleName());
                }
                // An exception thrown inside the LOB method reaches the caller wrapped in
                // InvocationTargetException.
                close.invoke(oracleLobCandidate);
            }
        }else{
            // calculate isOpen Method
            Method isOpen = lobClass.getMethod("isOpen");
            if(isOpen != null){
                 // execute isOpen Method
                Boolean resultOpen = (Boolean) isOpen.invoke(oracleLobCandidate);

                if(resultOpen){
                    // calculate close Method
                    Method close = lobClass.getMethod("close");
                    if(close != null){
                        if(TRACER.isDebugEnabled()){
                            TRACER.debug("close oracle "+lobClass.getSimpleName());
                        }
                        close.invoke(oracleLobCandidate);
                    }
                }
            }
        }
    }
    // end freeOracleLOB()
}
