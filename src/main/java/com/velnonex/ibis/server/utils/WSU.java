/*
 * Provides three static methods that pass their arguments unchanged to WorkflowSecurityUtil's
 * encryptWorkflow, encryptModuleData and encryptModuleProperties, letting any exception through;
 * only emp returns a value, the Document that encryptModuleProperties returns.
 */
package com.velnonex.ibis.server.utils;

import org.dom4j.Document;
import org.w3c.dom.Element;

/**
 * Short-named delegates to {@link WorkflowSecurityUtil}.
 */
public class WSU {

    public static final void ew(Element activity, boolean exportVersionPriorTo420) throws Exception{
        WorkflowSecurityUtil.encryptWorkflow(activity, exportVersionPriorTo420);
    }

    public static final void em(Element workflow, boolean exportVersionPriorTo420) throws Exception{
        WorkflowSecurityUtil.encryptModuleData(workflow, exportVersionPriorTo420);
    }

    public static final Document emp(Document doc, boolean exportVersionPriorTo420) throws Exception{
        return WorkflowSecurityUtil.encryptModuleProperties(doc, exportVersionPriorTo420);
    }

}
