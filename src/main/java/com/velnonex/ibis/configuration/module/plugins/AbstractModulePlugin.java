/*
 * Shows a module's properties in a single property-sheet table under a local toolbar, inside a
 * border titled with the module name. refreshPanelAfterLoadingProperties copies the handler's
 * properties into the table. preparePropertiesBeforeSaving goes the other way: it commits any open
 * edit, replaces the handler's contents with the table's, and reloads the table. Editing is
 * controlled by per-property editable flags together with the panel's modify feature, and the
 * checkbox action stores the choice as a workspace option. initialize must run before load or
 * initializeToolBar, because the border and toolbar are only created there.
 */
package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ModuleEditorOptions;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.border.CompoundBorder;

/**
 * Module Editor Plugin
 * 
 * <p>
 * Developers should always fetch this class when developing an editor plugin.
 * <p>
 */
public abstract class AbstractModulePlugin extends AbstractIBISModuleEditorClientPluginPanel  {

	private IBISPropertySheetPanel propertySheetPanel = null;

	private IBISPropertySheetTable propertyTable = null;

    private GradientTitledBorder titledBorder;

    private IBISJToolBar localToolBar;

    /**
	 * Constructs a new AbstractModulePlugin object.
	 */
	protected AbstractModulePlugin() {
    }

	/**
	 * The cast assumes the lazily created table always uses an IBISPropertySheetTableModel.
	 */
	private IBISPropertySheetTableModel getPropertyTableModel() {
		return (IBISPropertySheetTableModel) getPropertyTable().getModel();
	}

	/**
	 * This method initializes propertyTable.
	 *
	 * @return the property table
	 */
	private IBISPropertySheetTable getPropertyTable() {
		// The table is created once; both the sheet panel and the model accessor go through this
		// method, so they share the same table.
		if(propertyTable == null) {
			propertyTable = new IBISPropertySheetTable() {
				@Override
				public String getComponentName() {
					return "ModuleProperties";
				}
			};
			propertyTable.setHeaderEnabled(true);
		}
		return propertyTable;
	}

	@Deprecated
	@Override
	public String getImageName() {
		return null;
	}

	@Override
	public void preparePropertiesBeforeSaving() {
		// stop editing for configPropertytable
		try {
			// Commits an in-progress cell edit so its value is in the model before it is copied;
			// any exception is ignored so saving continues.
			getPropertyTable().getCellEditor().stopCellEditing();
		} catch (Exception e) {} // ignore

		// Clearing first means the handler ends up with exactly the table's properties, so entries
		// removed in the table do not remain.
		getModel().clear();

        MapProperty map = new MapProperty(getPropertyTableModel().getIBISProperties());
        map.setNew(false);
        getModel().setProperties(map);

        // reload the table from the handler so that its properties match the saved state (md5 checksum)
        getPropertyTableModel().setProperties(getModel().getPropertyArray());
    }

    @Deprecated
	public void savePanel() {
    }

    @Override
	public void initializeToolBar(IBISJToolBar toolBar) {
    	addStandardToolBarItems(this, toolBar);

		// Clearing the local toolbar keeps repeated calls from adding its items twice.
		localToolBar.removeAll();
        addStandardLocalToolBarItems(localToolBar);
		addViewMenuItems(localToolBar);
	}

    private void addViewMenuItems(IBISJToolBar toolBar) {
		// check box for editable module properties
        IBISJCheckBox editableProperties = IBISComponentFactory.createCheckBox(new ToggleEditableAction()).withName("EditableProperties");
        // The checkbox and the panel's edit state both start from the stored workspace option, so
        // they agree.
        boolean selected = WorkSpace.getBooleanProperty(ModuleEditorOptions.PropertiesEditable);
        editableProperties.setSelected(selected);
        setEditable(selected);

		toolBar.addSeparator();
        toolBar.add(editableProperties);
	}

    @Override
	public void initializeServerSideToolBar(IBISJToolBar toolBar) {
        addStandardServerSideToolBarItems(this, toolBar);
    }

    @Override
	public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar,boolean isInEditMode){}

    @Override
	public void initialize() {
        setLayout(new BorderLayout());
        setBackground(Colors.backgroundColor);

        // The module name may not be known yet; refreshPanelAfterLoadingProperties resets the
        // title on each load.
        this.titledBorder = new GradientTitledBorder(getModuleName());
        setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), new CompoundBorder(this.titledBorder,BorderFactory.createEmptyBorder(5, 0, 0, 0))));

        this.localToolBar = IBISComponentFactory.createToolBar().withName("Toolbar");
        add(this.localToolBar, BorderLayout.NORTH);

        this.propertySheetPanel = createPropertySheetPanel();
        add(propertySheetPanel, BorderLayout.CENTER);
	}

    private IBISPropertySheetPanel createPropertySheetPanel(){
        IBISPropertySheetPanel propertySheetPanel = new IBISPropertySheetPanel(getPropertyTable());
        propertySheetPanel.setBackground(Colors.backgroundColor);
        propertySheetPanel.setBorder(null);
        propertySheetPanel.setHeaderSortingEnabled(true);
        propertySheetPanel.setToolBarVisible(false);
        propertySheetPanel.setDescriptionVisible(false);
        propertySheetPanel.setFeatureModifyEnabled(true);
        propertySheetPanel.setMode(0);
        return propertySheetPanel;
    }

    /**
     * Unlike the base panel, this plugin's editor is shown in the wizard.
     */
    @Override
	public boolean isShowModuleEditorInWizard() {
    	return true;
    }

    @Override
	public void refreshPanelAfterLoadingProperties() {
    	// titledBorder is only created in initialize, so this needs initialize to have run.
    	titledBorder.setTitle(getModuleName());

		// for configPropertyTable
		if(getModel() != null) {
			IBISPropertySheetTableModel model = getPropertyTableModel();
			model.setProperties(getModel().getPropertyArray());
    		// Edit state is reapplied only while the module editor is visible with the local
    		// module tree tab selected; otherwise this method does not call setEditable.
    		if(BasePanel.getModuleEditorPanel().isVisible() && BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected()) {
    			setEditable(WorkSpace.getBooleanProperty(ModuleEditorOptions.PropertiesEditable));
    		}
		}
    }

    /**
     * Only properties currently in the table model get the flag, so properties set later need this
     * call again, as refreshPanelAfterLoadingProperties does. If the sheet panel does not exist
     * yet, initialize builds it so its modify feature can be set.
     */
    @Override
	public void setEditable(boolean flag) {
		IBISPropertySheetTableModel model = getPropertyTableModel();
        Iterator<IBISProperty> it = model.propertyIterator();
        while(it.hasNext()) {
        	IBISProperty property = it.next();
        	property.setEditable(flag);
        }
        if(propertySheetPanel == null) {
        	initialize();
        }

        propertySheetPanel.setFeatureModifyEnabled(flag);
        repaint();
	}

    private class ToggleEditableAction extends AbstractAction {
		public ToggleEditableAction() {
			super(BasePanel.getLangString("ModulePropertiesEditable"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The checkbox state comes from the event source; it is applied to the panel and saved
			// as a workspace option, which addViewMenuItems reads the next time it runs.
			boolean isEditable = ((AbstractButton) e.getSource()).isSelected();
			AbstractModulePlugin.this.setEditable(isEditable);
			WorkSpace.setBooleanProperty(ModuleEditorOptions.PropertiesEditable, isEditable);
		}
    }
}
