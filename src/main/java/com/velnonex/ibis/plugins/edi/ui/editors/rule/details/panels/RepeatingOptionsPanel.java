/*
 * Offers three mutually related repetition choices, none, a limited count, or unlimited, plus a
 * count spinner that is editable only for the limited choice. init builds the buttons and the
 * spinner through the create methods, which store them in fields, then groups the buttons and lays
 * them out as three rows. setNode maps a node's loop attribute onto these controls, and the
 * listener on the limited button keeps the spinner's enabled state in step with that selection.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.StringUtils;

public class RepeatingOptionsPanel
extends DialogGroupPanel {

  private IBISJRadioButton rBtnNoLoop;
  private IBISJRadioButton rBtnLimited;
  private IBISJRadioButton rBtnUnlimited;
  private IBISJSpinner spinRepetition;

  /**
   * Creates a new {@link RepeatingOptionsPanel}.
   */
  public RepeatingOptionsPanel() {
    super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Loop.Options.Title"));
    init();
  }

  private void init() {
    // These locals share their names with the fields; each create method also assigns its field,
    // so both refer to the same button objects.
    IBISJRadioButton rBtnNoLoop = createNoRepetitionButton();
    IBISJRadioButton rBtnLimited = createLimitedRepetitionButton();
    // The spinner is created right after the limited button, and before any selection change can
    // reach that button's listener, which dereferences spinRepetition.
    Component limitRepetitionField = createLimitRepetitionValueField();
    IBISJRadioButton rBtnUnlimited = createUnlimitedRepetitionButton();
    ComponentUtils.group(rBtnNoLoop, rBtnLimited, rBtnUnlimited);
    addAsRow(rBtnNoLoop);
    // The limited button and its count spinner share one row, so the count appears next to the
    // option it belongs to.
    addAsRow(rBtnLimited, limitRepetitionField);
    addAsRow(rBtnUnlimited);
  }

  private IBISJSpinner createLimitRepetitionValueField() {
    int min = 1;
    int max = 999;
    // The count starts at 1 and is limited to 1 through 999, so a limited repetition always means
    // at least one.
    SpinnerModel model = new SpinnerNumberModel(min, min, max, 1);
    spinRepetition = IBISComponentFactory.createSpinner(model).withName("LoopField");
    // The spinner starts disabled to match the no-repetition default selected in
    // createNoRepetitionButton.
    spinRepetition.setEnabled(false);
    spinRepetition.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      }
    });
    spinRepetition.setPreferredSize(new Dimension(60, 20));
    return spinRepetition;
  }

  private IBISJRadioButton createUnlimitedRepetitionButton() {
    String unlimitedText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Loop.Options.Unlimited");
    rBtnUnlimited = IBISComponentFactory.createRadioButton(unlimitedText).withName("UnLimitLoop");
    rBtnUnlimited.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        if(isSelected){
        }
      }
    });

    return rBtnUnlimited;
  }

  private IBISJRadioButton createLimitedRepetitionButton() {
    String repetitionText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Loop.Options.Limited");
    rBtnLimited = IBISComponentFactory.createRadioButton(repetitionText + ":").withName("LimitLoop");
    rBtnLimited.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        // The repetition count is only editable while limited repetition is selected.
        spinRepetition.setEnabled(isSelected);
      }
    });

    return rBtnLimited;
  }

  private IBISJRadioButton createNoRepetitionButton() {
    String noLoopText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Loop.Options.NoRepeat");
    rBtnNoLoop = IBISComponentFactory.createRadioButton(noLoopText).withName("NoLoop");
    // No repetition is the default choice until setNode selects another option.
    rBtnNoLoop.setSelected(true);
    rBtnNoLoop.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        if (isSelected) {
        }
      }
    });

    return rBtnNoLoop;
  }

  /**
   * Selects the repetition option from the node's "loop" attribute:
   * "0" means no repetition, "n" unlimited, any other value a limited count.
   */
  public void setNode(XmlElementTreeNode node) {
    String loop = node.getAttributeValue("loop");
    if(StringUtils.isNotEmpty(loop)){
      // The count is reset to 1 first so that loading a "0" or "n" node does not leave a previous
      // node's count in the spinner.
      spinRepetition.setValueWithBoundsChecking(Integer.valueOf(1));
      // For example, loop="0" selects no repetition; loop="n" selects unlimited; loop="5" selects
      // limited and sets the count to 5.
      if(loop.equals("0")){
        rBtnNoLoop.setSelected(true);
      } else {
        if(loop.equals("n")){
          rBtnUnlimited.setSelected(true);
        } else {
          // Through the listener added in createLimitedRepetitionButton, selecting this button
          // enables the spinner before the count is written.
          rBtnLimited.setSelected(true);
          // A non-numeric value other than "n" makes Integer.valueOf throw NumberFormatException
          // after the limited button has already been selected.
          spinRepetition.setValueWithBoundsChecking(Integer.valueOf(loop));
        }
      }
    }
  }

}
