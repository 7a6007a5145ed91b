package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoaderHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.StringReader;
import java.net.URI;

import javax.swing.Icon;

public class SAPExplorer extends DefaultWizard implements XmlPanelLoader
{
	private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 500;

	private static final IBISTracer Tracer = IBISTracer.getTracer(SAPExplorer.class);
	
	public static final String RESET_CONNECTION_SETTINGS = "RESET_CONNECTION_SETTINGS";
	public static final String RESET_SELECTION = "RESET_SELECTION";
	
	private final XmlPanelLoaderHelper _recoverHelper = new XmlPanelLoaderHelper();
	
	public SAPExplorer()
	{
		super(WizardMode.NEW);
		addPanel("ConnectionSettingsPanel", new ExplorerConnectionSettingsPanel());
		addPanel("IDocOrRFCPanel", new ExplorerIDocOrRFCPanel());
		addPanel("SearchIDocPanel", new ExplorerSearchIDocPanel());
		addPanel("SearchAndSelectPanel", new ExplorerSearchAndSelectPanel());
		addPanel("GeneratePanel", new ExplorerGeneratePanel());
	}

	/**
	 * @return the name of this plugin
	 */
	@Override
	public String getMenuEntry() 
	{
		if(Tracer.isDebugEnabled())
    		Tracer.debug("getMenuEntry()");
		return BasePanel.getLangString("BapiExplorer.menuname");
	}

	/**
	 * @return The Icon that will be displayed in the toolbar
	 * for this plugin
	 */
	@Override
	public Icon getMenuIcon() 
	{
		if(Tracer.isDebugEnabled())
    		Tracer.debug("getMenuIcon()");
		return ImageServer.getInstance().getImageIcon("16x16/colored/sap-logo_16.png");
	}

	/** 
    * Get the wizards minimum size. 
	* override this to provide a different size on your wizard 
	*/
	@Override
	protected Dimension getWizardSize()
	{
		return new Dimension(DEFAULT_WIDTH,DEFAULT_HEIGHT);
	}
	
	/** 
     * Get the wizard title. Override this if you want to change the
     * title your Wizard shows 
     */
	@Override
    protected String getWizardTitle()
    {
    	return BasePanel.getLangString("BapiExplorer.title");
    }
	 
	 /**
	* Start the plugin 
	*/ 
	@Override
	public void userInteraction()
	{
		prepareModel();
		showWizard();
	}
	
	@Override
	public void userInteraction(Component parentComponent)
	{
		prepareModel();
		// The cast fails unless parentComponent is a Frame.
		showWizard((Frame)parentComponent);
	}
	
	/**
	 * Both reset flags are set to true before every showing, including when the same instance is
	 * opened again.
	 */
	private void prepareModel()
	{
		getModel().setProperty(RESET_CONNECTION_SETTINGS, true);
		getModel().setProperty(RESET_SELECTION, true);
	}

	/**
	 * Builds a data container from the XML template selected in the wizard
	 * 
	 * @return 
	 * the container with the selected template, or an empty container
	 * 
	 * @throws VelnonexException
	 */
	@Override
	public DataContainer load() throws VelnonexException 
	{
		// An empty container is returned when the wizard was not finished or when no template is
		// set.
		if (finished()) 
    	{
	    	if(Tracer.isDebugEnabled())
	    		Tracer.debug("load()");
			
	    	try
	    	{
	    		String xmlTemplate = getModel().getProperty("XMLTemplateSelected");
				
				if(StringUtil.isSet(xmlTemplate)){
		   			DefaultDataContainer result = new DefaultDataContainer();
		   			result.setDataAsDocument(new StringReader(xmlTemplate));
		   			result.setActiveMimeType("text/xml");
					result.setLocation(getLocationURI());
		   			result.setDocumentName(getDocumentName());
		   			// The parsed document is also written to a temporary recover file.
		   			// getLocationURI reports that file.
		   			_recoverHelper.writeRecoverFileInTemp(result.getDataAsDocument().getDocument());
		   			return result;
				}
	    	}
	        catch (Exception e)
	        {
	        	// Any failure, whether parsing, setting up the container or writing the file, is
	        	// wrapped with the menu entry as its label.
	        	throw new VelnonexException(getMenuEntry(), e);
	        }
    	}
	   	return new DefaultDataContainer();
	}

	/** 
	 * Is this Plugin licenced by the Server
	 * 
	 * @return true
	 * is the Server allows you to use this Plugin
	 * false otherwise
	 */
	@Override
    public boolean isLicenced() 
    {
    	if(Tracer.isDebugEnabled())
    		Tracer.debug("isLicenced()");
    	// Licensing depends only on whether the current user may use "SAP Connector".
    	return CurrentUser.canUsePlugin("SAP Connector");
    }

	@Override
	public URI getLocationURI() 
	{
		return _recoverHelper.getRecoverFile();
	}

	@Override
	public String getDocumentName() 
	{
		// The document name is the localized menu entry.
		return getMenuEntry();
	}

	@Override
    public String getComponentName() 
	{
        return "SAPExplorer";
	}
}
