/*
 * Answers getISVersion with the running version from IBISVersion.getActualVersion, after the
 * canLoginWithIBISClient check. The ISVersion element carries the full version string from
 * toString as its version attribute and repeats the major, minor and patch-level numbers as
 * separate child elements.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISVersion;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Supported details:
 * 
 * <RequestOperation RequestOperationID="" 
 * RequestOperationName="getISVersion" >
 *   <RequestOperationContent/>
 * </RequestOperation>
 * 
 * 
 * <ResponseOperation ResponseOperationID="..." 
 * ResponseOperationName="getISVersion" >
 *   <ResponseOperationContent>
 * 	   <ISVersion version="...">
 * 		 <Major>...</Major>
 * 		 <Minor>...</Minor>
 *		 <PatchLevel>...</PatchLevel>
 *	   </ISVersion>
 *   </ResponseOperationContent>
 * </ResponseOperation>
 * 
 *
 */
public class GetISVersionProcessor extends AbstractISConfigurationProcessor {
	
	public static final String OPERATION_GET_IS_VERSION = "getISVersion";

	@Override
	protected void doProcess() throws Exception {
    
    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }
		
		// The version is read anew on every request; nothing is cached in the processor.
		IBISVersion isVersion = IBISVersion.getActualVersion();
		Element isVersionElement = getISVersionElement(isVersion);
		
		getResponse().addResponseContent(isVersionElement);

	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_IS_VERSION;
	}

	private Element getISVersionElement(IBISVersion version) {
		Element isVersionElement = DocumentHelper.createElement("ISVersion").addAttribute("version", version.toString());
		// Each number is written with String.valueOf as plain decimal text; for example, getters
		// returning 7, 2 and 1 give Major 7, Minor 2 and PatchLevel 1 beside the toString form in
		// the attribute.
		isVersionElement.addElement("Major").addText(String.valueOf(version.getMajor()));
		isVersionElement.addElement("Minor").addText(String.valueOf(version.getMinor()));
		isVersionElement.addElement("PatchLevel").addText(String.valueOf(version.getPatchLevel()));
		
		return isVersionElement;
	}

}
