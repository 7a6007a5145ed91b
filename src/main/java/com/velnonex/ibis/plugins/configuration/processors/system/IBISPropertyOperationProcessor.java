/*
 * Runs one named property operation through a new IBISPropertyProvider and adds the provider's
 * result element to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.IBISPropertyProvider;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;

import org.dom4j.Element;

/**
 * Operation Processor for {@link IBISPropertyProvider}. Handles the property
 * operation given by its name.
 * 
 */
public class IBISPropertyOperationProcessor extends AbstractISConfigurationProcessor {

	/**
	 * Set once in the constructor. It is both the reported operation name and the name the
	 * provider uses to pick what to do.
	 */
	private final String operationName;

	public IBISPropertyOperationProcessor(String operationName) {
		this.operationName = operationName;
	}

	@Override
	protected void doProcess() throws Exception {
		IBISPropertyProvider provider = new IBISPropertyProvider();
		// The rights check runs before handleProperty, so the property is handled only if
		// checkUserRights returns without throwing.
		provider.checkUserRights(getLoginUserName(), IBISUserEngine.getInstance());
		Element result = provider.handleProperty(operationName, getLoginUserName(), getOperationContent(), IBISController.getInstance());
		super.getResponse().addResponseContent(result);

	}

	@Override
	protected String getOperationName() {
		return operationName;
	}

}
