/*
 * Shows two property-sheet tabs, protocol settings and additional parameters, for the referenced
 * workflow that is currently selected. setAsCurrentReferencedWorkflow resolves the matching
 * referencable workflow and its PartnerManagementConfiguration, whose inbound flag chooses between
 * inbound and outbound protocol properties. If the workflow is null, cannot be resolved or has no
 * configuration, both sheets are emptied. stopCellEditing commits edits still open in either
 * sheet, and setViewMode(true) makes both sheets read-only.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencedWorkflow;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Content pane used to display a controlpanel for choosing all the settings for a selected referencedWorkflow.
 */
public class PartnerProtocolDetailsPane extends IBISJPanel
{
  /**
   * Used only to look up the referencable workflow for a selected referenced workflow.
   */
  private PartnerManagementSettings partnerManagementSettings;

  protected IBISPropertySheetPanel protocolSettingsPanel;
  protected IBISPropertySheetPanel additionalParametersPanel;

  public PartnerProtocolDetailsPane(final PartnerManagementSettings settings)
  {
    // Both sheets are built before the tabbed pane, which adds them as its two tabs.
    super(new BorderLayout());

    // save settings
    this.partnerManagementSettings = settings;

    // create panels
    protocolSettingsPanel = createProtocolSettingsPanel();
    additionalParametersPanel = createAdditionalParametersPanel();

    // all tabs
    final IBISJTabbedPane t = IBISComponentFactory.createTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT).withName("ProtocolSettings");
    t.addTab(BasePanel.getLangString("SystemDiagram.partnermanagement.ProtocolSettingsDetails.tab.protocolSettings"), protocolSettingsPanel);
    t.addTab(BasePanel.getLangString("SystemDiagram.partnermanagement.ProtocolSettingsDetails.tab.additionalParameters"), additionalParametersPanel);

    add(t, BorderLayout.CENTER);
  }

  /**
   * Is called when a new {@link ReferencedWorkflow} is selected.<br>
   * This method maps from the referencedWorkflow to the PartnerProtocolCategory (Protocol settings, Additional parameters).<br>
   * Currently the PartnerManagementConfiguration for a referenceable workflow is needed to get all the parameters for the settings.
   *
   * @param referencedWorkflow the selected workflow, may be null
   */
  public void setAsCurrentReferencedWorkflow(ReferencedWorkflow referencedWorkflow)
  {
    // Every step of the chain may yield null. Any null leads to the clearing at the end, so the
    // sheets never keep rows from the previously selected workflow.
    if (referencedWorkflow != null)
    {
      ReferencableWorkflow referencableWorkflow = partnerManagementSettings.getReferencableWorkflows().getReferencableWorkflow(referencedWorkflow);
      if (referencableWorkflow != null)
      {
        PartnerManagementConfiguration partnerManagementConfiguration = referencableWorkflow.getCorrespondingPartnerManagementConfiguration();
        if (partnerManagementConfiguration != null)
        {
          // isInbound() true selects the INBOUND protocol properties and false selects OUTBOUND.
          // The two sets are kept separately on the referenced workflow.
          this.protocolSettingsPanel.setProperties(referencedWorkflow.getProtocolProperties(partnerManagementConfiguration.isInbound() ? PartnerManagementServerConfig.ProtocolType.INBOUND
              : PartnerManagementServerConfig.ProtocolType.OUTBOUND).getPropertyArray());

          // Additional parameters are derived from the configuration itself, not from the protocol
          // direction.
          this.additionalParametersPanel.setProperties(referencedWorkflow.getAdditionalParameterSettings(partnerManagementConfiguration).getPropertyArray());

          // stop here
          return;
        }
      }
    }

    // clean up all
    this.protocolSettingsPanel.setProperties(new IBISProperty[] {});
    this.additionalParametersPanel.setProperties(new IBISProperty[] {});
  }

  /**
   * Call this before the settings are read or saved so that a value still being typed is committed
   * to its property. A table with no active editor returns null and is skipped.
   */
  public void stopCellEditing()
  {
    // do we have a cell editor on protocolSettingsPanel?
    if (this.protocolSettingsPanel.getTable().getCellEditor() != null)
    {
      this.protocolSettingsPanel.getTable().getCellEditor().stopCellEditing();
    }

    // do we have a cell editor on additionalParametersPanel?
    if (this.additionalParametersPanel.getTable().getCellEditor() != null)
    {
      this.additionalParametersPanel.getTable().getCellEditor().stopCellEditing();
    }
  }

  /**
   * Only true has an effect. False keeps whatever editor registry is already installed, so there
   * is no switch back to editing.
   */
  public void setViewMode(boolean viewMode)
  {
    if (viewMode)
    {
      // switch both property sheets to read-only viewers
      protocolSettingsPanel.setEditorRegistry(new PropertyViewerRegistry());
      additionalParametersPanel.setEditorRegistry(new PropertyViewerRegistry());
    }
  }

  /**
   * Sorting is turned off so properties keep the order of the array they were set with. Names are
   * rendered through I18nPropertyNameRenderer, and both column headers are localized.
   */
  private IBISPropertySheetPanel createProtocolSettingsPanel()
  {
    final IBISPropertySheetPanel p = new IBISPropertySheetPanel();
    p.setPreferredSize(new Dimension(500, 400));
    p.setSortingCategories(false);
    p.setSortingProperties(false);
    p.setToolBarVisible(false);
    p.setDescriptionVisible(false);
    p.setBorder(BorderFactory.createEmptyBorder());

    // table header with localized column names
    final IBISPropertySheetTable table = p.getTable();
    table.setPropertyNameRenderer(new I18nPropertyNameRenderer(true));
    table.setHeaderEnabled(true);
    table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.name"));
    table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.value"));

    return p;
  }

  /**
   * Same setup as the protocol sheet, except that no I18nPropertyNameRenderer is installed, so
   * parameter names use the table's default name renderer.
   */
  private IBISPropertySheetPanel createAdditionalParametersPanel()
  {
    final IBISPropertySheetPanel p = new IBISPropertySheetPanel();
    p.setPreferredSize(new Dimension(500, 400));
    p.setSortingCategories(false);
    p.setSortingProperties(false);
    p.setToolBarVisible(false);
    p.setDescriptionVisible(false);
    p.setBorder(BorderFactory.createEmptyBorder());

    // table header with localized column names
    final IBISPropertySheetTable table = p.getTable();
    table.setHeaderEnabled(true);
    table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.name"));
    table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.value"));

    return p;
  }

  @Override
  public String getComponentName()
  {
    return "PartnerProtocolDetails";
  }


}
