package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
	* This class is a file filter for the JFileChooser. It does file filtering by extension.
	* It displays all files which have one of the extensions defined:
	* <ul>
	* <li>*.xml
	* <li>*.xsl
	* <li>*.xslt
	* <li>*.xsd
	* <li>*.xs
	* <li>*.wsdl 
	* <li>*.soap
	* </ul>
	* The first extension returned by {@code getExtensions()} is ".xml".
	* This class uses following language key for its internationalized text:
	* <ul>
	* <li><b>XMLFilesDescription</b>
	* </ul>
	*/
public class AllXmlFileFilter extends IBISFileFilter {
	public AllXmlFileFilter() {
		// ".xml" must stay first: the save dialog takes the first extension when it rewrites the
		// typed file name.
		super(new String[]{".xml", 
						   ".xsl", 
						   ".xslt",
						   ".xsd", 
					       ".xs", 
						   ".wsdl", 
					       ".soap"}, 
					  BasePanel.getLangString("XMLFilesDescription"));
	}
}
