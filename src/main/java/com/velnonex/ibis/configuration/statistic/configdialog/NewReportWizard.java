/*
 * Wizard that creates a new statistic report by stepping through panels that all share one
 * ReportConfig. The constructor registers the general, data, option and table panels in that
 * order, and adds a portal roles panel only when the portal is available and the report has no
 * parent ID. A chart-type change on the general panel is forwarded to the data and option panels
 * so they can adjust to the new type. Cancelling sets a flag that callers read through isCanceled.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Statistic Configuration: new Report.
 */
public class NewReportWizard extends DefaultWizard {

  private static IBISTracer Tracer = IBISTracer.getTracer(NewReportWizard.class);

  /**
   * Shared by every panel, so each panel edits the same report configuration.
   */
  ReportConfig myConfig;
  GeneralConfigWizardPanel myGeneralConfigWizardPanel;
  DataConfigWizardPanel myDataConfigWizardPanel;
  OptionConfigWizardPanel myOptionConfigWizardPanel;
  TableConfigWizardPanel myTableConfigWizardPanel;
  PortalProcessRolesWizardPanel myPortalProcessRolesWizardPanel;

  /**
   * Stays false unless cancelWizard runs.
   */
  private boolean canceled = false;

  /**
   * Constructor.
   *
   * @param aFrame Frame.
   * @param aConfig Report configuration.
   */
  public NewReportWizard(Frame aFrame, ReportConfig aConfig) {
        super(WizardMode.NEW);
        myConfig = aConfig;

        myGeneralConfigWizardPanel = new GeneralConfigWizardPanel(myConfig);
        addPanel("GeneralConfigWizardPanel", myGeneralConfigWizardPanel);
        myDataConfigWizardPanel = new DataConfigWizardPanel(myConfig);
        addPanel("DataConfigWizardPanel", myDataConfigWizardPanel);
        myOptionConfigWizardPanel = new OptionConfigWizardPanel(myConfig);
        addPanel("OptionConfigWizardPanel", myOptionConfigWizardPanel);
        myTableConfigWizardPanel = new TableConfigWizardPanel(myConfig);
        addPanel("TableConfigWizardPanel", myTableConfigWizardPanel);

        // Only for Portal graphs
        if(ServerConfiguration.isPortalAvailable()) {
          // Only reports without a parent ID get the portal roles step.
          if(myConfig.getParentID() == null) {
          myPortalProcessRolesWizardPanel = new PortalProcessRolesWizardPanel(myConfig);
          addPanel("PortalProcessRolesWizardPanel", myPortalProcessRolesWizardPanel);
          }
        }

        // Wire up
        myGeneralConfigWizardPanel.getPanel().addPropertyChangeListener (new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                generalConfigPanelPropertyChanged(e);
            }
        });
  }

  /**
   * Get wizard size.
   *
   * @return Wizard size.
   */
  @Override
  protected Dimension getWizardSize() {
        return new Dimension(740, 630);
  }

  /**  
   * Property change of General Configuration Panel: pass through.
   */ 
  private void generalConfigPanelPropertyChanged(PropertyChangeEvent aEvent) {
        Tracer.log("generalConfigPanelPropertyChanged: " + aEvent.getPropertyName());

        // type changed
        if(aEvent.getPropertyName().equals ("property_charttype_changed")) {

            // inform data config panel
            if(myDataConfigWizardPanel.getPanel() != null) {
                // The event's new value is cast to String, so the property's value is expected to
                // be the chart type name.
                myDataConfigWizardPanel.getPanel().reportTypeChanged((String)aEvent.getNewValue());
            } 

            // inform option config panel
            if(myOptionConfigWizardPanel.getPanel() != null) {
                myOptionConfigWizardPanel.getPanel().reportTypeChanged((String)aEvent.getNewValue());
            }
        }
   }

  @Override
  public String getComponentName() {
        return "NewStatisticReport";
  }

  /**
   * Was the wizard canceled.
   *
   * @return Canceled flag.
   */
  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Cancel wizard: set canceled flag.
   */
  @Override
  protected void cancelWizard() {
        // Records the cancellation only; callers must check isCanceled after the wizard closes.
        canceled = true;
  }

}
