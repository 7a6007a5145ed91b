/*
 * Acts as the logging plugin's tab container. On first use it adds three ClusterStatusPanelImpl
 * tabs, for the trace, workbench and web service log modes, and then lets prepareComponents add
 * and construct the remaining tabs. Each tab decides for itself whether it is shown.
 * willTabPanesBeAdded reports whether any of those three modes may be added. The event, initialize
 * and restore hooks do nothing.
 */
package com.velnonex.ibis.configuration.admin.logging;

import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanelImpl;
import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.LazyTabbedPanePanel;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.util.Vector;

public class LoggingPanel 
    extends LazyTabbedPanePanel 
    implements I_IBISClientPluginInterface, I_EventBasePanel, TabWithIcon
{	
	private static final IBISTracer TRACER = IBISTracer.getTracer(LoggingPanel.class);
	
	private static final String PLUGIN_NAME = "LoggingManager";
	
	@Override
	public void receiveEventList(Vector<EventData> eventList)
	{
		// currently dummy impl.
	}

    public String getPluginName()
    {
        return getLangString(PLUGIN_NAME);
    }

    public String getImageName()
    {
        return "";
    }
    
    public boolean isModuleEditorPlugin()
    {
        return false;
    }

    @Override
    public void initializeToolBar(IBISJToolBar myToolBar)
    {
        super.initializeToolBar(this, myToolBar);
    }
 
    @Override
    public void initialize()
    {
    	// don't need any action here
    }
    
    // overridden from LazyTabbedPanePanel
    @Override
    protected void lazyConstructor()
    {
        // The base lazy constructor runs first, then the three log tabs are added in a fixed
        // sequence, and only after that does prepareComponents add and construct the other tabs.
        if (TRACER.isDebugEnabled()) TRACER.debug("lazyConstructor()");
        
    	super.lazyConstructor();
    	
    	// add all special tabs
    	// the tabs can determine themselves if they should be visible or not
    	addTabPane(new ClusterStatusPanelImpl(ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE));
    	addTabPane(new ClusterStatusPanelImpl(ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE));
    	addTabPane(new ClusterStatusPanelImpl(ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE));

    	// add all other tabs to tab pane and construct them
    	prepareComponents();
    }

    @Override
    protected String getSelectedTabPaneProperty()
    {
    	// The key for the remembered tab selection is built from the localized plugin name plus a
    	// fixed suffix, so it depends on the display language.
    	return getPluginName() + "_TABBED_PANE";
    }
    
    @Override
    public void restoreWorkSpace()
    {
    	// nothing to restore
    }

	@Override
	public boolean willTabPanesBeAdded()
	{
		// True as soon as any one of the three modes used in lazyConstructor reports canAdd; false
		// only when all three refuse.
		return ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE.canAdd()
				|| ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE.canAdd()
				|| ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE.canAdd();
	}

	@Override
	public Character getTabIconFileName()
	{
		return '\uf70f';
	}
	
	@Override
	public Dimension getTabIconDimension()
	{
		// The icon is square, and both sides take the font manager's smaller font size.
		FontManager fontManager = new FontManager();
		int size = fontManager.getSmallerFontSize(1);
        return new Dimension(size, size);
	}
}
