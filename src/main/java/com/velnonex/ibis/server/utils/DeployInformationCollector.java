/*
 * Builds a DeployInformation XML element that lists the modules, workflows and repository objects
 * belonging to a tagged export, and adds further elements to a deploy result. getSourceInformation
 * reads module.xml and workflow.xml below the local working directory and looks up each listed
 * name's data for the tag through the workflow engine. It then asks the engine's helper2 for the
 * repository objects those modules and workflows reference, and writes each item as an Entry with
 * name and location attributes. The appendAdditional methods later take the location of a matching
 * DeploymentInformation entry as the source user, and add type and target version elements. The
 * only state shared across calls is the engine passed to the constructor.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.utils.deployment.DeploymentEntry;
import com.velnonex.ibis.server.utils.deployment.DeploymentInformation;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper2;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;

public class DeployInformationCollector {

	private static final IBISTracer TRACER = IBISTracer.getTracer(DeployInformationCollector.class);

	/**
	 * The leading ".//" selects Module elements at any depth below the node it is evaluated on, so
	 * nested module lists in module.xml are found too.
	 */
	private static final String MODULE_XPATH = ".//Module";
	private static final String MODULE_NAME = "ModuleName";

	private static final String WORKFLOW_XML_PATH = "/workflow/workflow.xml";

	private static final String MODULE_XML_PATH = "/module/module.xml";

	/**
	 * Element and attribute names of the generated XML: each section (Modules, Workflows,
	 * RepositoryObjects) holds Entry children carrying name and location attributes.
	 */
	static final String ENTRY = "Entry";
	static final String NAME = "name";
	static final String LOCATION = "location";

	static final String MODULES = "Modules";
	static final String WORKFLOWS = "Workflows";
	static final String REPOSITORY_OBJECTS = "RepositoryObjects";

    public static final String SOURCE_PATH = "SourcePath";
    public static final String SOURCE_USER_OR_USER_GROUP = "SourceUserOrUserGroup";
	public static final String DEPLOY_INFORMATION = "DeployInformation";

	public static final String DIAGRAM_TYPE_TAGNAME = "DiagramType";
	public static final String MODULE_TYPE_TAGNAME = "ModuleType";
	public static final String DIAGRAM_TARGET_VERSION_TAGNAME = "TargetVersion";

	/**
	 * Both target version constants hold "TargetVersion", so diagram and module results use the
	 * same element name.
	 */
	public static final String MODULE_TARGET_VERSION_TAGNAME = "TargetVersion";

    public static final String PARAM_REPOSITORY_OBJECT_SOURCE_PATH = "repositoryObjectSourcePath";

	private final IBISWorkflowEngine engine;
	
	public DeployInformationCollector(final IBISWorkflowEngine aEngine) {
		this.engine = aEngine;
	}

	/**
	 * Callers pass a user or owner name as the location, not a file path.
	 */
	private void addEntry(final Element root, final String name, final String location) {
		Element workflowElement = root.addElement(ENTRY);
		workflowElement.addAttribute(NAME, name);
		workflowElement.addAttribute(LOCATION, location);
	}

	/**
	 * @param localWorkingDirectory - the directory where the extracted export
	 *                                result is stored
	 * @param tag - the tag identifying the version being exported
	 * @param includeUnitTests - exclude/include unit tests
	 * @return An XML represenation of the needed entities in order to deploy this tag
	 */
	public Element getSourceInformation(
			final IBISWorkspaceHandler wsh,
			final String localWorkingDirectory,
			String tag,
			final boolean includeUnitTests)
	{
		Document document = new DefaultDocument();
		Element root = document.addElement(DEPLOY_INFORMATION);

		Element moduleElements = root.addElement(MODULES);
		// Keyed by ModuleName, so several Module elements that resolve to the same module name
		// leave only the last data found.
		Map<ModuleName, GlobalModuleData> globalModuleDataMap = getModuleData(localWorkingDirectory, tag);
		for (GlobalModuleData moduleData : globalModuleDataMap.values()) {
			addEntry(moduleElements, moduleData.getModuleName(), moduleData.getUser());
		}
		// Empty sections are removed, so the result only contains groups that have at least one
		// entry.
		if (!moduleElements.hasContent()) {
			root.remove(moduleElements);
		}

		Element workflowElements = root.addElement(WORKFLOWS);
		List<WorkflowData> workflowDataList = getWorkflowData(localWorkingDirectory, tag);
		for (WorkflowData workflowData : workflowDataList) {
			addEntry(workflowElements, workflowData.getWorkflowName(), workflowData.getUser());
		}
		if (!workflowElements.hasContent()) {
			root.remove(workflowElements);
		}

		Element repositoryElements = root.addElement(REPOSITORY_OBJECTS);
		try {
			IBISWorkflowEngineHelper2 helper2 = engine.getHelper2();
			
			// an empty workflow list is passed on as null
			if (workflowDataList.isEmpty()) {
			    workflowDataList = null;
			}
			
			// collect all referenced repository objects
				Map<String, IBISNode> repositoryReferences = helper2.getRepositoryReferences(
						wsh, tag, globalModuleDataMap, workflowDataList, includeUnitTests);
				for (String path : repositoryReferences.keySet()) {
						IBISNode ibisNode = repositoryReferences.get(path);
						// The location written for a repository object is the name of its owner,
						// taken from the node stored under that path.
						addEntry(repositoryElements, path, ibisNode.getIBISOwner().getIBISName());
				}
		} catch (RepositoryException ex) {
				// A repository failure is only logged; the module and workflow sections collected
				// so far are still returned.
				TRACER.error("Could not collect the repository data", ex);
		}
		if (repositoryElements.hasContent() == false) {
				root.remove(repositoryElements);
		}

		// Returns null instead of a bare root when all three sections were removed, so callers
		// must handle a missing result.
		return root.hasContent() ? root : null;
	}

	/**
	 * A missing or unparsable workflow.xml is only logged at debug level and yields an empty list,
	 * not an exception.
	 */
	private List<WorkflowData> getWorkflowData(final String localWorkingDirectory, final String tag) {
		List<WorkflowData> result = new ArrayList<WorkflowData>();

		I_Workflows readerOut = null;

		try {
			DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
			readerOut = reader.read(localWorkingDirectory + WORKFLOW_XML_PATH);
		} catch(VelnonexException  ex) {
			TRACER.debug("Could not find or parse " + localWorkingDirectory + WORKFLOW_XML_PATH);
		}

		if (readerOut != null) {
			Collection<I_Workflow> workflows = readerOut.getWorkflows();
			for(I_Workflow i_Workflow : workflows) {
				//get workflow db information using the commited workflow data
				WorkflowData workflowData = engine.getWorkflowDataForTag(i_Workflow.getName(), tag);
				if (workflowData != null) {
					result.add(workflowData);
				}
			}
		}

		return result;
	}

	private Map<ModuleName, GlobalModuleData> getModuleData(final String localWorkingDirectory, final String tag) {
		//parse the exported module.xml
		Document moduleSource = XmlUtil.getDocument(localWorkingDirectory + MODULE_XML_PATH);
		if (moduleSource == null) {
			TRACER.debug("Could not find or parse " + localWorkingDirectory + MODULE_XML_PATH);
			// The empty map returned here is immutable; getSourceInformation only reads it.
			return Collections.emptyMap();
		}

		Map<ModuleName, GlobalModuleData> result = new HashMap<ModuleName, GlobalModuleData>();
		//parse each module entry and get the corresponding data from the db
		List sourceModuleElements = moduleSource.selectNodes(MODULE_XPATH);
		for(Object obj : sourceModuleElements) {
			if (obj instanceof Element) {
				Node moduleNameNode = ( (Element)obj).selectSingleNode(MODULE_NAME);
				// The text of each Module element's ModuleName child is the name looked up for the
				// tag; modules without data for the tag are skipped.
				GlobalModuleData moduleData = engine.getVersionEngine().getModuleDataForTag(moduleNameNode.getText(), tag);
				if (moduleData != null) {
					result.put(moduleData.getModuleNameObject(), moduleData);
				}
			}
		}

		return result;
	}

    /**
     * Always appends SourceUserOrUserGroup first, then a type and a TargetVersion element chosen
     * by artifact type. For DIAGRAM the type comes from the engine's current data for sourceName,
     * while the version is the last entry in the facade's history for targetName; MODULE works the
     * same with the plugin name and the module history.
     */
    public void appendAdditionalInformation(final DeploymentInformation.ArtifactType artifactType,
            final ModelDataFacade modelDataFacade,
            final DeploymentInformation deploymentInformation,
            final Element deployResult,
            final String sourceName,
            final String targetName) {

        String sourceUserOrUserGroup = getSourceUser(artifactType, deploymentInformation, sourceName);
        appendNewElement(sourceUserOrUserGroup, SOURCE_USER_OR_USER_GROUP, deployResult);

        switch (artifactType) {
            case DIAGRAM:
                String diagramType = getWorkflowType(sourceName);
                appendNewElement(diagramType, DIAGRAM_TYPE_TAGNAME, deployResult);

                String targetVersion = getWorkflowVersionNumber(modelDataFacade, targetName);
                appendNewElement(targetVersion, DIAGRAM_TARGET_VERSION_TAGNAME, deployResult);
                break;
            case MODULE:
                String moduleType = getModuleType(sourceName);
                appendNewElement(moduleType, MODULE_TYPE_TAGNAME, deployResult);

                String targetVersionModule = getModuleVersionNumber(modelDataFacade, targetName);
                appendNewElement(targetVersionModule, MODULE_TARGET_VERSION_TAGNAME, deployResult);
                break;
            default:
                // REPOSITORY_OBJECT and any other type land here, after the source user element
                // was already appended to deployResult; repository objects go through
                // appendAdditionalRepositoryObjectInformation instead.
                throw new RuntimeException("Unsupported artifact type: " + artifactType);
        }
    }

    public void appendAdditionalRepositoryObjectInformation(final String repositoryObjectSourcePath,
            final DeploymentInformation deploymentInformation,
            final Element deployResult) {

        String sourceUserOrUserGroup = getSourceUser(DeploymentInformation.ArtifactType.REPOSITORY_OBJECT, deploymentInformation, repositoryObjectSourcePath);
        // The same path serves both as the key for the entry lookup and as the SourcePath text.
        appendNewElement(repositoryObjectSourcePath, SOURCE_PATH, deployResult);
        appendNewElement(sourceUserOrUserGroup, SOURCE_USER_OR_USER_GROUP, deployResult);
    }

    private void appendNewElement(String textContent, String tagName, Element parentNode) {
        // When StringUtil.isSet rejects the value, the element is left out and only a warning is
        // logged, so a missing type or version never fails the caller.
        if (StringUtil.isSet(textContent)) {
            Element element = parentNode.addElement(tagName);
            element.setText(textContent);
        } else {
            TRACER.warn(String.format("Cannot extend notify.xml by further attributes: Content for %s is not set", tagName));
        }
    }

    private String getSourceUser(final DeploymentInformation.ArtifactType artifactType,
            final DeploymentInformation deploymentInformation,
            final String entryName) {

		// The entry's location, written by addEntry as a user or owner name, is returned as the
		// source user; without a matching entry the result is null and appendNewElement skips the
		// element.
		DeploymentEntry entry = deploymentInformation.getEntryWithName(artifactType, entryName);
		if (entry != null) {
		    if (entry.getLocation() != null) {
		        return entry.getLocation();
		    } else {
		        return null;
		    }
		} else {
		    return null;
		}
    }

    private String getWorkflowType(final String oldName) {
		String workflowType = null;
		// Yields null when the engine has no workflow data for the name, which leaves DiagramType
		// out of the result.
		WorkflowData workflowData = engine.getWorkflowData(oldName);
		if (workflowData != null) {
			workflowType = workflowData.getWorkflowType();
		}
        return workflowType;
    }

    private String getModuleType(final String oldName) {
		String moduleType = null;
		GlobalModuleData moduleData = engine.getModuleData(oldName);
		// The plugin name serves as the module type; null data or a null plugin name both give
		// null.
		if (moduleData != null && moduleData.getPluginName() != null) {
			moduleType = moduleData.getPluginName();
		}

		return moduleType;
    }

    protected String getWorkflowVersionNumber(ModelDataFacade modelDataFacade, String newName) {
        WorkflowName workflowName = new WorkflowName(newName);
        VersionHistory versionHistory = modelDataFacade.getWorkflowVersionHistory(workflowName);
        // Uses the newest version in the target's history, which is the version the deployment
        // produced under the new name.
        return versionHistory.getLastVersion();
    }

    protected String getModuleVersionNumber(ModelDataFacade modelDataFacade, String newName) {
        ModuleName moduleName = new ModuleName(newName);
        VersionHistory versionHistory = modelDataFacade.getModuleVersionHistory(moduleName, true);
        return versionHistory.getLastVersion();
    }

}
