package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

/**
 * Builds the results for a Bapi call.
 */
public class ResponseProcessor {
	
    private final static IBISTracer Tracer = IBISTracer.getTracer(ResponseProcessor.class);
    
    /**
     * The buffer collects every appended function result in call order and is never cleared, so
     * one instance serves one response.
     */
    private final StringBuffer resultsBuffer;
    
    
    /**
     * Constructs this processor.
     */
    public ResponseProcessor() {
        this.resultsBuffer = new StringBuffer();
    }
    /**
     * Returns the result as xml, surrounded with the <{ROOT_TAG_NAME}></{ROOT_TAG_NAME}> element.
     * 
     * The xml document with the given <code>encoding</code> is created.
     * @param encoding
     * @return String
     */
    public String asXML(String encoding) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("asXML(), encoding:" + encoding);
        }
        String enc = encoding;
        if (StringUtil.isNotSet(enc)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("No encoding selected. Setting encoding to UTF-8");
            }
            enc = "UTF-8";
        }
            
        // The response root differs from the SAPREQUEST root used for requests.
        String ROOT_TAG_NAME = "SAPRESPONSE";
        // The buffer is inserted verbatim. With no append calls, the result is an empty
        // SAPRESPONSE element.
        return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?><" + ROOT_TAG_NAME  + ">" + 
                this.resultsBuffer.toString() + 
              "</" + ROOT_TAG_NAME + ">";
    }
    
    /**
     * Append the result of the function to the result buffer
     * @param function
     */
    public void append(final JCoFunction function) {
        Tracer.debug("append(function=...)");
        this.resultsBuffer.append(ResponseProcessor.getResult(function));
    }
    
    /**
     * Builds the xml for the result of the function.
     * @param function
     * @return String
     */
    private static String getResult(final JCoFunction function) {
        Tracer.debug("getResult(function=...)");
        if (function != null) {
            String functionName = function.getName();
            Tracer.debug("getResult(function=...) function name:" + functionName);
            StringBuilder result = new StringBuilder();
            result.append("<").append(SAPEscaper.escape(functionName)).append(">");
            // The export, table and changing lists are written in this order. Import parameters
            // are not part of the result.
            JCoParameterList parameterList = function.getExportParameterList();
            if (parameterList != null) { 
                result.append(parameterList.toXML());
            }
            JCoParameterList tableList = function.getTableParameterList();
            if (tableList != null) {
                result.append(tableList.toXML());
            }
            JCoParameterList changingList = function.getChangingParameterList();
            if (changingList != null) {
                result.append(changingList.toXML());
            }
            result.append("</").append(SAPEscaper.escape(functionName)).append(">");
            return result.toString();
        } else {
            // A null function yields a placeholder element instead of an exception, and the
            // remaining results are kept.
            return "<NO_FUNCTION_TO_CREATE_THE_RESULT_FOR/>";			
        }
    }
}
