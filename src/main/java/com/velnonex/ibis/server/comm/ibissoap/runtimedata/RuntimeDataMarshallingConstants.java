/*
 * Holds the class lists JAXB contexts are built from, shared by the marshaller and the
 * unmarshaller so both directions bind the same types.
 */
package com.velnonex.ibis.server.comm.ibissoap.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataPIDListFilter;

public class RuntimeDataMarshallingConstants {

    /**
     * The filter classes are listed so the context knows them when they appear inside a request.
     */
    public static final Class[] requestClasses = new Class[]{
            RuntimeDataExportRequestData.class,
            RuntimeDataPIDListFilter.class,
            RuntimeDataListFilter.class
    };

    public static final Class[] responseClasses = new Class[]{
             RuntimeDataExportResponseData.class
    };
}
