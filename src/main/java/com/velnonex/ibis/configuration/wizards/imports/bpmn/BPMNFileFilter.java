package com.velnonex.ibis.configuration.wizards.imports.bpmn;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * Extension of the IBISFileFilter class providing the .bpmn extension 
 */
public class BPMNFileFilter extends IBISFileFilter 
{
	private static final String FILE_EXTENSION_BPMN = ".bpmn";
	
	/**
	 * Default constructor. Sets the extension to .bpmn 
	 */
	public BPMNFileFilter() 
	{
		// The extension includes the leading dot; the description is the localized "BPMNFiles"
		// label.
		super( FILE_EXTENSION_BPMN, BasePanel.getLangString("BPMNFiles") );
	}
}
