/*
 * Runtime side of the workflow starter. When the saved configuration asks for a static document,
 * execute copies that document to the first output stream and stores a hash string in the module
 * properties under workflowStarter.MD5. The two variable methods report that same name to the
 * host, so the key must match in all three places. The configuration keys come from
 * IBISWorkflowStarterMessagePanel.Property, which savePanel in that panel writes.
 */
package com.velnonex.ibis.plugins.workflowstarter;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.workflowstarter.panels.IBISWorkflowStarterMessagePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IBISWorkflowStarter implements
I_IBISPluginInterface,
I_IBIS_ModuleVariablesInfoProvider{

	final static IBISTracer Tracer = IBISTracer
	.getTracer(IBISWorkflowStarter.class);

	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages)
	throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("execute()");
		}
		// propertyMessages[0] holds the plugin configuration. Index 1 holds the module properties,
		// which are only read, updated and written back to propertyOutputMessages[1] when a static
		// document is sent.
		IBISPropertyHandler pHandler = new IBISPropertyHandler(propertyMessages[0]);
		boolean useStaticOutputMessageFile = pHandler.getBoolProperty(IBISWorkflowStarterMessagePanel.Property.USEOUTPUTMESSAGEFILE);
		IBISProperty property = pHandler.get(IBISWorkflowStarterMessagePanel.Property.OUTPUTMESSAGE);
		// Both the flag and the stored document must be present. If either is missing, nothing is
		// written to any output stream, including the module properties.
		if(useStaticOutputMessageFile && null != property) {
			try {
				IBISPluginStreamUtils.readStream(((InternalDocumentProperty)property).getInputStream(), outputMessages[0]);
				IBISPropertyHandler moduleProperties = new IBISPropertyHandler(propertyMessages[1]);
				// If no hash was saved, the variable is set to an empty string.
				moduleProperties.setProperty("workflowStarter.MD5",
						pHandler.getProperty(IBISWorkflowStarterMessagePanel.Property.OUTPUTMESSAGEMD5, ""));
				moduleProperties.writeAsXml(propertyOutputMessages[1]);
			} catch (IOException e) {
				throw new VelnonexException("Error during set static output message.");
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("execute() DONE");
		}
	}

	/**
	 * Always returns the single variable name, whatever the configuration.
	 */
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<String>();
		varNames.add("workflowStarter.MD5");
		return varNames;
	}

	/**
	 * Reports the variable only when the static document flag is set, whereas
	 * getModuleVariableNames lists it unconditionally.
	 */
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		if(!moduleProperties.getBoolProperty(IBISWorkflowStarterMessagePanel.Property.USEOUTPUTMESSAGEFILE)) {
			return Collections.emptyList();
		}
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
		varDefs.add(new IBISModuleVariableInfo("workflowStarter.MD5"));
		return varDefs;
	}

}
