/*
 * A Swing dialog for creating a workflow variable, or editing one, by name, type, optional scope
 * and optional initial value. The constructor fills the list of default types, builds the
 * components, syncs the value area to the first selected type, then loads the edited variable, if
 * any. The type comes either from a combo box of default types (simple view) or from a schema type
 * tree (extended view), and both feed the shared field selectedType. Each change to selectedType
 * must be followed by selectedTypeUpdated so that ValuePanelContainer switches between text, tree
 * and password input. validateDialog checks the input and prepares the value property, which
 * saveData then writes, so validation must run before saving for a value to be stored.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaElement;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 
 * This class can be either used directly or as super class for other dialogues if an
 * adaptation of the variable dialogue is needed.
 */
public class VariableInstanceDialog extends AbstractDialog {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(VariableInstanceDialog.class);

  /**
   * Null means the dialog creates a new variable; title, description, validation and saveData all
   * branch on this.
   */
  private final VariableDefinition editedVariable;
  /**
   * When this is a CombinedScopeVariableDefinitions, lookups, validity checks and inserts go to
   * the scope chosen in scopeComboBox, or to the workflow scope when that combo is absent or at
   * index 0.
   */
  private final VariableDefinitions variables;
  /**
   * Null means the value panel is never added to the layout, and validateDialog and saveData skip
   * the value entirely.
   */
  private final IBISPropertyHandler variableValues;
  private final boolean enableClearVariableValue;
  /**
   * Set only by setValueReadonly; while true, validateDialog prepares no value property and
   * saveData leaves variableValues untouched.
   */
  private boolean variableValueReadonly;
  /** The variable value property that will be saved */
  private IBISProperty variableValuePropertyToBeSaved;

  /**
   * The type picked in either view; null when the extended view cannot locate the edited
   * variable's type, which validateDialog rejects.
   */
  private VariableType selectedType = null;

  /**
   * Changed only by showSimpleTypeView and showExtendedTypeView, whose guards use it so that each
   * view switch swaps components and resizes the dialog only once.
   */
  private boolean simpleViewVisible = true;
  private List<VariableType> defaultTypes = null;

  /**
   * Its last component is the type row, which the view-switching methods remove and replace, so
   * the type row must stay the last one added.
   */
  private JPanel variableNameAndTypePanel;
  private IBISJTextField nameField;
  private IBISJTextField typeField;
  private IBISJComboBox<VariableType> defaultTypesComboBox;
  private IBISJToggleButton changeViewButton;
  /**
   * Stays null unless the variables are combined-scope definitions with at least one scope name;
   * index 0 holds the localized workflow scope label and later indices hold the scope names.
   */
  private IBISJComboBox<String> scopeComboBox;
  private VariableTypeSelector extendedVariableTypeSelector;
  private IBISJCheckBox clearVariableValueCB;
  private ValuePanelContainer variableValuePanelContainer;
  /** if displayed in the context of a workflow definition, 
   * this parameter stores the schemas to which types may 
   * refer */
  private final List<SchemaWrapper> allSchemas;
  /**
   * For watch point files, duplicate names are checked against variableValues instead of the
   * definitions, and the name validity check is skipped.
   */
  private boolean isWatchPointFile;

  /**
   * C'tor for new variable dialog
   * @param parent The parent component for this dialog.
   * @param variables The variables pool for adding the new variable
   * @param variableValues The variable values in case the variable should also have a value.
   * @param enableClearVariableValue If this parameter is true, a checkbox is offered for
   * clearing the variable value, which is useful if the workflow may run in batch or any 
   * other mode that tries is not user interactive. This setting will be ignored if
   * {@code variableValues} is {@code null}.
   * @param allSchemas All schemas used for the variables.
   * @param isWatchPointFile determines wheather the file at wich we are during the creation of
   * this Dialog was open as Watchpoint.
   * @param allSchemas may be <code>null</code> if there is no context scope that is
   * allowed to supply additional schemas, such as WSDLs in the case of a 
   * workflow.
   */
  public VariableInstanceDialog(Component parent, VariableDefinitions variables, IBISPropertyHandler variableValues, List<SchemaWrapper> allSchemas, boolean enableClearVariableValue, boolean isWatchPointFile) {
    // Passing a null edited variable puts the dialog into new-variable mode.
    this(parent, null, variables, variableValues, allSchemas, enableClearVariableValue, isWatchPointFile);
  }
  
  /**
   * C'tor for edit variable dialog
   * @param parent The parent component for this dialog.
   * @param editedVariable The variable to be edited.
   * @param variables The set of already existing variables.
   * @param variableValues The variable values. If this parameter is null the variable
   * value will neither be displayed nor changeable.
   * @param enableClearVariableValue If this parameter is true, a checkbox is offered for
   * clearing the variable value, which is useful if the workflow may run in batch or any 
   * other mode that tries is not user interactive. This setting will be ignored if
   * {@code variableValues} is {@code null}.
   * @param allSchemas may be <code>null</code> if there is no context scope that is
   * allowed to supply additional schemas, such as WSDLs in the case of a 
   * workflow.
   */
  public VariableInstanceDialog(Component parent, VariableDefinition editedVariable, VariableDefinitions variables, IBISPropertyHandler variableValues, List<SchemaWrapper> allSchemas, boolean enableClearVariableValue, boolean isWatchPointFile) {
    super(parent);
    this.editedVariable = editedVariable;
    this.variables = variables;
    this.variableValues = variableValues;
    this.allSchemas = allSchemas;
    this.enableClearVariableValue = enableClearVariableValue;
    this.isWatchPointFile = isWatchPointFile;
    // Must run before buildDialog, because the default type combo box is built from this list.
    initDefaultTypes();
    
    buildDialog();
    
    // Takes the combo's initial choice so the value panel matches a type before displayVariable
    // fills in any value.
    selectedType = defaultTypesComboBox.getSelectedItem();
    selectedTypeUpdated();
    
    // For a null variable this resets to the first default type and an empty name; otherwise it
    // loads name, type and value.
    displayVariable(editedVariable);
    
    pack();
  }
  
  /**
   * Builds the list of default types.
   */
  protected final void initDefaultTypes() {
    // The order sets the combo order, and the first entry (string) becomes the type preselected
    // for a new variable.
    defaultTypes = new ArrayList<VariableType>();
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_ANYELEMENT));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_BOOLEAN));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_INT));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_LONG));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_DATE));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_DATETIME));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_BASE64BINARY));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_PASSWORD));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_MASKEDSTRING));
    defaultTypes.add(SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING));
    // Unlike the entries above, this one is a schema element rather than a base type, so the
    // renderer gives it an element icon.
    defaultTypes.add(new SchemaElement(ELConstants.Q_ELEM_SERVICE_REF));
  }

  @Override
  protected String getDialogTitle() {
    // Null editedVariable selects the new-variable texts.
    if (editedVariable == null) {
      return getLangString("VariableInstanceDialog.NewVariable.Title");
    }
    return getLangString("VariableInstanceDialog.Title");
  }

  @Override
  protected String getDialogDescription() {
    if (editedVariable == null) {
      return getLangString("VariableInstanceDialog.NewVariable.Description");
    }
    return getLangString("VariableInstanceDialog.Description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return nameField;
  }

  @Override
  protected boolean validateDialog() {
    // The name is trimmed first, so a name of only spaces counts as empty.
    String newVariableName = getCurrentVariableName();
    // The checks run in order and the first failure returns the result of showError; true is
    // returned only after every check passes.
    if ("".equals(newVariableName)) {
      return showError(getCurrentNameComponent(), "VariableDialog.error.EnterVarName");
    }
    // Keeping the edited variable's own name is never a duplicate; for example, editing "count"
    // and leaving it as "count" passes even though "count" exists.
    if (variableNameAlreadyExists(newVariableName) && (editedVariable == null || !newVariableName.equals(editedVariable.getName()))
         && !isWatchPointFile) {
      return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName");
    }
    // The lookup goes through checkVariableExistsInWatchPoint, which lower-cases the name before
    // asking variableValues.
    if (isWatchPointFile && checkVariableExistsInWatchPoint(newVariableName) && (editedVariable == null || 
        !newVariableName.equals(editedVariable.getName()))) {
      return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName");
    }
    if (selectedType == null) {
      return showError(null, "VariableDialog.error.EnterVarType");
    }
    // Name rules are checked only for new names, and the message-kind flag of the selected type is
    // passed along because validity depends on it.
    if (!isValidNewVariableName(newVariableName, selectedType.isOfMessageKind()) && (editedVariable == null || !newVariableName.equals(editedVariable.getName()))
        && !isWatchPointFile) {
      return showError(getCurrentNameComponent(), "VariableDialog.error.InvalidVarName");
    }
    // A kind change is refused when the old or the new type is of message kind or the old type is
    // a MessagePartType; a change between kinds that meets none of these conditions is allowed.
    if (editedVariable != null && editedVariable.getVariableType().getKind() != selectedType.getKind()
        && (editedVariable.getVariableType().isOfMessageKind() || selectedType.isOfMessageKind() 
            || editedVariable.getVariableType() instanceof MessagePartType)) {
      return showError(null, "VariableDialog.error.CannotChangeToOrFromMessageKind");
    }
    // The value is parsed here rather than in saveData, so a malformed value is reported while the
    // dialog is still open; a cleared or read-only value is skipped.
    if (variableValues != null && !variableValueReadonly && !clearVariableValueCB.isSelected()) {
      // The property class follows from the base type of the selected type, so for example a type
      // derived from xsd:int gets the property type mapped for that base type.
      String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(selectedType.getBaseType());
      IBISProperty variableValueProperty = PropertyFactory.createProperty(valuePropertyType);
      variableValueProperty.setName(newVariableName);
      try {
        // XML document properties take the panel's Document; every other property takes the text,
        // which comes from the password field when that is visible.
        if (variableValueProperty instanceof XMLDocumentProperty) {
          variableValueProperty.setValue(variableValuePanelContainer.getDocument());
        } else {
          variableValueProperty.setValue(variableValuePanelContainer.getText());
        }
      } catch (Exception e) {
        return showError(null, "VariableInstanceTable.ErrorSettingValue");
      }
      variableValuePropertyToBeSaved = variableValueProperty;
    }
    return true;
  }

  
  private boolean checkVariableExistsInWatchPoint(String newVarName) {
    // Watch point values are keyed by lower-case name, so "Count" and "count" clash here.
    return variableValues.containsProperty(newVarName.toLowerCase());
  }

  private JComponent getCurrentNameComponent() {
    return nameField;
  }

  private String getCurrentVariableName() {
    return nameField.getText().trim();
  }

  /**
   * Saves the data, which is displayed in the GUI.
   * @return The saved variable definition. 
   */
  public VariableDefinition saveData() {
    // New and edited variables take separate paths, decided by whether an old name exists.
    String newVariableName = getCurrentVariableName();
    String oldVariableName = editedVariable != null ? editedVariable.getName() : null;
    
    VariableDefinition savedVariable;
    if (oldVariableName == null) {
      // The comment starts empty; subclasses decide the definition class through
      // createNewVariableDefinition.
      savedVariable = createNewVariableDefinition(newVariableName, selectedType, "");
      if (variables instanceof CombinedScopeVariableDefinitions) {
        CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions)variables;
        // Index 0 is the workflow scope label, so only indices above 0 name a real scope;
        // otherwise the definition goes into the workflow scope.
        if (scopeComboBox != null && scopeComboBox.getSelectedIndex() > 0) {
          combinedScopeVarDefs.put(savedVariable, scopeComboBox.getSelectedItem());
        } else {
          combinedScopeVarDefs.getWorkflowVariableDefinitions().put(savedVariable);
        }
      } else {
        variables.put(savedVariable);
      }
    } else {
      // The edited definition is updated in place, and renaming goes through the pool so its name
      // key follows the new name.
      editedVariable.setVariableType(selectedType);
      if (!oldVariableName.equals(newVariableName)) {
        variables.rename(oldVariableName, newVariableName);
      }
      savedVariable = editedVariable;
    }

    // save value
    if (variableValues != null && !variableValueReadonly) {
      if (clearVariableValueCB.isSelected()) {
        // A new variable has no stored value yet, so clearing only removes a value stored under
        // the old name.
        if (oldVariableName != null) {
          variableValues.removeProperty(oldVariableName);
        }
      } else {
        // On rename the value under the old name is removed before the new property, named with
        // the new name, is stored.
        if (oldVariableName != null && ! oldVariableName.equals(newVariableName)) {
          variableValues.removeProperty(oldVariableName);
        }
        if (variableValuePropertyToBeSaved != null) {
          variableValues.setProperty(variableValuePropertyToBeSaved);
          // Reset so that the same prepared value is not stored again by a later call.
          variableValuePropertyToBeSaved = null;
        }
      }
    }
    
    return savedVariable;
  }

  /**
   * Hook for subclasses that need another definition class; this implementation builds a
   * WorkflowVariableDefinition from the name, the type and the comment.
   */
  protected VariableDefinition createNewVariableDefinition(String newVariableName, VariableType variableType, String newVariableComment) {
    return new WorkflowVariableDefinition(newVariableName, selectedType, newVariableComment);
  }

  /**
   * Looks up the name only in the scope selected for the new variable, not across all scopes.
   */
  private boolean variableNameAlreadyExists(String variableName) {
    if (variables instanceof CombinedScopeVariableDefinitions) {
      CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions)variables;
      if (scopeComboBox != null && scopeComboBox.getSelectedIndex() > 0) {
        return combinedScopeVarDefs.containsVariableDefinition(variableName, scopeComboBox.getSelectedItem());
      } else {
        return combinedScopeVarDefs.getWorkflowVariableDefinitions().containsVariableDefinition(variableName);
      }
    }
    
    return variables.containsVariableDefinition(variableName);
  }
  
  /**
   * Dispatches to the selected scope in the same way as variableNameAlreadyExists.
   */
  private boolean isValidNewVariableName(String variableName, boolean isOfMessageKind) {
    if (variables instanceof CombinedScopeVariableDefinitions) {
      CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions)variables;
      if (scopeComboBox != null && scopeComboBox.getSelectedIndex() > 0) {
        return combinedScopeVarDefs.isValidNewVariableName(variableName, isOfMessageKind, scopeComboBox.getSelectedItem());
      } else {
        return combinedScopeVarDefs.getWorkflowVariableDefinitions().isValidNewVariableName(variableName, isOfMessageKind);
      }
    }

    return variables.isValidNewVariableName(variableName, isOfMessageKind);
  }
  
  public final boolean isSimpleViewVisible() {
    return simpleViewVisible;
  }
  
  /**
   * Besides locking the type, hides the view toggle so the user cannot reach the type tree.
   */
  public final void restrictTypeSelectionTo(final VariableType variableType) {
    internalRestrictTypeSelectionTo(variableType);
    changeViewButton.setVisible(false);
  }

  /**
   * Searches the default types for one with the same kind and type name; when none is found, a
   * copy of the given type is appended to the combo so it can be shown and selected.
   */
  private void internalRestrictTypeSelectionTo(final VariableType variableType) {
    VariableType matchingDefaultTypeData = null;
    for (VariableType defaultTypeData : defaultTypes) {
      if (defaultTypeData.getKind().equals(variableType.getKind()) && defaultTypeData.getTypeName().equals(variableType.getTypeName())) {
        matchingDefaultTypeData = defaultTypeData;
        break;
      }
    }
    
    if (matchingDefaultTypeData == null) {
      matchingDefaultTypeData = variableType.copy();
      defaultTypesComboBox.addItem(matchingDefaultTypeData);
    }
    
    // The simple view must be active before the combo is selected and disabled, since only the
    // simple view shows the combo.
    showSimpleTypeView();
    changeViewButton.setEnabled(false);
    defaultTypesComboBox.setSelectedItem(matchingDefaultTypeData);
    defaultTypesComboBox.setEnabled(false);
    
    selectedType = matchingDefaultTypeData;
    selectedTypeUpdated();
  }
  
  /**
   * Disables the name field and both type selectors; the view toggle remains usable.
   */
  public void setNameAndTypeReadonly() {
    nameField.setEnabled(false);
    defaultTypesComboBox.setEnabled(false);
    extendedVariableTypeSelector.setEnabled(false);
  }

  /**
   * Sets the flag first so that validateDialog and saveData ignore the value, then locks the panel
   * and hides the clear option.
   */
  public void setValueReadonly() {
    variableValueReadonly = true;
    variableValuePanelContainer.setReadonly();
    clearVariableValueCB.setVisible(false);
  }

  private void displayVariable(VariableDefinition var) {
    // New-variable mode: resets to the simple view, the first default type and an empty name.
    if (var == null) {
      showSimpleTypeView();
      defaultTypesComboBox.setSelectedIndex(0);
      selectedType = defaultTypesComboBox.getSelectedItem();
      selectedTypeUpdated();
      nameField.setText("");
      return;
    }
    
    nameField.setText(var.getName());
    // System variables and message parts keep their names, so the name field is disabled for them.
    if (var.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)
        || var.getVariableType().isMessagePart()) {
      nameField.setEnabled(false);
    }
    
    // A type matching a default type by kind and type name is shown in the simple view; any other
    // type needs the extended tree.
    VariableType matchingDefaultTypeData = null;
    for (VariableType defaultTypeData : defaultTypes) {
      if (defaultTypeData.getKind().equals(var.getVariableType().getKind()) && defaultTypeData.getTypeName().equals(var.getVariableType().getTypeName())) {
        matchingDefaultTypeData = defaultTypeData;
        break;
      }
    }
    if (matchingDefaultTypeData != null) {
      showSimpleTypeView();
      defaultTypesComboBox.setSelectedItem(matchingDefaultTypeData);
      selectedType = matchingDefaultTypeData;
      selectedTypeUpdated();
    } else {
      showExtendedTypeView();
      // If the tree holds no such type, the selection is cleared and a warning chosen by the
      // type's kind is shown; a null selectedType then blocks validation until a type is picked.
      if (!extendedVariableTypeSelector.selectType(var.getVariableType().getTypeName(), var.getVariableType().getKind())) {
        typeField.setText("");
        selectedType = null;
        selectedTypeUpdated();
        Tracer.error("TypePath not found for variable '" + var.getName() + "' (type '" + var.getVariableType().getTypeName() + ")");
        if (var.getVariableType().isOfSchemaElementKind()) {
          IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.SchemaElementNotFound", new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
        } else if (var.getVariableType().isOfSchemaTypeKind()) {
          IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.SchemaTypeNotFound", new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
        } else if (var.getVariableType().isOfMessageKind()) {
          IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.MessageTypeNotFound", new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
        }
      }
    }
    
    // The value is loaded after the type so that the value panel already shows text, tree or
    // password input and setText or setDocument reaches the right component.
    if (variableValues != null) {
      IBISProperty variableValue = variableValues.get(var.getName());
      if (variableValue instanceof XMLDocumentProperty) {
        XMLDocumentProperty xmlProperty = (XMLDocumentProperty)variableValue;
        // The document is cloned, a dom4j copy, so edits in the panel do not change the stored
        // property unless it is saved.
        variableValuePanelContainer.setDocument((Document) xmlProperty.documentValue().clone());
      } else if (variableValue != null) {
        // A value that must be masked under a type that is neither password nor masked string is
        // replaced by a placeholder; the real value is never put into the panel.
        if (PropertyHelper.isPropertyValueToBeMasked(variableValue) && selectedType != null && !XsdHelper.isISPasswordOrMaskedStringType(selectedType.getTypeName())) {
          // Masked value without a password type: show a placeholder instead of the value.
          Tracer.debug("displayVariable: Variable "+var.getName()+" has password value but no password type!");
          variableValuePanelContainer.setText("*****");
        } else {
          variableValuePanelContainer.setText(variableValue.getStringValue());
        }
      }
    }
    
  }

  public void setVariableNameFieldContent(String name) {
    nameField.setText(name);
  }

  public void useDefaultVariableName() {
    setVariableNameFieldContent(getDefaultVariableName());
  }

  /**
   * Provides the default name for a new variable.
   * This implementation uses the variable type to provide a default name.
   * It may be overridden by implementing subclasses.
   * @return The default name for a new variable.
   */
  protected String getDefaultVariableName() {
    if (selectedType == null) {
      return "";
    }
    
    String defaultName = selectedType.getTypeName().getLocalPart();
    int i = 1;
    while (variables.containsVariableDefinition(defaultName)) {
      defaultName = selectedType.getTypeName().getLocalPart() + i;
      i++;
    }
    return defaultName;
  }
  
  /**
   * this method is needed by {@link #validateDialog()} and must be called
   * whenever the {@link #selectedType} is changed.
   */
  protected void selectedTypeUpdated() {
    // Delegates to the value container, which picks the input component for the type.
    variableValuePanelContainer.adaptValueXmlPanelToSelectedType(selectedType);
  }  

  protected JComponent createInputPane() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    mainPanel.add(createGeneralTabPanel());
    
    return mainPanel;
  }

  /**
   * The value panel and its clear checkbox are always created, because other methods use them, but
   * they are added to the layout only when variableValues is non-null.
   */
  private JPanel createGeneralTabPanel() {
    JPanel generalTabPanel = new JPanel(new BorderLayout());
    generalTabPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // The type tree starts hidden because the dialog opens in the simple view.
    extendedVariableTypeSelector = new VariableTypeSelector(allSchemas);    
    extendedVariableTypeSelector.addTypeTreeSelectionListener(new VariableTypesTreeSelectionListener());
    extendedVariableTypeSelector.setPreferredSize(new Dimension(485, 215));
    extendedVariableTypeSelector.setVisible(false);

    generalTabPanel.add(createVariableNameAndTypePanel(), BorderLayout.NORTH);
    
    JPanel generalTabCenterPanel = new JPanel(new GridBagLayout());
    
    generalTabCenterPanel.add(extendedVariableTypeSelector,
        GridBagConstraintsFactory.create(0, 0, 1.0, 0.4, 1, 10,
        5, 5));
    
    JPanel variableValuePanel = createVariableValuePanel();

    if (variableValues != null) {
      generalTabCenterPanel.add(variableValuePanel,
          GridBagConstraintsFactory.create(1, 0, 1.0, 0.6, 1, 10,
          0, 0));
    }
    
    generalTabPanel.add(generalTabCenterPanel, BorderLayout.CENTER);
    
    return generalTabPanel;
  }

  /**
   * Label and component pairs are added in rows, and the type row is added last because the
   * view-switching methods replace the last component.
   */
  private JPanel createVariableNameAndTypePanel() {
    variableNameAndTypePanel = new JPanel(new PropertyLayout());
    variableNameAndTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    nameField = IBISComponentFactory.createTextField().withName("VariableName");
    
    IBISJComboBox nameComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("VariableNames");
    nameComboBox.setEditable(true);

    variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.VariableName")));
    variableNameAndTypePanel.add(nameField);
      
    if (variables instanceof CombinedScopeVariableDefinitions) {
      CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions)variables;
      List<String> scopeNames = combinedScopeVarDefs.getScopeNames();
      // The scope row appears only when there is at least one named scope besides the workflow
      // scope.
      if (!scopeNames.isEmpty()) {
        variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.Scope")));
        List<String> workflowScopeNames = new ArrayList<String>();
        // The localized workflow scope label takes index 0, which the scope checks elsewhere treat
        // as the workflow scope.
        workflowScopeNames.add(getLangString("VariableDialog.WorkflowScope"));
        workflowScopeNames.addAll(scopeNames);
        scopeComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(workflowScopeNames).withName("ScopeVariables");
        variableNameAndTypePanel.add(scopeComboBox);
      }
    }
    
    
      
    typeField = IBISComponentFactory.createTextField().withName("VariablesType");
    typeField.setEditable(false);
    changeViewButton = IBISComponentFactory.createToggleButton(getLangString("VariableDialog.ToExtendedType")).withName("ChangeView");
    changeViewButton.setMargin(new Insets(2, 2, 2, 2));
    changeViewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changeTypeView();
      }
    });
    
    defaultTypesComboBox = (IBISJComboBox)IBISComponentFactory.createComboBox(defaultTypes).withName("DefaultVariableTypes");
    // Swing fires a DESELECTED event for the old item and a SELECTED event for the new one, and
    // only SELECTED updates selectedType.
    defaultTypesComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          selectedType = defaultTypesComboBox.getSelectedItem();
          selectedTypeUpdated();
        }
      }
    });
    
    defaultTypesComboBox.setRenderer(new DefaultTypesComboBoxRenderer());
      
    variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.VariableType")));
    // This type row must stay the last component of the panel.
    variableNameAndTypePanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{defaultTypesComboBox,
        changeViewButton}));
    
    return variableNameAndTypePanel;
  }

  private JPanel createVariableValuePanel() {
    JPanel variableValuePanel = new JPanel(new BorderLayout());
    variableValuePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    variableValuePanel.setPreferredSize(new Dimension(410, 300));
    
    variableValuePanelContainer = new ValuePanelContainer();
    
    clearVariableValueCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("VariableInstanceDialog.ClearVariableValue")).withName("ClearVariableValue");
    clearVariableValueCB.setVisible(enableClearVariableValue);
    // Selecting the checkbox disables the input, keeps the current text and blanks it; deselecting
    // restores that text. Only text is kept, so a tree value is restored from its text form.
    clearVariableValueCB.addItemListener(new ItemListener() {
      private String valueBak = "";
      public void itemStateChanged(ItemEvent e) {
        variableValuePanelContainer.setEnabled(!clearVariableValueCB.isSelected());
        if (clearVariableValueCB.isSelected()) {
          valueBak = variableValuePanelContainer.getText();
          variableValuePanelContainer.setText("");
        } else {
          variableValuePanelContainer.setText(valueBak);
        }
      }
    });

    JLabel propertyValueLabel = new JLabel(BasePanel.getLangString("PropertyValue"));
    variableValuePanel.add(DialogPanel.createBoxLayoutPanel(10, new Component[]{propertyValueLabel,clearVariableValueCB}), BorderLayout.NORTH);
    variableValuePanel.add(variableValuePanelContainer.getPanel(), BorderLayout.CENTER);
    
    return variableValuePanel;
  }

  /**
   * Resolves the selected type against the known schemas and, when a sample document can be built,
   * loads it; nothing happens when the type or the sample cannot be resolved.
   */
  void loadSampleVariableValue() {
    if (selectedType != null) {
      XsdBit xsdBit = selectedType.getXsdBit(allSchemas);
      if (xsdBit != null) {
        Document sampleContent = XsdHelper.createSampleDocForType(xsdBit, null);
        if (sampleContent != null) {
          variableValuePanelContainer.setDocument(sampleContent);
        }
      }
    }
  }

  /**
   * Switching to the tree selects the current type there; switching back selects it in the combo,
   * appending it first when it is missing, then re-reads the combo so selectedType and the value
   * panel agree.
   */
  void changeTypeView() {
    Tracer.debug("changeTypeView()");
    if (isSimpleViewVisible()) {
      showExtendedTypeView();
      if (selectedType != null) {
        extendedVariableTypeSelector.selectType(selectedType.getTypeName(), selectedType.getKind());
      }
    } else {
      showSimpleTypeView();
      if (selectedType != null) {
        defaultTypesComboBox.setSelectedItem(selectedType);
        // A non-editable JComboBox ignores setSelectedItem for an object not in its list, so a
        // mismatch shows the type is missing and must be added.
        if (!defaultTypesComboBox.getSelectedItem().equals(selectedType)) {
          defaultTypesComboBox.addItem(selectedType);
          defaultTypesComboBox.setSelectedItem(selectedType);
        }
      }
      selectedType = defaultTypesComboBox.getSelectedItem();
      selectedTypeUpdated();
    }
  }

  /**
   * No-op when already in the simple view; otherwise the type row goes back to combo plus toggle,
   * and the dialog shrinks by the tree's preferred height, 215 pixels as set in
   * createGeneralTabPanel.
   */
  private void showSimpleTypeView() {
    if (!isSimpleViewVisible()) {
      variableNameAndTypePanel.remove(variableNameAndTypePanel.getComponentCount() - 1);
      variableNameAndTypePanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{defaultTypesComboBox,
          changeViewButton}));
      extendedVariableTypeSelector.setVisible(false);
      simpleViewVisible = true;
      setSize(new Dimension((int) getSize().getWidth(), (int) (getSize().getHeight() - extendedVariableTypeSelector.getPreferredSize().getHeight())));
      changeViewButton.setSelected(false);
    }
  }

  /**
   * No-op when already in the extended view; otherwise the type row becomes the read-only type
   * field plus toggle, and the dialog grows by the tree's preferred height.
   */
  private void showExtendedTypeView() {
    if (isSimpleViewVisible()) {
      variableNameAndTypePanel.remove(variableNameAndTypePanel.getComponentCount() - 1);
      variableNameAndTypePanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{typeField,
          changeViewButton}));
      extendedVariableTypeSelector.setVisible(true);
      simpleViewVisible = false;
      setSize(new Dimension((int) getSize().getWidth(), (int) (getSize().getHeight() + extendedVariableTypeSelector.getPreferredSize().getHeight())));
      changeViewButton.setSelected(true);
    }
  }

  @Override
  protected void destruct() {
    super.destruct();
    if(null != variableValuePanelContainer){
      this.variableValuePanelContainer.destruct();
    }
    variableValuePanelContainer = null;
    if(defaultTypes != null){
      defaultTypes.clear();
    }
    defaultTypes = null;
  }                  

  class VariableTypesTreeSelectionListener implements TreeSelectionListener {

    /**
     * Only VariableTypeTreeNode entries carry a type; other nodes, and a cleared selection with a
     * null path, leave selectedType unchanged.
     */
    public void valueChanged(TreeSelectionEvent e) {
      TreePath treePath = e.getNewLeadSelectionPath();
      if (treePath != null) {
        Object treeNode = treePath.getLastPathComponent();
        if (treeNode instanceof VariableTypeTreeNode) {
          Tracer.debug("get tree path: " + treePath);
          VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
          selectedType = vtn.getVariableTypeData();
          typeField.setText(XmlUtil.getQNameString(vtn.getTypeName()));
          selectedTypeUpdated();
        }
      }
    }

  }

  /**
   * Shows each type as its QName string with an icon chosen by kind and message-part flag; for
   * other kinds the icon is not changed here.
   */
  static class DefaultTypesComboBoxRenderer extends BasicComboBoxRenderer {
    private static final long serialVersionUID = 1L;

    private final Icon messagePartTypeIcon;
    private final Icon messagePartElementIcon;

    public DefaultTypesComboBoxRenderer() {
      ImageServer server = ImageServer.getInstance();
      messagePartTypeIcon = server.getImageIcon("14x14/colored/message-part_type_14.png");
      messagePartElementIcon = server.getImageIcon("14x14/colored/message-part_element_14.png");
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // The cast relies on the combo holding only VariableType items, which holds for defaultTypes
      // and the types added later.
      VariableType selectedTypeData = (VariableType) value;
      setText(XmlUtil.getQNameString(selectedTypeData.getTypeName()));
      if (selectedTypeData.isOfSchemaElementKind()) {
        if (selectedTypeData.isMessagePart()) {
          setIcon(messagePartElementIcon);
        } else {
          setIcon(VariableDefinitionsTable.ELEMENT_ICON);
        }
      } else if (selectedTypeData.isOfSchemaTypeKind()) {
        if (selectedTypeData.isMessagePart()) {
          setIcon(messagePartTypeIcon);
        } else {
          setIcon(VariableDefinitionsTable.TYPE_ICON);
        }
      } else if (selectedTypeData.isOfMessageKind()) {
        setIcon(VariableDefinitionsTable.MESSAGE_ICON);
      }
      return component;
    }
  }

  @Override
  public String getComponentName() {
    return "VariableDefinition";
  }
  
  
  
  /**
   * Wraps the value panel and the password field which are alternatively usable on this panel together.
   * The components are created when the container is created; {@link #getPanel()} puts them into a panel.
   */
  protected class ValuePanelContainer {
    private XmlPanel variableValueXmlPanel;
    private IBISJPasswordField variablePasswordValueField;
    private JMenuItem createSampleVariableValueMenuItem;
    
    /**
     * Create a new ValuePanelContainer together with its xml panel and password field.
     */
    public ValuePanelContainer(){
      this.initPanelFields();
    }
    
    /**
     * The sample menu item goes into the popup at position 1, followed by the repository,
     * clipboard and URL loaders; the password field starts hidden.
     */
    private void initPanelFields(){
      variableValueXmlPanel = new XmlPanel("");
      variableValueXmlPanel.addPopup(createSampleVariableValueMenuItem(), 1);
      XmlPanelUtil.addRepositoryLoader(variableValueXmlPanel);
      XmlPanelUtil.addClipboardLoader(variableValueXmlPanel);
      variableValueXmlPanel.getLoaderMenu().addSeparator();
      XmlPanelUtil.addURLLoader(variableValueXmlPanel);
      variableValueXmlPanel.setVisible(true);
      
      variablePasswordValueField = IBISComponentFactory.createPasswordField().withName("passwordField");
      variablePasswordValueField.setVisible(false);
    }

    /**
     * The item is kept in a field so setReadonly can remove it and setEnabled can hide it.
     */
    private JMenuItem createSampleVariableValueMenuItem() {
      ImageIcon newIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
      createSampleVariableValueMenuItem = ISMenu.createCommandMenuItem(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          loadSampleVariableValue();
        }
      }, "VariableDialog.DefaultValue.CreateSampleForType", newIcon);
      return createSampleVariableValueMenuItem;
    }
    
    /**
     * Return the panel displaying the java.awt.Component to interact with the value.
     * This panel holds the password field and the value panel.
     * @return The panel.
     */
    public JPanel getPanel(){
      JPanel containerPanel = new JPanel(new BorderLayout());
      containerPanel.add(variablePasswordValueField, BorderLayout.NORTH);
      containerPanel.add(variableValueXmlPanel, BorderLayout.CENTER);
      return containerPanel;
    }

    /**
     * decide which XmlPanel (plain text or tree) is to use and set the
     * currently present value.
     */
    public void adaptValueXmlPanelToSelectedType(VariableType variableType) {
      boolean xmlViewNeeded = variableType != null && !variableType.isSimpleType();
      boolean passwordFieldNeeded = variableType != null && XsdHelper.isISPasswordOrMaskedStringType(variableType.getTypeName());
      boolean xmlViewActive =  variableValueXmlPanel.getView().equals("tree");
      boolean passwordFieldVisible = variablePasswordValueField.isVisible();

      if (xmlViewNeeded && !xmlViewActive) {
        String currentStringValue = (String)variableValueXmlPanel.getData("text/plain");
        Document document2Show;
        if (currentStringValue == null || currentStringValue.isEmpty()) {
          document2Show = DocumentHelper.createDocument();
        } else {
          //try to parse
          try {
            document2Show = XmlUtil.getDocument(currentStringValue.getBytes());
          } catch (VelnonexException e) {
            document2Show = DocumentHelper.createDocument();
          }
        }
        variableValueXmlPanel.setDocument(document2Show);
        variablePasswordValueField.setText("");
        setPasswordFieldVisible(false);
      } else {
        if(!passwordFieldVisible && passwordFieldNeeded) {
          setPasswordFieldVisible(true);
          // The XML panel is blanked when the password field takes over, so a visible value is not
          // left behind in the hidden panel.
          variableValueXmlPanel.setData("", MimeTypes.textMimeType);
        } else if (passwordFieldVisible && !passwordFieldNeeded) {
          setPasswordFieldVisible(false);
          variablePasswordValueField.setText("");
        }
        if (!xmlViewNeeded && xmlViewActive) {
          variableValueXmlPanel.setData("", MimeTypes.textMimeType);
        }
      }
    }
    
    /**
     * Set the password field to be visible and therefore also the xml Panel to be invisible
     * or the opposite.
     * @param visible <code>true</code> if the password field shall be shown and the 
     * xml panel be hidden. <code>false</code> otherwise.
     */
    private void setPasswordFieldVisible(boolean visible){
      variableValueXmlPanel.setVisible(!visible);
      variablePasswordValueField.setVisible(visible);
    }
    
    /**
     * Provides the value of this panel as a XMLDocument if possible.
     * If the password field is visible, null is returned.
     * @return The Document representation for this panel.
     */
    public Document getDocument(){
      if(variablePasswordValueField.isVisible()){
        return null;
      }
      return variableValueXmlPanel.getDocument();
    }

    public void destruct() {
      variableValueXmlPanel.destruct();
    }

    /**
     * Text goes to whichever component is visible, so the type must be set first.
     */
    public void setText(String stringValue) {
      if(variablePasswordValueField.isVisible()){
        variablePasswordValueField.setText(stringValue);
      } else {
        variableValueXmlPanel.setText(stringValue);
      }
    }

    /**
     * A document is dropped when the password field is showing.
     */
    public void setDocument(Document documentValue) {
      if(variableValueXmlPanel.isVisible()){
        variableValueXmlPanel.setDocument(documentValue);
      }
    }

    /**
     * Removes the sample item as well, because loading a sample would overwrite the value.
     */
    public void setReadonly() {
      variableValueXmlPanel.setEditable(false);
      variableValueXmlPanel.setEditableItemEnable(false);
      variableValueXmlPanel.removePopup(createSampleVariableValueMenuItem);
      variablePasswordValueField.setEditable(false);
    }

    /**
     * Used by the clear checkbox; the sample item is hidden while the input is disabled.
     */
    public void setEnabled(boolean enabled) {
      variableValueXmlPanel.setEnabled(enabled);
      variableValueXmlPanel.setEditable(enabled);
      
      createSampleVariableValueMenuItem.setVisible(enabled);
      variablePasswordValueField.setEnabled(enabled);
    }

    /**
     * The password characters are turned into a String for the value property.
     */
    public String getText() {
      if (variablePasswordValueField.isVisible()) {
        return String.valueOf(variablePasswordValueField.getPassword());
      }
      return variableValueXmlPanel.getText();
    }
  }
}
