/*
 * Builds the Artifacts element of an XPDL process from a workflow's modules, turning data objects,
 * groups and text annotations into Artifact children with id, name and graphic information.
 * Modules of other types produce no artifact and are reported as errors, unless they are pool
 * lanes or are already in the caller's processedModules list. That list is appended to here, so
 * repeated calls with the same list report an unsupported module only once.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * responsible for export of DataObjects, Annotations and Groups
 *
 */
public class XPDLArtifactElementFactory extends XPDLElementFactory {

    private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLArtifactElementFactory.class);

    public XPDLArtifactElementFactory(XPDLConversionSettings exportSettings) {
        super(exportSettings);
    }

    public Element createArtifactElements(I_Workflow workflow, String processId, List<I_WorkflowModule> processedModules) {
        Tracer.debug("createArtifactElements()");

        Element artifacts  = DocumentHelper.createElement("Artifacts");
        // Each module gets a fresh Artifact element, which is attached to the result only when its
        // type is supported.
        for (I_WorkflowModule module : workflow.getModules()) {
            Element artifact = DocumentHelper.createElement("Artifact");
            boolean hasSupportedType = true;

            if (module.isOfType("DataObject")) {
                artifact.addAttribute(ATTR_ARTIFACTTYPE, "DataObject");
                // The nested DataObject element, and the ActivitySetId tying it to its enclosing
                // subprocess, are written only when the BizAgi gateway setting is on.
                if (getConversionSettings().isBizAgiGateways()) {
                    Element dataObject = artifact.addElement("DataObject");
                    dataObject.addAttribute(ATTR_ID, module.getId());
                    dataObject.addAttribute(ATTR_NAME, module.getName());
                    if (getParentType(module).equals("SubProcess")) {
                        artifact.addAttribute("ActivitySetId", module.getParent().getId());
                    }
                }

            } else if (module.isOfType("Group")) {
                artifact.addAttribute(ATTR_ARTIFACTTYPE, "Group");

            } else if (module.isOfType("TextAnnotation")) {
                artifact.addAttribute(ATTR_ARTIFACTTYPE, "Annotation");
                // The annotation text comes from the module name, which is also written as Name
                // below.
                artifact.addAttribute(ATTR_TEXTANNOTATION, module.getName());

            } else {
                // unsupported types are reported once, pool lanes are skipped silently
                if (!processedModules.contains(module) && !module.isOfType("PoolLane")) {
                    addErrorToReport(module, "ExportXPDLWizard.Report.Error.ArtifactTypeNotSupported", module.getType());
                    processedModules.add(module);
                }

                hasSupportedType = false;
            }

            if (artifact != null && hasSupportedType) {
                // The element is added to the list before Id, Name and graphics are set; dom4j
                // keeps the same element object, so those still appear in the output.
                artifacts.add(artifact);

                artifact.addAttribute(ATTR_ID, module.getId());
                artifact.addAttribute(ATTR_NAME, module.getName());
                Element graphicInformation = setGraphicInformation(module);
                artifact.add(graphicInformation);
                
                processedModules.add(module);
            }
        }

        return artifacts;
    }
}
