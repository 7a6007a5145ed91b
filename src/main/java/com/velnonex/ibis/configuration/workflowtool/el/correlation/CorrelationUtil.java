/*
 * Helpers that find the WSDL property aliases defined for correlation properties and check whether
 * a correlation set's aliases cover a list of message types. The alias lookup searches the
 * workflow's WSDLs whose namespace equals the property's namespace. The coverage check uses that
 * lookup for each property of the set.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class CorrelationUtil {

    /**
     * Only WSDLs with the property's namespace and a loaded definition are searched. The first one
     * that yields a non-empty alias list wins; if none does, an empty list is returned.
     */
    public static List<PropertyAlias> getPropertyAliasList(QName propertyName, I_Workflow workflow) {
        List<PropertyAlias> propertyAliasList = new ArrayList<PropertyAlias>();
        for (WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
            if (workflowWSDL.getNamespace().equals(propertyName.getNamespaceURI())
                && workflowWSDL.getWSDLDefinition() != null) {
                // search the propertyAlias for the property
                propertyAliasList = DefinitionUtil.getPropertyAliasList(propertyName, workflowWSDL.getWSDLDefinition().getDefinition());
                if (!propertyAliasList.isEmpty()) {
                    break;
                }
            }

        }
        return propertyAliasList;
    }

    public static boolean isMessageTypesUsedInPropertyAlias(CorrelationSet correlationSet, List<QName> messageNamesToCheck, I_Workflow workflow) {
        // Copying into a set merges duplicate names, and removing found names does not touch the
        // caller's list.
        Set<QName> msgNamesStillToBeFound = new HashSet<QName>(messageNamesToCheck);
        // An empty name list counts as covered even when correlationSet is null.
        if (msgNamesStillToBeFound.isEmpty()) {
            // everything is clear
            return true;
        }
        if (correlationSet == null) {
            return false;
        }

        for (QName propertyName : correlationSet.getProperties()) {
            List<PropertyAlias> propertyAliasList = getPropertyAliasList(propertyName, workflow);
            for (PropertyAlias propertyAlias : propertyAliasList) {
                // Aliases without a message type cannot match any name.
                if (propertyAlias.getMessageType() != null) {
                    // Each alias removes every remaining name equal to its message type. For
                    // example, names {A, B} with aliases of types A and then B become empty after
                    // the second alias, which returns true.
                    for (Iterator<QName> iterator = msgNamesStillToBeFound.iterator(); iterator.hasNext();) {
                        QName msgNameStillToBeFound = iterator.next();
                        if (msgNameStillToBeFound.equals(propertyAlias.getMessageType())) {
                            iterator.remove();
                        }
                    }
                }
                // return immediately when the message name list does not contain any element anymore
                if (msgNamesStillToBeFound.isEmpty()) {
                    return true;
                }
            }
        }
        // Reached when at least one message name is not the message type of any alias.
        return false;
    }
}
