package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverSplitButton;
import com.velnonex.ibis.configuration.user.UserSystemConnectionsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.LazyTabbedPanePanel;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

/**
 * Represents the head tab pane for the complete monitoring
 */
public class MonitorPanel extends LazyTabbedPanePanel implements I_IBISClientPluginInterface, I_EventBasePanel, TabWithIcon {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MonitorPanel.class);

    private static final String PLUGIN_NAME = "MonitorManager";

    /**
     * Nothing to initialize; the tab panes are created lazily.
     */
	@Override
	public void initialize() {
	}

    /**
     * Initializes the tool bar.
     */
	@Override
	public void initializeToolBar(IBISJToolBar toolbar) {
		super.initializeToolBar(this, toolbar);
	}

	/**
	 * do nothing
	 */
	@Override
	public void restoreWorkSpace() {
	}

    /**
     * @return the localized plugin name
     */
	@Override
	public String getPluginName() {
		return getLangString(PLUGIN_NAME);
	}

    /**
     * @return the filename of the plugin icon
     */
	@Override
	public String getImageName() {
		return "22x22/colored/tabbar_monitoring_22.png";
	}

    /**
     * @return <code>false</code>
     */
	@Override
	public boolean isModuleEditorPlugin() {
		return false;
	}

    /**
     * @return <code>true</code> if at least one of the monitoring tab panes can be added
     */
    @Override
    public boolean willTabPanesBeAdded() {
    	// This list must name the same panels that lazyConstructor adds; otherwise the plugin can
    	// appear with no tabs, or be hidden although a tab could be shown.
    	return QueueManagerPanel.canAdd() || SystemLogPanel.canAdd() || SchedulerManagerPanel.canAdd() || AuditLogPanel.canAdd() || KeyManagerPanel.canAdd() || WebserviceManagerPanel.canAdd() || ProcessLogPanel.canAdd() || ConnectionManagerPanel.canAdd() || UserSystemConnectionsPanel.canAdd();
    }

    /**
     * Creates the monitoring tab panes and prepares them for display.
     */
    @Override
    protected void lazyConstructor() {
        if (Tracer.isDebugEnabled()) {
			Tracer.debug("lazyConstructor()");
		}

        // The superclass setup runs before any tab pane is added.
        super.lazyConstructor();

        // create tab panel
        addTabPane(new QueueManagerPanel(IBISClient.getInstance()));
        addTabPane(new SystemLogPanel());
        addTabPane(new AuditLogPanel());
        addTabPane(new SchedulerManagerPanel());
        addTabPane(new KeyManagerPanel());
        addTabPane(new WebserviceManagerPanel());
        addTabPane(new ProcessLogPanel());
        addTabPane(new ConnectionManagerPanel());
        addTabPane(new UserSystemConnectionsPanel());

        // Runs only after every tab pane has been added.
        prepareComponents();
    }

    /**
     * The property name for the selected tab pane.
     */
    @Override
    protected String getSelectedTabPaneProperty() {
        return getPluginName() + "_TABBED_PANE";
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // The runtime class name is the key for the menu and tool bar, so a subclass gets its own
        // entries.
        String outerClassName = this.getClass().getName();
        myIBISConfigurationSuite.setMenuAndToolBar(outerClassName);
        super.stateChanged(event);
    }

    /**
     * Receives the event list; the events are only traced.
     *
     * @param eventList the received events
     */
    @Override
    public void receiveEventList(Vector<EventData> eventList) {
        if (Tracer.isDebugEnabled()) {
			Tracer.debug("receiveEventList(...)");
		}
    }

	@Override
	public String getComponentName() {
		return "Monitoring";
	}

    /**
     * Returns the tab icon
     * @return the icon font character of the tab
     */
	@Override
	public Character getTabIconFileName() {
		return '\uf611';
	}	
	
	
	/**
	 * The auto-refresh items are matched by their localized labels, so the strings compared in the
	 * listener must be the same ones used when the items are added. The initial selection mirrors
	 * the selected tab. When that tab does not allow toggling, the opposite item is removed so the
	 * state cannot be switched.
	 */
	@Override
	protected void addRefreshToolBar(ActionListener refreshTimerChangeListener, JToolBar refreshToolBar) {
		super.addRefreshToolBar(refreshTimerChangeListener, refreshToolBar);
		RolloverSplitButton refreshSplitButton = getRefreshSplitButton();
		
		refreshSplitButton.addItem(IBISToolBarHelper.getInstance().getJMenuItem(IconConstants.TOOLBAR_REFRESH,
				getLangString("AutoRefreshOff"), getLangString("Refresh.AutoRefresh.Off"), "Refresh", refreshTimerChangeListener));
		
		refreshSplitButton.addChangeListener(e -> {
			RolloverSplitButton source = (RolloverSplitButton)e.getSource();
			String itemName = source.getSelectedState();
			if(itemName.equals(getLangString("AutoRefreshOn"))){
				getActualPanel().setAutoRefreshEnabled(true);
			}else if(itemName.equals(getLangString("AutoRefreshOff"))){
				getActualPanel().setAutoRefreshEnabled(false);
			}
		});
		//get panel in tabbedpane and check if it can toggle the autoRefresh
		if(getActualPanel().isAutoRefreshEnabled()) {
			refreshSplitButton.setSelectedItem(getLangString("AutoRefreshOn"));
			if(!getActualPanel().isAutoRefreshSelectable())
				refreshSplitButton.removeItem(getLangString("AutoRefreshOff"));
		} else {
			refreshSplitButton.setSelectedItem(getLangString("AutoRefreshOff"));
			if(!getActualPanel().isAutoRefreshSelectable())
				refreshSplitButton.removeItem(getLangString("AutoRefreshOn"));
		}
	}

	/**
	 * Assumes a tab is selected and that every tab is a BasePanel; a non-BasePanel tab fails with
	 * a ClassCastException.
	 */
	private BasePanel getActualPanel() {
		return (BasePanel) tabPane.getComponent(tabPane.getModel().getSelectedIndex());
	}
	
	
}
