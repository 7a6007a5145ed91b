/*
 * Edits the user-task settings of a BPD task in three rows: an optional task generator module, a
 * task description given as static translatable text or as an XPath, and optional XPath
 * expressions that pick task users and roles. setUIFieldsFrom fills the controls from a BPMNTask,
 * and setUIFieldsTo writes them back. The checkboxes only enable their controls; whether a value
 * is saved is decided in setUIFieldsTo from the checkbox state. The task generator module is saved
 * as the task's rendering and switches the user task implementation between Other and Unspecified.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.XPathField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.BPDXPathUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.SelectTaskGeneratorModuleDialog;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ValueSelectionComponent;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

class SelectUserTaskImplementationPane extends DialogPanel  {

  private static final long serialVersionUID = 1L;

  /**
   * Each checkbox enables its XPath field. An unchecked box makes setUIFieldsTo store null for
   * that XPath, whatever text the field holds.
   */
  protected IBISJCheckBox ckbUseDynamicUsersXPath; 
  protected IBISJCheckBox ckbUseDynamicRolesXPath;
  protected XPathField dynamicUsersXPathField;
  protected XPathField dynamicRolesXPathField;

  /**
   * The checkbox only enables the browse button. The chosen module name lives in selectTGField,
   * whose text also drives removeTGModuleButton.
   */
  protected IBISJCheckBox ckbSelectTGModule;
  protected BrowsableTextComponent selectTGModuleComponent;
  protected IBISJTextField selectTGField;
  protected IBISImageButton removeTGModuleButton;
  
  // aggregated rows
  protected JComponent taskDescriptionRowComp;
  protected JComponent usersRolesXPathComp;
  protected JComponent selectTGModuleComp;

  /**
   * Holds the task description either as a static translatable value or as an XPath, depending on
   * which button is selected.
   */
  protected ValueSelectionComponent taskDescriptionValueComp;

  public SelectUserTaskImplementationPane() {
    // The row components are kept in fields so setUIFieldsFrom can set their visibility and
    // isTaskGeneratorSelected can test the task generator row.
    taskDescriptionRowComp = createTaskDescriptionComponent();
    usersRolesXPathComp = createUsersRolesXPathSelectionComp();
    selectTGModuleComp = createTGModuleSelectionComponent();

    // task generator module row comes first
    addAsRow(selectTGModuleComp);
    addAsRow(taskDescriptionRowComp);
    addAsRow(usersRolesXPathComp);

  }    

  private JComponent createUsersRolesXPathSelectionComp() {
    DialogGroupPanel usersRolesPanel = new DialogGroupPanel(
        getLangString("BPD.AdditionalTaskSettings.Task.UserRoleAssignment"));
    
    ckbUseDynamicUsersXPath = IBISComponentFactory.createCheckBox(getLangString("BPD.AdditionalTaskSettings.Task.DynamicUsers")).withName("useDynamicUsers");
    ckbUseDynamicRolesXPath = IBISComponentFactory.createCheckBox(getLangString("BPD.AdditionalTaskSettings.Task.DynamicRoles")).withName("useDynamicRoles");
    dynamicUsersXPathField = BPDXPathUtil.createXPathFieldForModuleSpecificPane((JTextComponent) IBISComponentFactory.createTextArea().withName("dynamicUsersXPath"));
    // Both XPath fields start disabled to match their unchecked checkboxes.
    dynamicUsersXPathField.setEnabled(false);
    dynamicRolesXPathField = BPDXPathUtil.createXPathFieldForModuleSpecificPane((JTextComponent) IBISComponentFactory.createTextArea().withName("dynamicRolesXPath"));
    dynamicRolesXPathField.setEnabled(false);
    // give both XPath fields the preferred height of dynamicRolesXPathField, to yield a same-sized layout
    Dimension dummyPreferredSize = new Dimension(10, (int) dynamicRolesXPathField.getTextComponent().getPreferredSize().getHeight()); // the width actually does not matter
    dynamicRolesXPathField.getTextComponent().setPreferredSize(dummyPreferredSize);
    dynamicUsersXPathField.getTextComponent().setPreferredSize(dummyPreferredSize);
    ckbUseDynamicUsersXPath.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        dynamicUsersXPathField.setEnabled(ckbUseDynamicUsersXPath.isSelected());
      }
    });
    ckbUseDynamicRolesXPath.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        dynamicRolesXPathField.setEnabled(ckbUseDynamicRolesXPath.isSelected());
      }
    });

    // Each row pairs a checkbox with its XPath field, grouped together with an info button that
    // shows a hint.
    usersRolesPanel.addAsRow(ckbUseDynamicUsersXPath, 
        InfoButtonWithBalloonTip.groupComponentWithInfoButton(dynamicUsersXPathField, getLangString("BPD.AdditionalTaskSettings.Task.DynamicUsers.Hint")));
    usersRolesPanel.addAsRow(ckbUseDynamicRolesXPath, 
        InfoButtonWithBalloonTip.groupComponentWithInfoButton(dynamicRolesXPathField, getLangString("BPD.AdditionalTaskSettings.Task.DynamicRoles.Hint")));
    
    return usersRolesPanel;
  }

  private JComponent createTaskDescriptionComponent() {
    DialogPanel panel = new DialogPanel();
    ValueSelectionComponent.Options valueSelectionComponentOptions = 
        new ValueSelectionComponent.Options(false, false, true, true);
    valueSelectionComponentOptions.setUseTranslatableStaticValue(true); // this pane shows a translatable description
    valueSelectionComponentOptions.setStaticValueFieldRows(2); // two rows for the static value
    // The X button's XPath builder is created from this pane, with the BPD data objects as its
    // source.
    valueSelectionComponentOptions.setXPathBuilderForXButton(BPDXPathUtil.getXPathBuilderWithBPDDataObjectsSource(this));
    taskDescriptionValueComp = new ValueSelectionComponent(valueSelectionComponentOptions);
    JLabel descriptionLabel = new JLabel(getLangString("BPD.AdditionalTaskSettings.Task.Description"));
    // Top alignment keeps the label level with the first line of the two-row description field.
    descriptionLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    panel.addAsRow(descriptionLabel, taskDescriptionValueComp);
    return panel;
  }
  
  private JComponent createTGModuleSelectionComponent() {
    ckbSelectTGModule = IBISComponentFactory.createCheckBox(getLangString("BPD.AdditionalTaskSettings.Task.AssignedTaskModule")).withName("SelectTGModule");
    ckbSelectTGModule.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        // The event source is ckbSelectTGModule, so its selection enables or disables only the
        // browse button. The field and the remove button are unaffected.
        boolean selected = ((IBISJCheckBox) e.getItemSelectable()).isSelected();
        selectTGModuleComponent.getBrowseButton().setEnabled(selected);
      }
    });

    selectTGField = IBISComponentFactory.createTextField("").withName("SelectedTastGeneratorModule");
    // The field is read-only and changes only through the browse action, the remove button or
    // setUIFieldsFrom.
    selectTGField.setEditable(false);
    selectTGField.getDocument().addDocumentListener(new DocumentListener() {
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      private void actualizeDeleteButton() {
        // Remove is possible exactly when the field has text, regardless of the checkbox.
        removeTGModuleButton.setEnabled(StringUtil.isSet(selectTGField.getText()));
      }
    });
    selectTGModuleComponent = new BrowsableTextComponent(
        selectTGField,
        getLangString("BPD.AdditionalTaskSettings.Task.AssignedTaskModule.Tooltip"),
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // A cancelled dialog returns the current text unchanged, so equals holds and the field
            // is not touched.
            String previousTaskGeneratorModule = selectTGField.getText();
            String newTaskGeneratorModule = openTaskGeneratorModuleSelector(previousTaskGeneratorModule);
            if (!previousTaskGeneratorModule.equals(newTaskGeneratorModule)) {
              selectTGField.setText(newTaskGeneratorModule);
            }
          }
        }
    );
    // Disabled at first because the checkbox starts unchecked.
    selectTGModuleComponent.getBrowseButton().setEnabled(false);

    removeTGModuleButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, getLangString("BPD.AdditionalTaskSettings.Task.AssignedTaskModule.Remove.Tooltip"), new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if (IBISMessage.getInstance().showQuestion(
            selectTGField,
            getLangString("BPD.AdditionalTaskSettings.Task.AssignedTaskModule.Remove.Question"))
            == JOptionPane.YES_OPTION) {
          // The checkbox stays checked. With empty text, isTaskGeneratorSelected still returns
          // false, so no rendering is saved.
          selectTGField.setText("");
        }
      }
    }).withName("RemoveSelectedTaskGeneratorModule");
    removeTGModuleButton.setEnabled(false);
    
    DialogPanel panel = new DialogPanel();
    JPanel selectTGModuleComponentContainer = new JPanel(new BorderLayout());
    selectTGModuleComponentContainer.add(selectTGModuleComponent, BorderLayout.CENTER);
    selectTGModuleComponentContainer.add(removeTGModuleButton, BorderLayout.EAST);
    panel.addAsRow(ckbSelectTGModule, selectTGModuleComponentContainer);
    return panel;
  }

  public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
    // An XPath description takes precedence when set; otherwise the static description is loaded.
    if (StringUtil.isSet(moduleSpecificDataObject.getUserTaskDescriptionXPath())) {
      taskDescriptionValueComp.setXPathValue(moduleSpecificDataObject.getUserTaskDescriptionXPath());
    } else {
      taskDescriptionValueComp.setStaticValue(moduleSpecificDataObject.getUserTaskDescription()); // may be null
    }
    
    // Checking the box fires its item listener, which enables the XPath field before its text is
    // filled. An unset XPath leaves the checkbox and field as they were.
    if (StringUtil.isSet(moduleSpecificDataObject.getDynamicTaskUsersXPath())) {
      ckbUseDynamicUsersXPath.setSelected(true);
      dynamicUsersXPathField.getTextComponent().setText(moduleSpecificDataObject.getDynamicTaskUsersXPath());
    }
    if (StringUtil.isSet(moduleSpecificDataObject.getDynamicTaskRolesXPath())) {
      ckbUseDynamicRolesXPath.setSelected(true);
      dynamicRolesXPathField.getTextComponent().setText(moduleSpecificDataObject.getDynamicTaskRolesXPath());
    }

    // reset
    ckbSelectTGModule.setSelected(false);
    // Clearing the text disables the remove button through the document listener.
    selectTGField.setText("");
    
    // All three rows are shown. Because the task generator row is visible, isTaskGeneratorSelected
    // can pass its visibility check.
    taskDescriptionRowComp.setVisible(true);
    usersRolesXPathComp.setVisible(true);
    selectTGModuleComp.setVisible(true);
    
    // The text is set before the box is checked. The document listener then enables the remove
    // button, and the item listener enables the browse button.
    if (moduleSpecificDataObject.isSetRendering()) {
      selectTGField.setText(moduleSpecificDataObject.getRendering());
      ckbSelectTGModule.setSelected(true);
    }
  }

  public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
    // Only one description form is stored and the other is set to null, so a later setUIFieldsFrom
    // loads the form the user chose.
    if (taskDescriptionValueComp.isXPathButtonSelected()) {
      moduleSpecificDataObject.setUserTaskDescriptionXPath(taskDescriptionValueComp.getXPathValue());
      moduleSpecificDataObject.setUserTaskDescription(null);
    } else {
      moduleSpecificDataObject.setUserTaskDescription(taskDescriptionValueComp.getStaticValueTranslatableText());
      moduleSpecificDataObject.setUserTaskDescriptionXPath(null);
    }

    if (ckbUseDynamicUsersXPath.isSelected()) {
      moduleSpecificDataObject.setDynamicTaskUsersXPath(dynamicUsersXPathField.getTextComponent().getText());
    } else {
      moduleSpecificDataObject.setDynamicTaskUsersXPath(null);
    }
    if (ckbUseDynamicRolesXPath.isSelected()) {
      moduleSpecificDataObject.setDynamicTaskRolesXPath(dynamicRolesXPathField.getTextComponent().getText());
    } else {
      moduleSpecificDataObject.setDynamicTaskRolesXPath(null);
    }

    // Any existing rendering is removed first, so a deselected or emptied module leaves no old
    // value behind.
    moduleSpecificDataObject.removeRendering();
    if (isTaskGeneratorSelected()) {
      moduleSpecificDataObject.setUserTaskImplementation(BPMNTask.UserTaskImplementation.Other);
      // The trimmed text is stored, so " Mod1 " becomes "Mod1". Text made only of spaces fails
      // isTaskGeneratorSelected and yields Unspecified instead.
      moduleSpecificDataObject.setRendering(selectTGField.getText().trim());
    } else {
      moduleSpecificDataObject.setUserTaskImplementation(BPMNTask.UserTaskImplementation.Unspecified);
    }
  }

  /**
   * All conditions must hold. A checked box with blank text, or text with an unchecked box, counts
   * as no module.
   */
  private boolean isTaskGeneratorSelected() {
    return 
        selectTGModuleComp.isVisible() && selectTGModuleComp.isEnabled() && // the task generator row must be shown and enabled
        ckbSelectTGModule.isSelected() && // checkbox has to be checked
        StringUtil.isSet(selectTGField.getText().trim()); // only then check the actual entry
  }

  /* package */ String openTaskGeneratorModuleSelector(String currentTaskGeneratorModule) {
    // The dialog receives the current module, gets a fixed 500 by 400 size, and is positioned
    // relative to its owner before being shown.
    SelectTaskGeneratorModuleDialog dialog = new SelectTaskGeneratorModuleDialog(this, currentTaskGeneratorModule);
    dialog.setSize(new Dimension(500,400));
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
    // On cancel the current module is returned unchanged, which the browse action treats as no
    // change. Otherwise the dialog's selected module name is returned.
    if (!dialog.isCanceled()) {
      return dialog.getSelectedModuleName();
    } else {
      return currentTaskGeneratorModule;
    }
  }
  


}
