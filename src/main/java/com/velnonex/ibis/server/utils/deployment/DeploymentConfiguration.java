/*
 * Builds a deployment configuration from a dom4j response whose root must be Deploy. The
 * constructor checks the root, then parse reads the RemoteSystemList header fields and its
 * RemoteSystem entries, then the DeployList of workflows, their modules and each module's
 * properties. Results go into lists owned by the instance and exposed live through the getters.
 * The string getters turn blank or missing values into an empty string. Setters are private, so
 * the state is fixed once construction finishes.
 */
package com.velnonex.ibis.server.utils.deployment;

import com.velnonex.ibis.server.repository.RemoteSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeploymentConfiguration {

	private static final String ELEMENT_NAME_DEPLOY = "Deploy";
	
	private final List<RemoteSystem> remoteSystems = new ArrayList<RemoteSystem>();
	
	private final List<DeploymentWorkflow> workflows = new ArrayList<DeploymentWorkflow>();
	
	private String diagramName = "";
	
	private String exportType = "";
	
	private String importStream = ""; 

// **************************************************************************************** 
// ************************ constructor and creation of the configurations  *************** 
// **************************************************************************************** 	
	
	public DeploymentConfiguration(Document response) {
		// A null document, a missing root or any other root name throws IllegalArgumentException
		// before any parsing starts.
		if (isDeploymentConfiguration(response)) {
			parse(response);
		} else {
			throw new IllegalArgumentException("Invalid deployment response!");
		}
	}

	private boolean isDeploymentConfiguration(Document response) {
		if (response != null) {

			Element root = response.getRootElement();
			if (root != null) {
				return root.getName().equals(ELEMENT_NAME_DEPLOY);
			}
		}
		return false;
	}

	/**
	 * Both sections are optional: a missing RemoteSystemList or DeployList leaves the matching
	 * fields at their defaults.
	 */
	private void parse(Document response) {

		Element rootElement = response.getRootElement();

		// First the remote systems...
		parseRemoteSystemList(rootElement.element("RemoteSystemList"));

		// and then the to-be-deployed modules and workflows
		parseDeployList(rootElement.element("DeployList"));
	}

	private void parseRemoteSystemList(Element remoteSystemList) {
		
		if (remoteSystemList != null) {

			// elementText returns null for a missing child, so these fields may hold null; the
			// getters map that to "".
			setDiagramName(remoteSystemList.elementText("Workflow"));
			setExportType(remoteSystemList.elementText("ExportType"));
			setImportStream(remoteSystemList.elementText("ImportStream"));

			List<?> remoteSystemElements = remoteSystemList.elements("RemoteSystem");

			Iterator<?> remoteSystemElementsIter = remoteSystemElements.iterator();
			while (remoteSystemElementsIter.hasNext()) {

				Element remoteSystemElement = (Element) remoteSystemElementsIter.next();

				String name = remoteSystemElement.elementText("Name");
				String url = remoteSystemElement.elementText("URL");
				String login = remoteSystemElement.elementText("Login");
				String password = remoteSystemElement.elementText("Password");
				String userOrGroup = remoteSystemElement.elementText("UserOrGroup");

				// Any child element that is missing reaches the RemoteSystem constructor as null.
				RemoteSystem remoteSystem = new RemoteSystem(url, login, password, userOrGroup);
				remoteSystem.setName(name);

				remoteSystems.add(remoteSystem);
			}
		}
	}

	private void parseDeployList(Element deployList) {

		if (deployList != null) {

			List<?> workflowElements = deployList.elements("Workflow");
			
			Iterator<?> workflowElementIter = workflowElements.iterator();
			while (workflowElementIter.hasNext()) {

				Element workflowElement = (Element) workflowElementIter.next();

				// A workflow with no Name child gets a null name.
				String name = workflowElement.elementText("Name");

				DeploymentWorkflow workflow = new DeploymentWorkflow(name);

				List<?> moduleList = workflowElement.elements("Module");

				addModules(workflow, moduleList);
				addWorkflow(workflow);
			}
		}
	}

	private void addModules(DeploymentWorkflow workflow, List<?> moduleList) {
		
		Iterator<?> moduleListIter = moduleList.iterator();
		while (moduleListIter.hasNext()) {

			Element workflowModuleElement = (Element) moduleListIter.next();

			String name = workflowModuleElement.elementText("Name");

			DeploymentModule module = new DeploymentModule(name);

			List<?> propertyList = workflowModuleElement.elements("Property");

			addProperties(module, propertyList);

			workflow.addModule(module);
		}
	}

	private void addProperties(DeploymentModule module, List<?> propertyList) {
		
		Iterator<?> propertyListIter = propertyList.iterator();
		while (propertyListIter.hasNext()) {

			Element modulePropertyElement = (Element) propertyListIter.next();

			String name = modulePropertyElement.elementText("Name");

			DeploymentProperty property = new DeploymentProperty(name);

			// Every Property needs a System child. Without one, moduleSystemElement is null, the
			// next line throws NullPointerException and construction aborts.
			Element moduleSystemElement = modulePropertyElement.element("System");

			property.setSystemName(moduleSystemElement.elementText("Name"));
			property.setSystemValue(moduleSystemElement.elementText("Property"));

			module.addProperty(property);
		}
	}

	private void addWorkflow(DeploymentWorkflow workflow) {
		this.workflows.add(workflow);
	}

// **************************************************************************************
// *************************** getter and setter**************************************
// **************************************************************************************

	public String getExportType() {
		// Blank covers null, empty and whitespace-only text, so "  " returns "".
		if (StringUtils.isNotBlank(exportType)) {
			return exportType;
		} else {
			return "";
		}
	}

	private void setExportType(String exportType) {
		this.exportType = exportType;
	}

	public String getDiagramName() {
		if (StringUtils.isNotBlank(diagramName)) {
			return diagramName;
		} else {
			return "";
		}
	}

	private void setDiagramName(String diagramName) {
		this.diagramName = diagramName;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller alter this configuration.
	 */
	public List<RemoteSystem> getRemoteSystems() {
		return this.remoteSystems;
	}

	public List<DeploymentWorkflow> getWorkflows() {
		return this.workflows;
	}

	private void setImportStream(String importStream) {
		this.importStream = importStream;
	}

	public String getImportStream() {
		if (StringUtils.isNotBlank(importStream)) {
			return importStream;
		} else {
			return "";
		}
	}

	/**
	 * Names follow the parse order of the remote systems; a system parsed without a Name adds a
	 * null entry.
	 */
	public Vector<String> getRemoteSystemNames() {
		Vector<String> remoteSystemNames = new Vector<String>();
		for (Iterator<RemoteSystem> iterator = getRemoteSystems().iterator(); iterator.hasNext();) {
			RemoteSystem remoteSystem = iterator.next();
			remoteSystemNames.add(remoteSystem.getName());
		}
		return remoteSystemNames;
	}
}
