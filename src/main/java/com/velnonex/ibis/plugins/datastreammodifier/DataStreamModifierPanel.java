package com.velnonex.ibis.plugins.datastreammodifier;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanelWithInfoButton;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wizard page for the stream modifier. It holds the search/replace pairs and an optional inclusive
 * byte range.
 */
public class DataStreamModifierPanel extends ModuleEditorWizardBasePanel implements ChangeListener {

  //-----------------------------------------------------------------------------------------------------------------------
  // static fields
  //-----------------------------------------------------------------------------------------------------------------------

  private static final IBISTracer Tracer = IBISTracer.getTracer(DataStreamModifierPanel.class);

  //-----------------------------------------------------------------------------------------------------------------------
  // fields
  //-----------------------------------------------------------------------------------------------------------------------

  private SearchAndReplaceTable searchAndReplaceTable;
  /**
   * When this panel is unchecked, savePanel removes both range properties and the whole stream is
   * processed.
   */
  private CheckBoxedGroupPanel processingAreaPanel;
  private SpinnerLongModel fromSpinnerModel;
  private SpinnerLongModel countSpinnerModel;
  private SpinnerLongModel toSpinnerModel;
  private IBISJSpinner fromSpinner;
  private IBISJSpinner countSpinner;
  private IBISJSpinner toSpinner;

  //-----------------------------------------------------------------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------------------------------------------------------------

  public DataStreamModifierPanel() {
    super();
  }

  /**
   * @return String The title of this wizard page.
   */
  public String getTitle() {
    return getLangString("DataStreamModifier.wizard.title");
  }

  /**
   * @return String The description of this wizard page.
   */
  public String getDescription() {
    return getLangString("DataStreamModifier.wizard.description");
  }

  /**
   * Here the components should be initialized.
   */
  protected void initializePanel() {

    JPanel settingsPanel = createSettingsPane();

    CheckBoxedGroupPanel processingRangePanel = createExtractionAreaPanel();

    JPanel wizardPanel = new JPanel(new RowLayout());

    wizardPanel.add(processingRangePanel);

    wizardPanel.add(settingsPanel, "fill");

    add(wizardPanel);
  }

  private JPanel createSettingsPane() {

    TableDecorator tableDec = new TableDecorator(searchAndReplaceTable = new SearchAndReplaceTable());

    DialogGroupPanelWithInfoButton panel =
        new DialogGroupPanelWithInfoButton(getLangString("DataStreamModifier.wizard.settings.title"), getLangString("DataStreamModifier.wizard.settings.info"), new BorderLayout());


    panel.add(tableDec, BorderLayout.CENTER);

    return panel.getWrapperPanel();

  }

  private CheckBoxedGroupPanel createExtractionAreaPanel() {

    // Positions are 1-based, so the minimum is 1. The runtime skips start-1 bytes.
    fromSpinnerModel =
        new SpinnerLongModel(1L, 1L, Long.MAX_VALUE, 1);
    fromSpinner = IBISComponentFactory.createSpinner(fromSpinnerModel).withName("From");
    ((JSpinner.DefaultEditor) fromSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
    // Each spinner reports to stateChanged, which keeps from, count and to consistent.
    fromSpinner.addChangeListener(this);
    countSpinnerModel =
        new SpinnerLongModel(1L, 1L, Long.MAX_VALUE, 1);
    countSpinner = IBISComponentFactory.createSpinner(countSpinnerModel).withName("Count");
    ((JSpinner.DefaultEditor) countSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
    countSpinner.addChangeListener(this);
    toSpinnerModel =
        new SpinnerLongModel(1L, 1L, Long.MAX_VALUE, 1);
    toSpinner = IBISComponentFactory.createSpinner(toSpinnerModel).withName("To");
    ((JSpinner.DefaultEditor) toSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
    toSpinner.addChangeListener(this);
    processingAreaPanel = new CheckBoxedGroupPanel(getLangString("DataStreamModifier.wizard.processingrange.title")) {
      @Override
      public String getComponentName() {
        return "ProcessingRange";
      }
    };

    // Enables or disables the spinners whenever the checkbox is toggled.
    processingAreaPanel.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        processingAreaPanel.setContentEnabledOrDisabled();
      }
    });
    processingAreaPanel.addAsRow("DataStreamModifier.wizard.processingrange.from", fromSpinner);

    processingAreaPanel.addAsRow("DataStreamModifier.wizard.processingrange.count", countSpinner);

    processingAreaPanel.addAsRow("DataStreamModifier.wizard.processingrange.to", toSpinner);

    // Sets the initial enabled state, because no item event fires before the first toggle.
    processingAreaPanel.setContentEnabledOrDisabled();
    return processingAreaPanel;
  }


  /**
   * Hook method to be called if the client is started in mode "new".
   */
  public void prepareElementsForModeNew() {
    setDefaults();
  }

  /**
   * Hook method to be called if the client is started in mode "edit".
   */
  public void prepareElementsForModeEdit() {
    setFields();
  }

  /**
   * Hook method to be called if the client is started in mode "view".
   */
  public void prepareElementsForModeView() {
    setFields();
  }

  private void setDefaults() {
    Tracer.debug("setDefaults()");
  }

  private void setFields() {
    Tracer.debug("setFields()");
    // From must be set before to. Setting from first sets to = from + count - 1, and setting to
    // then recalculates count. Example: stored 3..10 gives from 3, then to 3, then to 10 with
    // count 8.
    searchAndReplaceTable.setValuesFrom(getModel());
    // The default is "1" when the property is absent. A non-numeric stored value throws
    // NumberFormatException.
    fromSpinnerModel.setLongString(getModel().getProperty("StartReadByteCounter", "1"));
    toSpinnerModel.setLongString( getModel().getProperty("EndReadByteCounter", "1"));
    // The range is shown as active only if both bounds exist, which matches the runtime's need for
    // both.
    processingAreaPanel.setSelected(getModel().containsProperty("StartReadByteCounter") && getModel().containsProperty("EndReadByteCounter"));
    processingAreaPanel.setContentEnabledOrDisabled();
  }


  /**
   * Prepare the needed components.
   */
  protected void prepareComponents() {
  }

  /**
   * Validates the given panel-values
   *
   * @return WizardErrors the found errors, or null if there are none
   */
  public WizardErrors validatePanel() {
    return null;
  }

  /**
   * Saves the panel values to the model.
   */
  public void savePanel() {
    searchAndReplaceTable.setValuesTo(getModel());
    // Count is not stored, because it can always be derived as to - from + 1.
    if (processingAreaPanel.isSelected()) {
      getModel().setProperty("StartReadByteCounter", fromSpinnerModel.getLongString());
      getModel().setProperty("EndReadByteCounter", toSpinnerModel.getLongString());
    }
    else {
      getModel().removeProperty("StartReadByteCounter");
      getModel().removeProperty("EndReadByteCounter");
    }
  }

  /**
   * Number model that holds Long values, so positions beyond the int range can be read and written
   * as text.
   */
  private static class SpinnerLongModel extends SpinnerNumberModel {

    public SpinnerLongModel(long value, long minimum, long maximum,
                            int stepSize) {
      super(Long.valueOf(value), Long.valueOf(minimum), Long.valueOf(maximum), Integer.valueOf(stepSize));
    }

    public long getLong() {
      return getNumber().longValue();
    }

    public String getLongString() {
      return String.valueOf(getLong());
    }

    public void setLong(long value) {
      setValue(Long.valueOf(value));
    }

    public void setLongString(String longValue) {
      setLong(Long.parseLong(longValue));
    }

  }

  /**
   *
   * In order for the user to be unable to create range representations of 0 elements ("from 5 to 4"),
   * when changing a value a series of checks is performed.
   * Two of the values may not be changed, the third value is automatically adjusted in order to restore a meaningful range value.
   *
   * The method behaves as follows:
   * If the count is affected, the to is changed.
   * If the from is affected, the to is changed.
   * If the to is affected, the count is changed; if that would give no valid range,
   * the count is reset to 1 and the to is set to the from.
   *
   * @param e the corresponding {@link ChangeEvent} of the source
   */

  @Override
  public void stateChanged(ChangeEvent e){
    long currentFromValue = fromSpinnerModel.getLong();
    long currentCountValue= countSpinnerModel.getLong();
    //The range includes both from and to, therefore one is subtracted from from + count
    long currentToValue = toSpinnerModel.getLong();
    // Example: from 5 and count 3 give to 7 (positions 5, 6, 7).
    long newToValue = currentFromValue +currentCountValue-1;
    // Example: from 5 and to 4 give count 0, which is not a valid range.
    long newCountValue = (1 + currentToValue - currentFromValue);

    // Each branch writes only when a value differs. The change events that its own writes trigger
    // then find consistent values and stop.
    if(e.getSource().equals(fromSpinner)){
      if(currentToValue != newToValue){
        toSpinnerModel.setLong(newToValue);
      }
    }
    else if(e.getSource().equals(countSpinner)){
      if(currentToValue != newToValue){
        toSpinnerModel.setLong(newToValue);
      }

    }
    else if(e.getSource().equals(toSpinner)){
      // new count is not positive and therefore the range representation is invalid
      if(newCountValue<=0){
        // Setting count to 1 fires the count branch, which moves to back to from first. The next
        // line then finds to already equal.
        countSpinnerModel.setLong(1L);
        toSpinnerModel.setLong(currentFromValue);
      }
      // new count is different and can be used
      else if(currentCountValue != newCountValue){
        countSpinnerModel.setLong(newCountValue);
      }

    }
  }

}
