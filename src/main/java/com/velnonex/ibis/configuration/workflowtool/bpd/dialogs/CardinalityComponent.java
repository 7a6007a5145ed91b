/*
 * Shows a titled group with one "unlimited" checkbox and maps it to a cardinality string. A
 * checked box means "n" and an unchecked box means "1".
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.border.TitledBorder;

public class CardinalityComponent extends DialogGroupPanel {

  private IBISJCheckBox ckbCardinalityUnlimited;

  public CardinalityComponent(String title) {
    super(title, true);
    setBorder(new TitledBorder(title));
    ckbCardinalityUnlimited = IBISComponentFactory.createCheckBox(getLangString("BPD.Cardinality.Unlimited")).withName("Unlimited");
    addAsRow(ckbCardinalityUnlimited);
  }

  /**
   * Selects the checkbox when the cardinality is "n" (unlimited).
   */
  public void setCardinality(String cardinality) {
    // When StringUtil.isSet rejects the value, the checkbox keeps its previous state. Any set
    // value other than "n" clears it.
    if(StringUtil.isSet(cardinality)){
    this.ckbCardinalityUnlimited.setSelected(cardinality.equals("n"));
    }
  }

  /**
   * Only two values come back, so a round trip narrows other inputs. For example, "0..1" clears
   * the box and is then read back as "1".
   */
  public String getCardinality() {
    if (ckbCardinalityUnlimited.isSelected()) {
      return "n";
    }
    return "1";
  }

  @Override
  public String getComponentName() {
    return "Cardinality";
  }

}
