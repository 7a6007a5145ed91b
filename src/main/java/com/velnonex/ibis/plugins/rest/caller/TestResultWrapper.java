/*
 * Serializable holder that passes the response data of a test request, together with the workflow
 * system properties, to the test component.
 */
package com.velnonex.ibis.plugins.rest.caller;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Wrapper object used to convey the Test Response Data and Workflow System Properties to the
 * Test Component.
 */
public class TestResultWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final InternalDocumentProperty resultData;
    private final IBISPropertyHandler workflowSystemProperties;

    public TestResultWrapper(InputStream resultDataInputStream, IBISPropertyHandler workflowSystemProperties) {
        // With no input stream the result data stays null, so callers of getResultData must handle
        // null. Otherwise the stream is wrapped in an InternalDocumentProperty named resultData.
        this.resultData = (resultDataInputStream != null) ? new InternalDocumentProperty("resultData", resultDataInputStream) : null;
        this.workflowSystemProperties = workflowSystemProperties;
    }

    public InternalDocumentProperty getResultData() {
        return resultData;
    }

    public IBISPropertyHandler getWorkflowSystemProperties() {
        return workflowSystemProperties;
    }

}
