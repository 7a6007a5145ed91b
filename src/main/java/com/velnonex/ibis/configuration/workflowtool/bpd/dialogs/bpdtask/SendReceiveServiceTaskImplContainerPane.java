/*
 * Lets the user choose whether a send/receive service task is implemented by a web service or a
 * REST resource, and shows only the matching sub-pane. Two grouped radio buttons share one item
 * listener, which toggles the visibility of the embedded SelectWsdlPane and SelectRESTResourcePane
 * and relays out the panel. Loading and saving are delegated to the sub-pane that the radio state
 * selects, and WSDL data takes precedence when loading.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SendReceiveServiceTaskImplContainerPane extends DialogPanel {

  private static final long serialVersionUID = 1L;

  protected SelectWsdlPane selectWsdlPane = new SelectWsdlPane();
  protected SelectRESTResourcePane selectRESTResourcePane = new SelectRESTResourcePane();

  protected IBISJRadioButton wsdlRadioButton = IBISComponentFactory.createRadioButton(
      this.getLangString("BPD.AdditionalTaskSettings.SendReceiveService.WebService")).withName("wsdlRadioButton");
  protected IBISJRadioButton restRadioButton = IBISComponentFactory.createRadioButton(
      this.getLangString("BPD.AdditionalTaskSettings.SendReceiveService.RESTService")).withName("restRadioButton");

  public SendReceiveServiceTaskImplContainerPane() {

    ComponentUtils.group(this.wsdlRadioButton, this.restRadioButton);

    // One listener serves both buttons and reads both selections whichever button fired, so once a
    // button is selected exactly one sub-pane is visible.
    ItemListener itemListener = new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        SendReceiveServiceTaskImplContainerPane.this.selectRESTResourcePane.setVisible(SendReceiveServiceTaskImplContainerPane.this.restRadioButton.isSelected());
        SendReceiveServiceTaskImplContainerPane.this.selectWsdlPane.setVisible(SendReceiveServiceTaskImplContainerPane.this.wsdlRadioButton.isSelected());

        // Revalidate and repaint are needed because hiding or showing a row changes the panel's
        // layout.
        SendReceiveServiceTaskImplContainerPane.this.revalidate();
        SendReceiveServiceTaskImplContainerPane.this.repaint();
      }
    };

    this.wsdlRadioButton.addItemListener(itemListener);
    this.restRadioButton.addItemListener(itemListener);

    this.addAsRow("BPD.AdditionalTaskSettings.SendReceiveService.ImplementedBy", new DlgCellFixed(this.wsdlRadioButton), new DlgCellFilled(
        this.restRadioButton));

    this.addAsRow(this.selectWsdlPane);
    this.addAsRow(this.selectRESTResourcePane);

    // Selected after the listener is registered, so the resulting event hides the REST pane and
    // shows the WSDL pane from the start.
    this.wsdlRadioButton.setSelected(true);
  }

  public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {

    // A task with a WSDL loads as a web service even if a REST URI is also set; with neither set,
    // the radio buttons keep their current state.
    if (StringUtil.isSet(moduleSpecificDataObject.getWsdl())) {
      this.wsdlRadioButton.setSelected(true);
      this.selectWsdlPane.setUIFieldsFrom(moduleSpecificDataObject);

    } else if (StringUtil.isSet(moduleSpecificDataObject.getRestRequestURI())) {
      this.restRadioButton.setSelected(true);
      this.selectRESTResourcePane.setUIFieldsFrom(moduleSpecificDataObject);
    }
  }

  public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {

    // All four values are cleared first so that only the selected implementation's values remain;
    // for example, switching from REST to WSDL drops the old REST URI and method.
    moduleSpecificDataObject.setWsdl(null);
    moduleSpecificDataObject.setOperation(null);
    moduleSpecificDataObject.setRestRequestURI(null);
    moduleSpecificDataObject.setRestRequestMethod(null);

    if (this.wsdlRadioButton.isSelected()) {
      this.selectWsdlPane.setUIFieldsTo(moduleSpecificDataObject);
    } else {
      this.selectRESTResourcePane.setUIFieldsTo(moduleSpecificDataObject);
    }
  }
}
