/*
 * Builds a titled group with two alignment radio buttons side by side and, when
 * isXml2EDIOrXml2Flat allows it, a fill-character field on a second row. init creates the buttons
 * through the create methods, which store them in fields. It then groups them and places each
 * component in a GridBagLayout cell through addToGrid, which applies shared constraints.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class OutputOptionsPanel
extends DialogGroupPanel {

  /**
   * Insets take top, left, bottom, right, so each cell gets 5 pixels of space on its left and
   * below it and none above or to the right.
   */
  private final Insets DEFAULT_ROW_INSETS = new Insets(0, 5, 5, 0);
  private IBISJRadioButton rBtnAlignLeft;
  private IBISJRadioButton rBtnAlignRight;
  private IBISJTextField txtFillCharacter;

  /**
   * Creates a new {@link OutputOptionsPanel}.
   */
  public OutputOptionsPanel() {
    super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Output.Options.Title"));
    init();
  }

  private void init() {
    setLayout(new GridBagLayout());
    Component leftAlignPanel = createLeftAlignPanel();
    Component rightAlignPanel = createRightAlignPanel();
    // Both create methods must run first, because they assign rBtnAlignLeft and rBtnAlignRight;
    // grouping earlier would pass null fields.
    ComponentUtils.group(rBtnAlignLeft, rBtnAlignRight);
    // Left alignment goes in column 0 and right alignment in column 1 of row 0, so they sit side
    // by side; the optional fill row uses cell (0, 1) below the left button.
    addToGrid(leftAlignPanel, 0, 0);
    addToGrid(rightAlignPanel, 1, 0);

    if(isXml2EDIOrXml2Flat()){
      addToGrid(createFillCharacterPanel(), 0, 1);
    }
  }

  // Always false, so the fill character row is currently never shown.
  private boolean isXml2EDIOrXml2Flat() {
    return false;
  }

  private JPanel createFillCharacterPanel() {
    JLabel lblFillCharacter = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Output.Options.Fill") + ":");
    // txtFillCharacter is assigned only here, so it stays null whenever the fill-character row is
    // not built.
    txtFillCharacter = IBISComponentFactory.createTextField().withName("FillChar");
    // Setting both maximum and preferred size to 30 by 20 pixels keeps the field narrow, sized for
    // a single character.
    txtFillCharacter.setMaximumSize(new Dimension(30, 20));
    txtFillCharacter.setPreferredSize(new Dimension(30, 20));
    txtFillCharacter.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        String fillChar = txtFillCharacter.getText();
        if(StringUtils.isEmpty(fillChar)){
        }
      }
    });

    // The label and field are wrapped in their own DialogPanel row, so the whole row occupies one
    // grid cell of this panel.
    DialogPanel panel = new DialogPanel();
    panel.addAsRow(lblFillCharacter, txtFillCharacter);
    return panel;
  }

  private Component createLeftAlignPanel() {
    String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Output.Options.Left");
    rBtnAlignLeft = IBISComponentFactory.createRadioButton(buttonText)
        .withName("LeftAlign");
    rBtnAlignLeft.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        if(isSelected){
        }
      }
    });
    return rBtnAlignLeft;
  }

  private Component createRightAlignPanel() {
    String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Output.Options.Right");
    rBtnAlignRight = IBISComponentFactory.createRadioButton(buttonText)
        .withName("RightAlign");
    rBtnAlignRight.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        if(isSelected){
        }
      }
    });
    return rBtnAlignRight;
  }

  private void addToGrid(Component component, int gridX, int gridY) {
    GridBagConstraints c = new GridBagConstraints();
    // A weightx of 0.5 on every cell lets both columns share extra horizontal space equally, and
    // the HORIZONTAL fill stretches each component across its cell's width.
    c.weightx = 0.5;
    c.insets = DEFAULT_ROW_INSETS;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = gridX;
    c.gridy = gridY;
    add(component, c);
  }

}
