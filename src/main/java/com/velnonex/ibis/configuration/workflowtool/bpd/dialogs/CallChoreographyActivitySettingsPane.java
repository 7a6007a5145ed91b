/*
 * Provides the settings tab for a BPMN call choreography activity. It stacks two editors in rows:
 * a participants editor that allows any number of participants, and a loop settings editor.
 * Loading and saving pass the same activity object to both editors, first the participants and
 * then the loop settings.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNCallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class CallChoreographyActivitySettingsPane extends ModuleSpecificPane<BPMNCallChoreographyActivity> {
  private ChoreographyParticipantsComponent choreographyParticipantsComponent;
  private LoopSettingsComponent loopSettingsComponent;

  public CallChoreographyActivitySettingsPane() {
    setBorder(AbstractDialog.INPUT_PANE_BORDER);
    setLayout(new BorderLayout());

    JPanel contentPanel = new JPanel(new RowLayout());
    // Each editor is assigned to its field inside the add call, so the fields are set before the
    // constructor returns and the later from/to methods can use them.
    contentPanel.add(choreographyParticipantsComponent = new ChoreographyParticipantsComponent(ChoreographyParticipantsComponent.Mode.UnlimitedParticipants));
    contentPanel.add(loopSettingsComponent = new LoopSettingsComponent());

    add(contentPanel, BorderLayout.CENTER);
  }

  /**
   * @return true to be added in a scroll pane, false otherwise.
   */
  @Override
  public boolean shouldBeAddedWithScrollPane() {
    // Returning true asks the host to wrap this pane in a scroll pane, so the rows stay reachable
    // when the tab is smaller than their combined height.
    return true;
  }

  @Override
  public String getTabNameKey() {
    return "BPDCallChoreographyActivitySettings.TabName"
;
  }

  /**
   * Update the UI Components from the value of the data object.
   * @param moduleSpecificDataObject
   */
  @Override
  public void setUIFieldsFrom(BPMNCallChoreographyActivity moduleSpecificDataObject) {
    // Loading passes the same object to the participants editor and then to the loop editor, and
    // neither editor gets a copy.
    this.choreographyParticipantsComponent.setUIFieldsFrom(moduleSpecificDataObject);
    this.loopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
  }

  /**
   * Update the data object (given) from the UI Components.
   * @param moduleSpecificDataObject
   */
  @Override
  public void setUIFieldsTo(BPMNCallChoreographyActivity moduleSpecificDataObject) {
    this.choreographyParticipantsComponent.setUIFieldsTo(moduleSpecificDataObject);
   this.loopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
  }

}
