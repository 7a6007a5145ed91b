/*
 * Shows two numeric spinners for a minimum and a maximum length, each on its own labelled row, and
 * loads them from an XML element node's minLength and maxLength attributes. The constructor passes
 * a localized title to the superclass before init builds the rows, so both spinners exist by the
 * time setNode can be called.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;

public class MinMaxLengthPanel
extends AbstractLengthPanel {

  private IBISJSpinner spinMinLength;
  private IBISJSpinner spinMaxLength;

  public MinMaxLengthPanel() {
    super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.VariableLength.Title"));
    init();
  }

  private void init() {
    JLabel lblMinLength = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.VariableLength.Min") + ":");
    // The minimum spinner starts at 1, accepts 0 to 65535 in steps of 1, so a length of zero is
    // allowed here.
    SpinnerModel minModel = new SpinnerNumberModel(1, 0, 65535, 1);
    minModel.addChangeListener(new ChangeListener () {
      @Override
      public void stateChanged(ChangeEvent e) {
      }
    });
    spinMinLength = IBISComponentFactory.createSpinner(minModel).withName("LenMin");

    JLabel lblMaxLength = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.VariableLength.Max") + ":");
    // The maximum spinner starts at 2 and accepts 1 to 65535, so it can never be set to zero; the
    // two models are not linked, so nothing keeps min below max.
    SpinnerModel maxModel = new SpinnerNumberModel(2, 1, 65535, 1);
    spinMaxLength = IBISComponentFactory.createSpinner(maxModel).withName("LenMax");
    spinMaxLength.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      }

    });
    addAsRow(lblMinLength, spinMinLength);
    addAsRow(lblMaxLength, spinMaxLength);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setNode(XmlElementTreeNode node) {
    String min = node.getAttributeValue("minLength");
    // StringUtils.isNotEmpty is false for both null and "", so a missing attribute leaves the
    // spinner at its current value; a non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    if(StringUtils.isNotEmpty(min)){
      spinMinLength.setValueWithBoundsChecking(Integer.valueOf(min));
    }

    String max = node.getAttributeValue("maxLength");
    if(StringUtils.isNotEmpty(max)){
      spinMaxLength.setValueWithBoundsChecking(Integer.valueOf(max));
    }

  }

}
