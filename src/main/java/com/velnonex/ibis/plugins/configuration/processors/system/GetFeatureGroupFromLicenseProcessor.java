/*
 * Looks up one feature group in the license for getFeatureGroupFromLicense. The group name comes
 * from the request's Name child, IBISController supplies its value, and the result is wrapped in a
 * License element.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetFeatureGroupFromLicenseProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_FEATURE_GROUP_FROM_LICENSE = "getFeatureGroupFromLicense";

	@Override
	protected void doProcess() throws Exception {

		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}

		String objectName = getObjectName();
		Element featureElement = getFeatureGroupElement(objectName);
		getResponse().addResponseContent(featureElement);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_FEATURE_GROUP_FROM_LICENSE;
	}

	private Element getFeatureGroupElement(String objectName) {
		Element licenseElement = DocumentHelper.createElement("License");
		String featureGroupValue = IBISController.getFeatureGroupValueFromLicense(objectName);

		// A found value gives License/FeatureGroup with GroupName and GroupValue children; a null
		// value gives only the text "Error" inside License, with no FeatureGroup child.
		if (featureGroupValue != null) {
			Element featureGroupElement = licenseElement.addElement("FeatureGroup");
			// GroupName echoes the requested name rather than a name read back from the license.
			featureGroupElement.addElement("GroupName").addText(objectName);
			featureGroupElement.addElement("GroupValue").addText(featureGroupValue);
		} else {
			licenseElement.addText("Error");
		}
		return licenseElement;
	}

	String getObjectName() {
		return getTextFromChildElement("Name");
	}

}
