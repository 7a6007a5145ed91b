/*
 * Keeps one lazily created instance whose map comes from an XPathAssistantDialog built on first
 * use; every later getInstance call returns that same instance and map.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;

import java.util.Map;

public class XPathNameSpace {

	private Map<String, String> nameSpacesMap;
	private static XPathNameSpace xPathNameSpaceInstance;
	
	private XPathNameSpace(){
		XPathAssistantDialog dialog = new XPathAssistantDialog(BasePanel.myIBISConfigurationSuite, false, false, true, false, false, false);
		nameSpacesMap = dialog.getFunctionQNameMap();
	}
	
	public static XPathNameSpace getInstance(){
		if(xPathNameSpaceInstance == null){
			xPathNameSpaceInstance = new XPathNameSpace();
		}
		
		return xPathNameSpaceInstance;
	}
	
	/**
	 * Returns the same map object on every call, since the field is set only in the constructor.
	 */
	public  Map<String, String> getNameSpacesMap(){
		return nameSpacesMap;
	}
	
	
}
