/*
 * Applies a set of module property changes to the server copy of a module's properties, then trims
 * and updates the module definition XML. doProcess runs two phases in order. First the stored
 * properties are downloaded, overlaid with the request's Properties and uploaded. Then the merged
 * handler sets the IsActive flag in the module XML, which is uploaded as well. Module name, user
 * group and check-in comment all come from child elements of the operation content, and the group
 * name decides which file types are addressed.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ModifyModulePropertiesProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_MODIFY_MODULE_PROPERTIES = "modifyModuleProperties";
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyModulePropertiesProcessor.class);

	@Override
	protected void doProcess() throws Exception {
		// The merged handler is passed on, not only the requested changes. An IsActive value
		// already stored on the server is therefore written into the XML even when the request
		// does not mention it.
		IBISPropertyHandler modifiedModuleProperties = modifyModuleProperties();
		modifyModuleXml(modifiedModuleProperties);
	}

	/**
	 * Download, overlay and upload run in that order. An exception from the download or the upload
	 * ends processing before the module XML is fetched.
	 */
	private IBISPropertyHandler modifyModuleProperties() throws VelnonexException {
		IBISPropertyHandler currentPropertyHandler = getModulePropertiesFromServer();
		IBISPropertyHandler changesSetModuleProperties = getModuleProperties();
		// This call changes currentPropertyHandler in place, which is why the same object is both
		// uploaded and returned.
		modifyModuleProperties(currentPropertyHandler, changesSetModuleProperties);
		uploadModuleProperties(currentPropertyHandler);
		return currentPropertyHandler;
	}

	private void modifyModuleXml(IBISPropertyHandler changesSetModuleProperties) throws VelnonexException {
		String moduleName = getModuleName();
		Document moduleXml = getModuleXml(moduleName);
		modifyModuleXml(moduleName, moduleXml, changesSetModuleProperties);
		uploadModuleXml(moduleXml);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_MODIFY_MODULE_PROPERTIES;
	}

	/**
	 * Raises MissingModuleWithName when the server returns no module data (StringUtil.isSet is
	 * false). The properties upload has already happened by then, but no module XML is uploaded.
	 */
	protected Document getModuleXml(String moduleName) throws VelnonexException {
		String moduleData = getModuleData(moduleName);
		if (StringUtil.isSet(moduleData)) {
			return getDocument(moduleData);
		} else {
			throw new VelnonexException("MissingModuleWithName", moduleName);
		}
	}

	/**
	 * Walks every Module under each ModuleGroup and detaches those whose name differs, so the
	 * uploaded document holds only the matching module, or none. For a match, the IsActive child's
	 * text is replaced by the IsActive property. If the property is null or the element is absent,
	 * the module is left unchanged.
	 */
	private void modifyModuleXml(String moduleName, Document moduleDocument, IBISPropertyHandler handler) {
		final String modelXpath = "/IBISWorkflow/Modules/ModuleGroup/Module";
		final List<? extends Node> moduleList = moduleDocument.selectNodes(modelXpath);
		for (Node moduleNode : moduleList) {
			if (isModuleElementWithName((Element) moduleNode, moduleName)) {
				String isActive = handler.getProperty("IsActive");
				if (isActive != null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Change active flag for module");
					}
					
					Element activeNode = ((Element)moduleNode).element("IsActive");
					if (activeNode != null) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Set IsActive node for module after " + isActive);
						}
						activeNode.setText(isActive);
					}
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("IsActive property not found ...");
					}
				}
			} else {
				moduleNode.detach();
			}
		}
	}

	/**
	 * The comparison ignores case, so "orders" matches a ModuleName of "Orders". A Module without
	 * a ModuleName child never matches and is therefore detached.
	 */
	private boolean isModuleElementWithName(Element moduleElement, String moduleName) {
		final Element moduleNameElement = moduleElement.element("ModuleName");
		return (moduleNameElement != null && moduleNameElement.getText().equalsIgnoreCase(moduleName));
	}

	protected void uploadModuleXml(Document moduleXml) throws VelnonexException {
		final String fileName = getUploadModuleXmlFileName();
		final String fileType = getUploadModuleXmlFileType();
		uploadToServer(fileName, fileType, moduleXml);
	}

	private String getModuleData(String moduleName) throws VelnonexException {
		final String objectName = getModuleDataObjectName(moduleName);
		final String objectType = getModuleDataObjectType();
		return getObjectFromServer(objectName, objectType);
	}

	/**
	 * Serialises the whole merged handler into memory and uploads it under the same name and type
	 * it was downloaded from.
	 */
	protected void uploadModuleProperties(IBISPropertyHandler propertyHandler) throws VelnonexException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		propertyHandler.save(baos);
		uploadToServer(getUploadModulePropertiesFileName(), getUploadModulePropertiesFileType(), baos.toByteArray());
	}

	/**
	 * The loop visits only the request's properties and sets each one on the target. Properties
	 * that exist only in the server copy are not visited.
	 */
	private void modifyModuleProperties(IBISPropertyHandler propertyHandlerToChange, IBISPropertyHandler handler) {
		IBISProperty[] properties = handler.getPropertyArray();
		for (IBISProperty property : properties) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("modifyModuleProperties: change propName=" + property.getName());
			}
			propertyHandlerToChange.setProperty(property);
		}
	}

	protected IBISPropertyHandler getModulePropertiesFromServer() throws VelnonexException {
		// Uses the same file name and type as the later upload, including any check-in comment
		// suffix.
		byte[] ba = downloadFromServer(getUploadModulePropertiesFileName(), getUploadModulePropertiesFileType());
		return new IBISPropertyHandler(new ByteArrayInputStream(ba));
	}

	/**
	 * A non-blank UserGroupName selects a group-specific type: group "sales" gives
	 * "user_format_group_sales". A blank or missing group gives "user_format".
	 */
	String getUploadModulePropertiesFileType() {
		if (StringUtils.isNotBlank(getUserGroupName())) {
			return "user_format_group_" + getUserGroupName();
		} else {
			return "user_format";
		}
	}

	/**
	 * Module "Orders" with comment "weekly" gives "Orders.xml###CheckinComment###weekly". Without
	 * a comment the name is just "Orders.xml".
	 */
	String getUploadModulePropertiesFileName() {
		return getModuleName() + ".xml" + getCheckInComment();
	}

	String getModuleDataObjectType() {
		return "getModuleForUser";
	}

	String getModuleDataObjectName(String moduleName) {
		return moduleName;
	}

	/**
	 * Follows the same group rule as the properties type, but with the "user_module" prefix.
	 */
	String getUploadModuleXmlFileType() {
		if (StringUtils.isNotBlank(getUserGroupName())) {
			return "user_module_group_" + getUserGroupName();
		} else {
			return "user_module";
		}
	}

	String getUploadModuleXmlFileName() {
		return "module.xml";
	}

	String getUserGroupName() {
		return getTextFromChildElement("UserGroupName");
	}

	String getModuleName() {
		return getTextFromChildElement("ModuleName");
	}

	/**
	 * Without a Properties element an empty handler is returned. The merge then changes nothing,
	 * but the properties are still re-uploaded and the XML still trimmed.
	 */
	IBISPropertyHandler getModuleProperties() {
		Element propertiesElement = getOperationContent().element("Properties");
		if (propertiesElement != null) {
			return new IBISPropertyHandler(propertiesElement);
		} else {
			return new IBISPropertyHandler();
		}
	}

	/**
	 * A blank or missing VersionCheckinComment adds nothing to the file name.
	 */
	String getCheckInComment() {
		String checkInComment = getVersionCheckinComment();
		if (StringUtils.isNotBlank(checkInComment)) {
			return "###CheckinComment###" + checkInComment;
		} else {
			return "";
		}
	}

	String getVersionCheckinComment() {
		return getTextFromChildElement("VersionCheckinComment");
	}
}
