/*
 * Intro page where the user either builds a template from a class method or starts from one of
 * three example files. Two grouped radio buttons switch the example combo box on or off, update
 * selectedExample and reroute the wizard. The class-method choice leads to the class-choice page,
 * and the examples choice makes this page the last one. savePanel maps the chosen display text to
 * a repository path under PROPERTY_KEY_EXAMPLE and clears the class name;
 * ReflectionExplorerWizard.load reads both to pick its source.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ReflectionExplorerWizardPanel extends DefaultWizardBasePanel {

  public static final String PROPERTY_KEY_EXAMPLE = "reflection_example";
  /**
   * These display texts come from language resources; savePanel matches selectedExample against
   * them with equals to pick a file.
   */
  public static final String EXAMPLE_STATIC_METHOD_CALL =
    ReflectionConnectorClient.getLangString("ReflectionTemplateWizardExampleStatic");
  public static final String EXAMPLE_METHOD_CALL_WITH_SIMPLE_PARAMETERS =
      ReflectionConnectorClient.getLangString("ReflectionTemplateWizardExampleSimpleMethod");
  public static final String EXAMPLE_METHOD_CALL_WITH_COMPLEX_PARAMETERS =
      ReflectionConnectorClient.getLangString("ReflectionTemplateWizardExampleComplexMethod");

  private static final String REPOSITORY_PATH="/Global/System/Mapping Templates/Java Reflection Connector/";
  public static final String EXAMPLE_FILE_STATIC_METHOD_CALL = REPOSITORY_PATH+"example_call_static_method.xml";
  public static final String EXAMPLE_FILE_METHOD_CALL_WITH_SIMPLE_PARAMETERS = REPOSITORY_PATH+"example_call_method_simple_params.xml";
  public static final String EXAMPLE_FILE_METHOD_CALL_WITH_COMPLEX_PARAMETERS = REPOSITORY_PATH+"example_call_method_complex_params.xml";

  private static final int SPACER_SIZE = 15;

  /**
   * Display text of the chosen example; it is set to "" while the class-method option is active.
   */
  private String selectedExample = "";

  private IBISJComboBox cmbExamples = null;
  private IBISJRadioButton btnClassMethod = null;

  public ReflectionExplorerWizardPanel(String title){
    setTitle(title);
    setDescription(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardIntroPanelDescription"));
  }

  @Override
  protected void initializePanel(){
    JPanel panel = new JPanel(new PropertyLayout(5, 5));

    List<String> exampleList = new ArrayList<String>(3);
    exampleList.add(EXAMPLE_STATIC_METHOD_CALL);
    exampleList.add(EXAMPLE_METHOD_CALL_WITH_SIMPLE_PARAMETERS);
    exampleList.add(EXAMPLE_METHOD_CALL_WITH_COMPLEX_PARAMETERS);

    cmbExamples = (IBISJComboBox) IBISComponentFactory.createComboBox(exampleList).withName("Examples");
    // Only SELECTED events update the field, so the DESELECTED event that accompanies each change
    // is ignored.
    cmbExamples.addItemListener(new ItemListener(){
      @Override
      public void itemStateChanged(ItemEvent e){
        int state = e.getStateChange();
        if (state == ItemEvent.SELECTED){
          selectedExample = (String) e.getItem();
        }
      }});
    // Stays disabled until the examples option is chosen.
    cmbExamples.setEnabled(false);

    btnClassMethod = IBISComponentFactory.createRadioButton(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardButtonClassMethod")).withName("ClassMethod");
    btnClassMethod.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e){
        cmbExamples.setEnabled(false);
        selectedExample = "";
        // Routes directly; the examples button reaches its route through setNextPanel, which
        // checks the radio state.
        getSequenceManager().setNext(ReflectionExplorerWizard.INTRO_PANEL, ReflectionExplorerWizard.CHOOSE_CLASS_PANEL);
        }});

    IBISJRadioButton btnExamples = IBISComponentFactory.createRadioButton(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardButtonExamples")+":").withName("Examples");
    btnExamples.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e){
        cmbExamples.setEnabled(true);
        // Reads the current item, since the item listener fires only when the selection changes.
        selectedExample = (String) cmbExamples.getSelectedItem();
        setNextPanel();
      }});

    ButtonGroup group = new ButtonGroup();
    group.add(btnClassMethod);
    group.add(btnExamples);
    // Preselecting the class-method option makes the class-choice page the default route.
    btnClassMethod.setSelected(true);

    panel.add(btnClassMethod, "FullRow");
    panel.add(btnExamples, "FullRow");
    ComponentUtils.addComponentRelative(panel, cmbExamples, SPACER_SIZE);

    addCentered(panel);
  }

  @Override
  protected void prepareComponents(){
    // Re-syncs the combo state and selectedExample from whichever radio button is selected.
    cmbExamples.setEnabled(false);
    selectedExample = "";
    if (!btnClassMethod.isSelected()){
      cmbExamples.setEnabled(true);
      selectedExample = (String) cmbExamples.getSelectedItem();
    }
  }

  @Override
  public void savePanel(){
    // save example to model
    String exampleFile = "";
    // The three checks map display text to a file. For example, the complex-parameters text stores
    // the complex-params XML path, and unmatched text stores "", so load finds no example.
    if (selectedExample.equals(EXAMPLE_STATIC_METHOD_CALL)){
      exampleFile = EXAMPLE_FILE_STATIC_METHOD_CALL;
    }
    if (selectedExample.equals(EXAMPLE_METHOD_CALL_WITH_SIMPLE_PARAMETERS)){
      exampleFile = EXAMPLE_FILE_METHOD_CALL_WITH_SIMPLE_PARAMETERS;
    }
    if (selectedExample.equals(EXAMPLE_METHOD_CALL_WITH_COMPLEX_PARAMETERS)){
      exampleFile = EXAMPLE_FILE_METHOD_CALL_WITH_COMPLEX_PARAMETERS;
    }
    getModel().setProperty(PROPERTY_KEY_EXAMPLE, exampleFile);

    // reset the class name before the user selection on next pages
    getModel().setProperty(ReflectionClassExplorerWizardPanel.PROPERTY_KEY_CLASSNAME, "");
  }

  @Override
  protected void setNextPanel(){
    if (btnClassMethod.isSelected()){
      getSequenceManager().setNext(ReflectionExplorerWizard.INTRO_PANEL, ReflectionExplorerWizard.CHOOSE_CLASS_PANEL);
    }else{
      // With examples chosen, this page becomes the wizard's last.
      getSequenceManager().setNextFinish(ReflectionExplorerWizard.INTRO_PANEL);
    }
  }

  @Override
  public WizardErrors validatePanel(){
    // The page always passes validation.
    return null;
  }

}
