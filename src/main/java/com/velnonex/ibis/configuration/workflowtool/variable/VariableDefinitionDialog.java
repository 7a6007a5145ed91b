/*
 * Runs a modal Swing dialog that creates or edits one workflow variable: its name, type, comment,
 * scope, input/output flags, default value and global-variable settings. Each constructor fills
 * the default type list, lets buildDialog create the tabs through createInputPane, and then
 * selects a starting type. Callers load an existing definition, or null for a new one, with
 * displayVariable. validateDialog parses the default value into defaultValuePropertyToBeSaved, and
 * saveData later writes that value, with the other settings, into the VariableDefinitions passed
 * in. Several components are rebuilt when the global, scope or module-variable controls change, so
 * fields may point to new widgets.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XsltErrorDisplayCheck;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaElement;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * dialog to edit a variable
 */
public class VariableDefinitionDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Class-wide logger for the error, warning and debug messages written by the dialog and its
     * inner classes.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(VariableDefinitionDialog.class);

    /**
     * Drawing of the technical workflow. It is passed to the rename and usage helpers, and it
     * supplies the draw elements that the module-variable panel scans for module variables.
     */
    private final DrawPanelTechnicalWorkflowBase drawSurface;
    
    /**
     * Workflow that owns the variables. Its type and metadata decide whether the global option is
     * offered, its schemas feed the type tree, and its name is used to rename variables and to
     * find it in the workflow trees.
     */
    private I_Workflow workflow;

    /**
     * Scope set through setScopeContext. When it is null, the rename checks and the
     * module-variable scan cover the whole drawing; otherwise they cover only this scope.
     */
    private Scope scope;

    /**
     * Collection the dialog reads and writes. When it is a CombinedScopeVariableDefinitions, the
     * scope combo box picks either one named scope or the workflow-level definitions inside it.
     */
    private VariableDefinitions variables;

    private WorkflowSchemas schemas;

    /**
     * Type chosen in the combo box or the schema tree. It is null when displayVariable cannot find
     * a stored type in the tree, and validateDialog then refuses to close the dialog.
     */
    private VariableType selectedType = null;

    /**
     * Null while a new variable is being created. displayVariable sets it when an existing
     * definition is loaded; validation then lets the variable keep its own name, and saveData
     * changes that object in place instead of creating a new one.
     */
    private VariableDefinition editedVariable = null;

    /**
     * True while the short type combo box is shown and false while the schema tree is shown. The
     * two view methods read it so that asking for the view already shown does nothing.
     */
    private boolean simpleViewVisible = true;

    /**
     * Fixed list of base types built by initDefaultTypes. It is the model of the type combo box
     * and the lookup table for matching a stored variable type to a combo entry.
     */
    private List<VariableType> defaultTypes = null;

    /**
     * Default value parsed by validateDialog. saveData reads it, may overwrite it from a password
     * field, and then sets it back to null so that a later save cannot reuse an old value.
     */
    private IBISProperty defaultValuePropertyToBeSaved;

    // General
    private IBISJTabbedPane mainTabbedPane;

    /**
     * PropertyLayout panel that holds the name, scope, type and comment rows. The view switches
     * remove and add its last children by position, so the order in which
     * createVariableNameAndTypePanel adds them matters.
     */
    private JPanel variableNameAndTypePanel;

    private IBISJTextField nameField;

    private IBISJTextField typeField;

    private IBISJTextArea commentField;
    
    /**
     * Editable combo box that takes the place of nameField inside namePanel while module-variable
     * mode is on. Its editor text, not its selected item, is read as the name.
     */
    private IBISJComboBox nameComboBox;

    private IBISJComboBox defaultTypesComboBox;

    /**
     * Toggle button that switches between the short type list and the schema tree. Its selected
     * state is kept in step with simpleViewVisible by the two view methods.
     */
    private IBISJToggleButton changeViewButton;

    /**
     * Toggle button that turns module-variable mode on or off. It is hidden when an existing
     * variable is shown, when the type is restricted, and in the assignment variant of the dialog.
     */
    private IBISJToggleButton moduleVariableButton;
    
    /**
     * Created only when the combined definitions have at least one scope name. Index 0 is the
     * workflow-scope label and higher indexes are named scopes. It stays null otherwise, which is
     * why every use checks for null first.
     */
    private IBISJComboBox scopeComboBox;

    /**
     * Schema type tree shown only in the extended view. Its selection listener updates
     * selectedType and typeField.
     */
    private VariableTypeSelector extendedVariableTypeSelector;

    //Workflow Input/Output
    private JPanel wfInputOutputPanel;
    
    /**
     * Wrapper around the global-variable checkbox. Its enabled flag is set when the global
     * settings tab is built or the checkbox changes.
     */
    private JPanel globalVariablePanel;

    private JPanel globalEditableTextPanel;

    private JPanel globalInputOutputPanel;

    private JPanel globalVariableValuePanel;

    private JPanel varInputOutputPanel;

    private JPanel varEditableTextPanel;
  
  /**
   * Password field on the input/output tab. For password types it is shown instead of the XML
   * default-value panel, and it is enabled only while the default-value option is checked.
   */
  private IBISJPasswordField variablePwdField;

  /**
   * Password field on the global settings tab. It is used in place of the XML panel for password
   * types of global variables.
   */
  private IBISJPasswordField globalVariablePwdField;

  private IBISJCheckBox isInputVariableCB;
  
  private IBISJCheckBox isOutputVariableCB;
  
  /**
   * Checkbox that enables the default value. It can be enabled only while the input checkbox is
   * selected, and unchecking input also unchecks it.
   */
  private IBISJCheckBox useDefaultValueCB;

  /**
   * When it is selected, the input/output tab is replaced by the global settings tab. When an
   * existing variable is shown, it is fixed in its current state, so a local variable cannot
   * become global and a global one cannot become local.
   */
  private IBISJCheckBox isGlobalVariable;

  /**
   * Created each time the global settings tab is built. When it is checked, the default value can
   * be edited and the global input/output flags are cleared and disabled.
   */
  private IBISJCheckBox isGlobalVariableFixedValue;

  private IBISJCheckBox isInputGlobalVariableCB;

  private IBISJCheckBox isOutputGlobalVariableCB;
    
    /**
     * Shared by both tabs. createDefaultValuePanel and createGlobalVariableSettingsTabPanel each
     * assign a new XmlPanel here, so the field always holds the panel of the tab that was built
     * last.
     */
    private XmlPanel defaultValueXmlPanel;

    /**
     * Set only by the assignment constructor. In that variant the module-variable and change-view
     * buttons are left out, and the type combo box can be disabled.
     */
    private boolean isWFCEditVariableDialog=false;

    protected JScrollPane scrollpane;

    private JPanel commentPanel;

    /**
     * The first switch to the extended view must remove three trailing rows: the type panel, the
     * comment label and the comment panel. showSimpleTypeView later adds the comment back as a
     * single row, so later switches remove only two.
     */
    private boolean isfirstClick;

    private JPanel namePanel;

    /**
     * Set by the assignment constructor. A value of "To" disables the type combo box so that the
     * assignment target keeps its type.
     */
    private String assignmentType;

    /**
     * Whether the global checkbox was enabled when module-variable mode was turned on. Leaving
     * that mode restores this state.
     */
    private boolean checkBoxStatus = false;

    /**
     * Compared with the property type name from PropertyFactory, and searched for as a substring
     * of the type text to decide whether a password field is shown.
     */
    private static final String PASSWORD_TYPE = "password";

  
    /**
     * Language key for the input/output tab title. It is used each time that tab is created again.
     */
    private static final String INPUT_OUTPUT_TAB_KEY = "VariableDialog.Tab.WorkflowInputOuput";

  
    /**
     * Property type name for which validateDialog accepts only true, false or an empty default
     * value.
     */
    private static final String BOOLEAN = "Boolean";

    private static final String TRUE = "true";

    private static final String FALSE = "false";

    /**
     * Builds the dialog for a new variable. After construction, the first default type is selected
     * and the default-value panel has been adapted to it.
     */
    public VariableDefinitionDialog(Component parentComponent, VariableDefinitions variables,
        WorkflowSchemas schemas, I_Workflow workflow, DrawPanelTechnicalWorkflowBase aDrawSurface) {
        super(parentComponent);
        this.variables = variables;
        this.schemas = schemas;
        this.workflow = workflow;
        this.drawSurface = aDrawSurface;
        // Must run before buildDialog, because the type combo box is created from defaultTypes
        // while the input pane is built.
        initDefaultTypes();
        buildDialog();

        //select first type by default
        selectedType = (VariableType) defaultTypesComboBox.getSelectedItem();
        selectedTypeUpdated();
        pack();        
    }

    /**
     * Variant opened from an assignment target panel. It finds the variable named on the other
     * side of the assignment and preselects a combo entry with the same type.
     */
    public VariableDefinitionDialog(Component parentComponent, VariableDefinitions variables,
            WorkflowSchemas schemas, I_Workflow workflow, DrawPanelTechnicalWorkflowBase aDrawSurface, AssignmentTargetPanel parent, AssignmentsOverviewTableRow currentAssignment, String assignmentType1) {
        super(parentComponent);
        this.variables = variables;
        this.schemas = schemas;
        this.workflow = workflow;
        this.drawSurface = aDrawSurface;
        this.isWFCEditVariableDialog = true;
        // The assignment type is forced to "From" unless the row text contains "from: (VARIABLE)".
        // So only a variable source together with a caller value of "To" disables the type combo
        // box later.
        if (!currentAssignment.toString().contains("from: (VARIABLE)"))
            this.assignmentType = "From";
        else
            this.assignmentType = assignmentType1;
        initDefaultTypes();
        buildDialog();

        String variableName;
        // The name is taken from the assignment's "to" side when the caller passed "from", and
        // from its "from" side otherwise. This reads the argument, not the adjusted field.
        if ("from".equalsIgnoreCase(assignmentType1))
            variableName = currentAssignment.getTo().getStringForSearch().trim();
        else
            variableName = currentAssignment.getFrom().getStringForSearch().trim();
        
        //get type of variable from received assignment
        String type = null;
        // Case-insensitive search that stops at the first match. If nothing matches, type stays
        // null; equalsIgnoreCase(null) is false, so the loop below selects nothing and the combo
        // box keeps its first entry.
        List<VariableDefinition> varDefList = variables.getVariableDefinitionsList();
        for (VariableDefinition varDef: varDefList) {
            if (varDef.getName().equalsIgnoreCase(variableName)) {
                type = varDef.getVariableType().getTypeName().getLocalPart();
                break;
            }
        }
        
        // Only the local part of the type name is compared, so namespaces are ignored. For
        // example, a variable of type xsd:int selects the "int" entry.
        for (int i = 0; i < defaultTypesComboBox.getItemCount(); i++) {
            VariableType varType = (VariableType)(defaultTypesComboBox.getItemAt(i));
            if (varType.getTypeName().getLocalPart().equalsIgnoreCase(type)) {
                defaultTypesComboBox.setSelectedIndex(i);
                break;
            }
        }        
        
        selectedType = (VariableType) defaultTypesComboBox.getSelectedItem();
        selectedTypeUpdated();
        pack();      
    }
    
    /**
     * Twelve entries in combo box order. Index 0, the string type, is what new variables start
     * with and what displayVariable(null) selects. The last entry is a schema element, not a base
     * type.
     */
    private void initDefaultTypes() {
        this.defaultTypes = new ArrayList<VariableType>();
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
        defaultTypes.add(new SchemaElement(ELConstants.Q_ELEM_SERVICE_REF));
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("VariableDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return nameField;
    }

    
    /**
     * Should be set before the module-variable panel is first shown, because that panel reads the
     * scope only once, when it lazily loads its data.
     */
    public void setScopeContext(Scope scope) {
      this.scope = scope;
    }
    
    /**
     * Runs the checks in a fixed order and returns showError's result at the first failure. Name
     * checks come first, then rename checks, the type check, the kind change and default-value
     * parsing, and last the clash check for global variables against other workflows. On success
     * it leaves a parsed default value in defaultValuePropertyToBeSaved for saveData.
     */
    @Override
    protected boolean validateDialog() {
    	// The name is trimmed, so a name of only spaces counts as empty and is rejected by the
    	// first check.
    	String newVariableName = getCurrentVariableName();

        if ("".equals(newVariableName)) {
            return showError(getCurrentNameComponent(), "VariableDialog.error.EnterVarName");
        }

        // A duplicate is allowed only when an existing variable keeps exactly its old name. The
        // lookup follows the scope selected in the scope combo box.
        if (variableNameAlreadyExists(newVariableName) 
        && (this.editedVariable == null 
        || !newVariableName.equals(this.editedVariable.getName()))) {
            return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName");
        }
        
        // Global names are checked against the global definitions without regard to case, which is
        // stricter than the per-workflow check above.
        if (isGlobalVariable.isSelected() 
            && GlobalVariableUtil.getGlobalVariableDefinitions().containsVariableDefinitionIgnoreCase(newVariableName)
            && (this.editedVariable == null 
             || !newVariableName.equals(this.editedVariable.getName()))) {
            return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName");
        }
        
        // The pattern is greedy. For "order[1]", the error names "[1]"; for "a[1]b[2]", it names
        // "[1]b[2]".
        if (newVariableName.contains("[")) {
            Matcher squaredBracketMatcher = Pattern.compile("\\[.*\\]").matcher(newVariableName);
            if (squaredBracketMatcher.find()) {
                return showError(getCurrentNameComponent(), "VariableDialog.error.ReplaceSquaredBracketText", new String[]{squaredBracketMatcher.group()});
            }
        }


        // Renaming an existing variable: the helper first decides whether the rename is possible,
        // and its short message is shown if not. Modules that use the old name in their properties
        // are then listed, and the user must confirm before the rename goes ahead.
        if (this.editedVariable != null && !this.editedVariable.getName().equals(newVariableName)) {
            try {
                VariableHelper.checkIfVariableRenamingIsPossible(this.editedVariable.getName(), newVariableName, drawSurface, workflow, scope);
            } catch (VelnonexException exc) {
                return showError(getCurrentNameComponent(), "VariableDialog.error.CanNotRenameVariable", new String[]{newVariableName, exc.getShortMessage()});
            }

            WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator(this.drawSurface, workflow, scope);
            List<I_WorkflowModule> modulesNotChanged = usageLocator.getModulesWithVariableUsageInModuleProperties(this.editedVariable.getName());
            if (!modulesNotChanged.isEmpty()) {
                StringBuilder strBuilder = new StringBuilder();
                // Builds a list such as "ModA", "ModB" with commas only between names, for use in
                // the confirmation question.
                for (Iterator<I_WorkflowModule> iterator = modulesNotChanged.iterator(); iterator.hasNext();) {
                    strBuilder.append("\"").append(iterator.next().getName()).append("\"");
                    if (iterator.hasNext())
                        strBuilder.append(", ");
                }
                if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("VariableDialog.warn.CanNotRenameVariableInModules", new String[]{strBuilder.toString()}), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return false;
            }
        }
        
        // selectedType is null only when the extended view could not find the stored type and the
        // user has not picked a new one.
        if (this.selectedType == null) {
            return showError(null, "VariableDialog.error.EnterVarType");
        }

        // Whether a name is valid depends on whether the type is of message kind. The check is
        // skipped when an existing variable keeps its name.
        if (!isValidNewVariableName(newVariableName, this.selectedType.isOfMessageKind()) 
        && (this.editedVariable == null || !newVariableName.equals(this.editedVariable.getName()))) {
            return showError(getCurrentNameComponent(), "VariableDialog.error.InvalidVarName");
        }

        // The kind may change, for example from schema type to schema element, but not to or from
        // message kind or a message part type.
        if (this.editedVariable != null 
        && this.editedVariable.getVariableType().getKind() != this.selectedType.getKind()) { 
            if (editedVariable.getVariableType().isOfMessageKind() 
            || this.selectedType.isOfMessageKind()
            || editedVariable.getVariableType() instanceof MessagePartType) {
                return showError(null, "VariableDialog.error.CannotChangeToOrFromMessageKind");
            }
        }
        
        // A default value is parsed only when the default-value option is checked, or for a global
        // variable with a fixed value. Otherwise defaultValuePropertyToBeSaved stays as it was.
        if ((this.useDefaultValueCB.isSelected()
        || this.isGlobalVariable.isSelected() && this.isGlobalVariableFixedValue.isSelected())) {
        	
            // The property class comes from the base type of the selected type. Complex types give
            // an XMLDocumentProperty, which is parsed as a document below; all other types are set
            // from text.
            String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(this.selectedType.getBaseType());
            String subType = defaultValueXmlPanel.getDataMimeType();

            IBISProperty defaultValueProperty = PropertyFactory.createProperty(valuePropertyType);

            defaultValueProperty.setName(newVariableName);

            if (!(defaultValueProperty instanceof XMLDocumentProperty)) {
                //only set value if no exception occurs
                try {
                	// For password properties, the value is taken from the local password field.
                	// saveData replaces it later with the text of the matching password field.
                	if(PASSWORD_TYPE.equals(valuePropertyType)) {
                		defaultValueProperty.setValue(Arrays.toString(this.variablePwdField.getPassword()));
                	} else {
                		// For Boolean properties, only true or false in any case, or an empty
                		// string, are accepted. For example, "yes" is rejected before setValue is
                		// called.
                		if (BOOLEAN.equals(valuePropertyType)) {
                			String value = defaultValueXmlPanel.getText();
                			if (!TRUE.equalsIgnoreCase(value) && !FALSE.equalsIgnoreCase(value) && !"".equals(value)) {
                				return showError(null, "VariableDialog.error.InvalidDefaultValue");
                			}
                		}
                		defaultValueProperty.setValue(defaultValueXmlPanel.getText());
                  }
                } catch (Exception exc) {
                    if (!(this.isGlobalVariable.isSelected() && !this.isGlobalVariableFixedValue.isSelected())) {
                        Tracer.error("Invalid default value:" + exc.getMessage());
                        return showError(null, "VariableDialog.error.InvalidDefaultValue");
                    }
                }
            } else if (!"text/plain".equalsIgnoreCase(subType) || !"text/html".equalsIgnoreCase(subType)) {
                try {
                    // An empty XML default value is rejected. Otherwise the panel's document must
                    // exist and have a root element, and any exception during parsing gives the
                    // same invalid-value error.
                    if (defaultValueXmlPanel.getText().equals("")) {
                        return showError(null, "VariableDialog.error.EmptyDefaultValue");
                    } else {
                        XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);
                        Document defaultValueDoc = defaultValueXmlPanel.getDocument();
                        if (defaultValueDoc == null || defaultValueDoc.getRootElement() == null){
                        	return showError(null,"VariableDialog.error.InvalidDefaultValueForAnyElement");
                        }
                        defaultValueProperty.setValue(defaultValueDoc);
                    }
                } catch (Exception exc) {                   
                	return showError(null,"VariableDialog.error.InvalidDefaultValueForAnyElement");
                }
                
            }

            // Handed to saveData, which uses it only when the default-value or fixed-value option
            // is still selected.
            this.defaultValuePropertyToBeSaved = defaultValueProperty;
        }
   
        // Runs only for a global variable that is new or renamed, because a global name must not
        // clash with a non-global variable in the server or local workflow trees, or with a
        // variable on the server.
        if (isGlobalVariable.isSelected() && (null != editedVariable &&
                !newVariableName.equals(editedVariable.getName()) ||
                null == editedVariable)) {
            WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowVariable(newVariableName);
            WorkflowTreeNode localWorkflowTreeNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowVariable(newVariableName);
            // A match found in another workflow is a conflict only if that workflow defines the
            // name as a non-global variable.
            if (serverWorkflowTreeNode != null
                    && !serverWorkflowTreeNode.getWorkflow().getVariableDefinitions().getVariableDefinition(newVariableName).isGlobalVariable()
                    || localWorkflowTreeNode != null
                    && !localWorkflowTreeNode.getWorkflow().getVariableDefinitions().getVariableDefinition(newVariableName).isGlobalVariable()) {
                return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName.other.workflows");
            }
            // The server lookup returns the name of a workflow that uses the variable. A blank
            // result passes; any exception is reported as a missing server connection. This branch
            // returns directly, so the final return true is not reached.
            try {
                String workflowName = ServerWorkflows.variableExistsOnServer(newVariableName);
                if (!StringUtil.isSet(workflowName)) {
                    return true;
                } else {
                    return showError(getCurrentNameComponent(), "VariableDialog.error.DuplicateVarName.other.workflows");
                }
            } catch (Exception ex) {
                return showError(getCurrentNameComponent(), "MissingIBISServerConnection");
            }
        }
         
        return true;
    }
    
    

    /**
     * Errors are attached to the name widget that is currently on screen, which is the combo box
     * in module-variable mode.
     */
    private JComponent getCurrentNameComponent() {
        if (moduleVariableButton.isSelected()) {
            return nameComboBox;
        }
        else {
            return nameField;
        }
    }
    
    
    /**
     * In module-variable mode the combo editor's text is read, so a typed name that is not in the
     * list is also used.
     */
    private String getCurrentVariableName() {
        return moduleVariableButton.isSelected() ?
                ((JTextField) nameComboBox.getEditor().getEditorComponent()).getText().trim() :
                nameField.getText().trim();
    }

    /**
     * Writes the dialog state into the collection. A new variable is created and put into the
     * selected scope, or an existing one is changed in place, with renaming handled in the
     * collection and in modules. Input/output flags, password and default value, and the global
     * registry are then updated. It relies on validateDialog having run first.
     */
    public VariableDefinition saveData() {
        VariableDefinition savedVariable = null;
        String newVariableName = getCurrentVariableName();
        String newVariableComment = this.commentField.getText();
        
        if (this.editedVariable == null) {
            // The definition gets the current name, type and comment. The trimmed comment is set
            // again just below.
            savedVariable = new WorkflowVariableDefinition(newVariableName, selectedType, newVariableComment);
            if(isGlobalVariable != null && isGlobalVariable.isSelected() ) {
                savedVariable.setGlobalVariable(isGlobalVariable.isSelected());
                /** set fixed mode **/
                savedVariable.setFixedValue(isGlobalVariableFixedValue.isSelected());
                ((WorkflowVariableDefinition)savedVariable).setRestrictedByWFG(false);
            }
            if(commentField.getText() != null)
            	savedVariable.setComment(commentField.getText().trim());
            // For combined definitions, a selected named scope (index above 0) gets the variable.
            // Otherwise it goes into the workflow-level definitions, matching the lookup done in
            // variableNameAlreadyExists.
            if(variables instanceof CombinedScopeVariableDefinitions) {
              CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions) variables;
              if(this.scopeComboBox != null && this.scopeComboBox.getSelectedIndex() > 0) 
                combinedScopeVarDefs.put(savedVariable, (String)this.scopeComboBox.getSelectedItem());
              else
                combinedScopeVarDefs.getWorkflowVariableDefinitions().put(savedVariable);
            }
            else
              variables.put(savedVariable);
        } else {
            String oldVariableName = this.editedVariable.getName();
            VariableType oldVariableType = this.editedVariable.getVariableType();
            // The type and comment are changed on the stored object itself, before any rename, so
            // the renamed entry carries the new type.
            this.editedVariable.setVariableType(this.selectedType);
            if(commentField.getText() != null)
              this.editedVariable.setComment(commentField.getText().trim());
            
            // After renaming in the collection, the definition is looked up by its old name. If a
            // global definition is still found, modules are renamed only when its name now equals
            // the new name ignoring case. In every other case the modules are renamed.
            if (!oldVariableName.equals(newVariableName)) {
                variables.rename(oldVariableName, newVariableName, workflow.getName());
                VariableDefinition var = variables.getVariableDefinition(oldVariableName);
                if (var != null && var.isGlobalVariable()) {
                    if (var.getName().equalsIgnoreCase(newVariableName)) {
                        VariableHelper.renameVariableInModules(oldVariableName, newVariableName, drawSurface, workflow, scope);
                    }
                } else {
                    VariableHelper.renameVariableInModules(oldVariableName, newVariableName, drawSurface, workflow, scope);
                }
            }
            // Only a change into a password or masked string type from another type updates the
            // password settings of assignments. Changing between two such types does not.
            if (XsdHelper.isISPasswordOrMaskedStringType(this.selectedType.getTypeName()) 
            && !XsdHelper.isISPasswordOrMaskedStringType(oldVariableType.getTypeName())) {
                VariableHelper.updatePasswordSettingInAssignmentsIfNeeded(newVariableName, drawSurface, workflow, scope);
            }
            
            // For non-global variables, the global, fixed-value and restriction flags are all
            // cleared, so unchecking global always leaves a local variable.
            if(isGlobalVariable != null && isGlobalVariable.isSelected()) {
                editedVariable.setGlobalVariable(isGlobalVariable.isSelected());
                /** set fixed mode **/
                editedVariable.setFixedValue(isGlobalVariableFixedValue.isSelected());
                ((WorkflowVariableDefinition)editedVariable).setRestrictedByWFG(false);
            } else {
                editedVariable.setGlobalVariable(false);
                /** set fixed mode **/
                editedVariable.setFixedValue(false);
                ((WorkflowVariableDefinition)editedVariable).setRestrictedByWFG(false);
            }
            savedVariable = this.editedVariable;
        }
        
        if (savedVariable instanceof WorkflowVariableDefinition) {
            WorkflowVariableDefinition savedWFVar = (WorkflowVariableDefinition) savedVariable;

            // Input/output flags come from the global tab's checkboxes when global is selected,
            // and from the input/output tab's checkboxes otherwise.
            if (isGlobalVariable.isSelected()) {
                savedWFVar.setInputVariable(isInputGlobalVariableCB.isSelected());
                savedWFVar.setOutputVariable(isOutputGlobalVariableCB.isSelected());
            } else {
                savedWFVar.setInputVariable(this.isInputVariableCB.isSelected());
                savedWFVar.setOutputVariable(this.isOutputVariableCB.isSelected());
            }
            /** change value of password field**/
            if (savedWFVar.getVariableType().toString().contains(PASSWORD_TYPE)
            && this.defaultValuePropertyToBeSaved != null) {
            	if (savedWFVar.isGlobalVariable()) {
            		this.defaultValuePropertyToBeSaved.setValue(String.valueOf(this.globalVariablePwdField.getPassword()));
            		 } else {
            			 this.defaultValuePropertyToBeSaved.setValue(String.valueOf(this.variablePwdField.getPassword()));
            		 }
            	}

			
			// The default value is kept when the default-value option is checked, or when a fixed
			// value was parsed. Otherwise any stored default value is removed.
			if (useDefaultValueCB.isSelected() && this.defaultValuePropertyToBeSaved != null ) {
                savedWFVar.setDefaultValue(this.defaultValuePropertyToBeSaved);	
			} else if (this.defaultValuePropertyToBeSaved != null && isGlobalVariableFixedValue.isSelected()) {
			    savedWFVar.setDefaultValue(this.defaultValuePropertyToBeSaved);
			} else {
                savedWFVar.setDefaultValue(null);
            }
			
			// Global variables are pushed to the shared registry after the default value has been
			// set, so the registry receives the final state.
			if (isGlobalVariable.isSelected()) {
				savedWFVar.setInputVariable(this.isInputGlobalVariableCB.isSelected());
                savedWFVar.setOutputVariable(this.isOutputGlobalVariableCB.isSelected());
				GlobalVariableUtil.updateGlobalVariable(savedWFVar, ""); 
			}
			// Cleared so that a later save without a new validation does not apply this value
			// again.
			this.defaultValuePropertyToBeSaved = null;			
		}
        
        return savedVariable;
    }

    /**
     * Looks up the name in the same scope that saveData would write to: the named scope when one
     * is selected, otherwise the workflow-level definitions, or the plain collection when it is
     * not combined.
     */
    private boolean variableNameAlreadyExists(String variableName) {
      if(variables instanceof CombinedScopeVariableDefinitions) {
        CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions) variables;
        if(this.scopeComboBox != null && this.scopeComboBox.getSelectedIndex() > 0) {
          return combinedScopeVarDefs.containsVariableDefinition(variableName, (String)this.scopeComboBox.getSelectedItem());
        }
        else {
          return combinedScopeVarDefs.getWorkflowVariableDefinitions().containsVariableDefinition(variableName);
        }
      }
      return this.variables.containsVariableDefinition(variableName);
    }

    /**
     * Chooses the collection or scope in the same way as variableNameAlreadyExists, so validation
     * and saving agree on the target.
     */
    private boolean isValidNewVariableName(String variableName, boolean isOfMessageKind) {
      if(variables instanceof CombinedScopeVariableDefinitions) {
        CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions) variables;
        if(this.scopeComboBox != null && this.scopeComboBox.getSelectedIndex() > 0) 
          return combinedScopeVarDefs.isValidNewVariableName(variableName, isOfMessageKind, (String)this.scopeComboBox.getSelectedItem());
        else
          return combinedScopeVarDefs.getWorkflowVariableDefinitions().isValidNewVariableName(variableName, isOfMessageKind);
      }
      return this.variables.isValidNewVariableName(variableName, isOfMessageKind);
    }
    
    public final boolean isSimpleViewVisible() {
        return this.simpleViewVisible;
    }

    /**
     * Used by callers that need one fixed type. It locks the type the same way module variables do
     * and also hides the buttons that could undo the lock.
     */
    public final void restrictTypeSelectionTo(VariableType variableType) {
        internalRestrictTypeSelectionTo(variableType);
        moduleVariableButton.setVisible(false);
        changeViewButton.setVisible(false);
    }

    /**
     * Finds a default type with the same kind and qualified name. If there is none, for example
     * for a module variable of a custom schema type, a copy is added to the combo box. The simple
     * view is then shown and both type controls are disabled.
     */
    private void internalRestrictTypeSelectionTo(VariableType variableType) {
        VariableType matchingDefaultTypeData = null;
        for (VariableType defaultTypeData : this.defaultTypes) {
            if (defaultTypeData.getKind().equals(variableType.getKind())
            && defaultTypeData.getTypeName().equals(variableType.getTypeName())) {
                matchingDefaultTypeData = defaultTypeData;
                break;
            }
        }
        if (matchingDefaultTypeData == null) { // module variable type
            matchingDefaultTypeData = variableType.copy();
            defaultTypesComboBox.addItem(matchingDefaultTypeData);
        }
        
        showSimpleTypeView();
        changeViewButton.setEnabled(false);
        defaultTypesComboBox.setSelectedItem(matchingDefaultTypeData);
        defaultTypesComboBox.setEnabled(false);
        selectedType = matchingDefaultTypeData;
        selectedTypeUpdated();
    }

    /**
     * With null, it resets the dialog for a new variable: simple view, first type and empty name.
     * Otherwise it fills every control from the definition, locks fields that must not change, and
     * selects the type in the simple view or, failing that, in the schema tree.
     */
    public final void displayVariable(VariableDefinition var) {
        this.editedVariable = var;
   
        if (var == null) {
            showSimpleTypeView();
            defaultTypesComboBox.setSelectedIndex(0);
            selectedType = (VariableType) defaultTypesComboBox.getSelectedItem();
            selectedTypeUpdated();
            this.nameField.setText("");
            return;
        }
        
        this.nameField.setText(var.getName());

        //system and message variables are not editable or renamable
        if (var.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)
        || var.getVariableType().isMessagePart()) {
            this.nameField.setEnabled(false);
        }

        moduleVariableButton.setVisible(false);
        
        this.commentField.setText(var.getComment());
        if (var instanceof WorkflowVariableDefinition) {
            WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition)var;
            this.isInputVariableCB.setSelected(wfVarDef.isInputVariable());
            // A non-global variable gets a disabled global checkbox. For a global one, setSelected
            // fires the checkbox listener, which builds the global settings tab; that tab creates
            // the global checkboxes used in the next lines.
            if (!wfVarDef.isGlobalVariable()) {
            isGlobalVariable.setEnabled(false);}
            if (wfVarDef.isGlobalVariable()) {
                this.isGlobalVariable.setSelected(wfVarDef.isGlobalVariable());
                if(this.isGlobalVariable.isSelected()) {
                    isGlobalVariable.setEnabled(false);
                }
                this.isInputGlobalVariableCB.setSelected(wfVarDef.isInputVariable());
                this.isOutputGlobalVariableCB.setSelected(wfVarDef.isOutputVariable());
                this.isInputGlobalVariableCB.setEnabled(false);
                this.isOutputGlobalVariableCB.setEnabled(false);
                this.isGlobalVariableFixedValue.setSelected(wfVarDef.isFixedValue());
                
                if (wfVarDef.getUsedInModulesNames().size() > 0) {
                    String moduleNames = "";
                    for (String moduleName:wfVarDef.getUsedInModulesNames()) {
                        moduleNames = moduleNames.concat(", "+moduleName);
                    }
                    moduleNames = moduleNames.substring(1);
                }
                
            }
            // When a default value is stored, the option is checked and the value is shown. A
            // stored document is cloned, so editing in the panel does not change the stored
            // property. Password types go to the password field that matches the global flag, and
            // all other values go to the XML panel as text.
            if (wfVarDef.getDefaultValue() != null) {
                useDefaultValueCB.setSelected(true);
                if (wfVarDef.getDefaultValue() instanceof XMLDocumentProperty) {
                    XMLDocumentProperty xmlProperty = (XMLDocumentProperty) wfVarDef.getDefaultValue();
                    defaultValueXmlPanel.setDocument((Document) xmlProperty.documentValue().clone());
                } else {                                         
                    if (wfVarDef.getVariableType().toString().contains("password")) {
                    	if (wfVarDef.isGlobalVariable())
                    	this.globalVariablePwdField.setText(wfVarDef.getDefaultValue().getStringValue());
                    	else
                     	this.variablePwdField.setText(wfVarDef.getDefaultValue().getStringValue());
                    } else {
                    	defaultValueXmlPanel.setText(wfVarDef.getDefaultValue().getStringValue());
                    }
                }
            } else {  
            	useDefaultValueCB.setSelected(false);
            }
            this.isOutputVariableCB.setSelected(wfVarDef.isOutputVariable());
        } else {
        this.isInputVariableCB.setEnabled(false);
        this.isOutputVariableCB.setEnabled(false);
        }
        
        // Same kind-and-name match as in internalRestrictTypeSelectionTo. When there is no match,
        // the stored type is shown in the schema tree instead.
        VariableType matchingDefaultTypeData = null;
        for (VariableType defaultTypeData : this.defaultTypes) {
            if (defaultTypeData.getKind().equals(var.getVariableType().getKind())
            && defaultTypeData.getTypeName().equals(var.getVariableType().getTypeName())) {
                matchingDefaultTypeData = defaultTypeData;
                break;
            }
        }
        // Labelled block for global variables. If the global registry records no module usage, the
        // modules of this workflow are scanned, from the server tree or else the local tree. The
        // first module that uses the name locks the type controls and the fixed-value option, and
        // break findModule leaves the block. Recorded usage locks them at once.
        findModule:  if (isGlobalVariable.isSelected()) {
            WorkflowVariableDefinition vdef = (WorkflowVariableDefinition) GlobalVariableUtil.getGlobalVariableDefinitions().getVariableDefinition(editedVariable.getName()); 
            if (vdef.getUsedInModulesNames().isEmpty() && vdef.getUsedWithInModules().isEmpty()) {            
                I_Workflow workflowData;
                if (BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflow.getName()) != null) {
                    workflowData = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflow.getName()).getWorkflow();
                    for (Object moduleObject :  workflowData.getModules()) {
                        I_WorkflowModule module = (I_WorkflowModule) moduleObject;
                        if (module.getUsedVariableNames().contains(editedVariable.getName())) {
                            this.defaultTypesComboBox.setEnabled(false);
                            this.extendedVariableTypeSelector.setEnabled(false);
                            this.isGlobalVariableFixedValue.setEnabled(false);
                            break findModule;
                        }
                    }
                } else if (BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflow.getName()) != null){
                    workflowData = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflow.getName()).getWorkflow();
                    for (Object moduleObject :  workflowData.getModules()) {
                        I_WorkflowModule module = (I_WorkflowModule) moduleObject;
                        if (module.getUsedVariableNames().contains(editedVariable.getName())) {
                            this.defaultTypesComboBox.setEnabled(false);
                            this.extendedVariableTypeSelector.setEnabled(false);
                            this.isGlobalVariableFixedValue.setEnabled(false);
                            break findModule;
                        }
                    }
                } 
            } else {
                this.defaultTypesComboBox.setEnabled(false);
                this.extendedVariableTypeSelector.setEnabled(false);
                this.isGlobalVariableFixedValue.setEnabled(false);
            }
        }  
        if (matchingDefaultTypeData != null) {
            showSimpleTypeView();
            defaultTypesComboBox.setSelectedItem(matchingDefaultTypeData);
            selectedType = matchingDefaultTypeData;
            selectedTypeUpdated();
        } else {
            showExtendedTypeView();
            // selectType returns false when the stored type is not in the schemas. The type is
            // then cleared, so validateDialog asks for a type, and a warning names the missing
            // element, type or message.
            if (!this.extendedVariableTypeSelector.selectType(var.getVariableType().getTypeName(), var.getVariableType().getKind())) {
                this.typeField.setText("");
                selectedType = null;
                selectedTypeUpdated();
                Tracer.error("TypePath not found for variable '" +
                    var.getName() + "' (type '" + var.getVariableType().getTypeName() + ")");

                if (var.getVariableType().isOfSchemaElementKind()) {
                    IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.SchemaElementNotFound",
                        new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
                } else if (var.getVariableType().isOfSchemaTypeKind()) {
                    IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.SchemaTypeNotFound",
                      new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
                } else if (var.getVariableType().isOfMessageKind()) {
                    IBISMessage.getInstance().showWarning(this, getLangString("VariableDialog.error.MessageTypeNotFound",
                            new String[] {XmlUtil.getQNameString(var.getVariableType().getTypeName())}));
                }
            }
        }
    }
    
    
    /**
     * Writes to whichever name widget is shown. In module-variable mode this selects the name in
     * the combo box.
     */
    public void setVariableNameFieldContent(String name) {
        if (moduleVariableButton.isSelected()) {
            nameComboBox.setSelectedItem(name);
        }
        else {
            nameField.setText(name);
        }
    }
    
    
    public void useDefaultVariableName() {
        setVariableNameFieldContent(getDefaultVariableName());
    }
    
    
    /**
     * Builds a name from the type's local part and appends a counter until it is free in the
     * collection. For example, with "int" and "int1" taken, "int" becomes "int1", then "int2",
     * which is returned. It returns an empty string when no type is selected.
     */
    protected String getDefaultVariableName() {
        if (selectedType == null) {
            return "";
        } else {
            String defaultName = selectedType.getTypeName().getLocalPart();
            int i = 1;
            while (this.variables.containsVariableDefinition(defaultName)) {
                defaultName = selectedType.getTypeName().getLocalPart() + i;
                i++;
            }

            return defaultName;
        }
    }

    /**
     * Disabling tab 1 also makes selectedTypeUpdated stop adapting the default-value panel.
     */
    public void hideInputOutputFlags() {
    this.mainTabbedPane.setEnabledAt(1, false);
    }

    /**
     * Adapts the panel only when there are exactly two tabs and tab 1 is enabled. After the global
     * tab replaces the input/output tab there are still two tabs; when a named scope removes the
     * input/output tab there is one, and the step is skipped.
     */
    private void selectedTypeUpdated() {
           
        int tabSize = this.mainTabbedPane.getComponentCount();
        
        if(tabSize == 2  && this.mainTabbedPane.isEnabledAt(1)) {
                adaptDefaultValueXmlPanelToSelectedType();
        }
    }

    /**
     * Shows either the password field or the XML panel for the current type. The password field is
     * chosen for any type whose text contains "password". The global tab's field is used for
     * global variables, but when the workflow scope (index 0) is selected, the last block applies
     * the same choice to the local password field.
     */
    private void updateTypePassword() {
    	
    	if(isGlobalVariable.isSelected()){
    		if(this.selectedType.toString().contains("password")) {
        		this.globalVariablePwdField.setVisible(true);
        		defaultValueXmlPanel.setVisible(false);
        	}
    		else{
    			this.globalVariablePwdField.setVisible(false);
    			defaultValueXmlPanel.setVisible(true);
    		}
    		}
    	else if(this.selectedType.toString().contains("password")) {
    		this.variablePwdField.setVisible(true);
    		defaultValueXmlPanel.setVisible(false);
    	}
    	
    	else{
    		this.variablePwdField.setVisible(false);
    		defaultValueXmlPanel.setVisible(true);
    	}
    	
    	if(this.scopeComboBox != null && this.scopeComboBox.getSelectedIndex() == 0){
        	if(this.selectedType.toString().contains("password")) {
        		this.variablePwdField.setVisible(true);
        		defaultValueXmlPanel.setVisible(false);}
        	else{
        		this.variablePwdField.setVisible(false);
        		defaultValueXmlPanel.setVisible(true);
        	}
        }
    }
    
    /**
     * A complex type needs the tree view of the XML panel. When switching to it, any plain text is
     * parsed into a document, or an empty document is used if parsing fails. When a simple type
     * follows a complex one, the panel is reset to empty text.
     */
    private void adaptDefaultValueXmlPanelToSelectedType() {
        boolean xmlViewNeeded = (this.selectedType != null) && (!this.selectedType.isSimpleType());
        boolean xmlViewActive = (this.defaultValueXmlPanel.getView().equals("tree"));

        if (xmlViewNeeded && !xmlViewActive) {
            Document documentToShow = null;
            String currentStringValue = (String) this.defaultValueXmlPanel.getData("text/plain");
            if (currentStringValue != null && currentStringValue.length() > 0) {
                try {
                    documentToShow = XmlUtil.getDocument(currentStringValue.getBytes());
                } catch (VelnonexException ex) {
                    documentToShow = DocumentHelper.createDocument();
                }
            } else {
                documentToShow = DocumentHelper.createDocument();
            }
            defaultValueXmlPanel.setDocument(documentToShow);
        } else if (!xmlViewNeeded && xmlViewActive) {
            this.defaultValueXmlPanel.setData("", MimeTypes.textMimeType);
        }
    }

    /**
     * Tab 0 is the general tab and tab 1 the input/output tab. The global and scope listeners and
     * hideInputOutputFlags all work on index 1.
     */
    @Override
    protected JComponent createInputPane() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        //create tab pane
        this.mainTabbedPane = IBISComponentFactory.createTabbedPane(SwingConstants.TOP).withName("VariableDefiniton");

        JPanel generalTabPanel = createGeneralTabPanel();
        this.mainTabbedPane.add(BasePanel.getLangString("VariableDialog.Tab.General"), generalTabPanel);

        this.mainTabbedPane.add(BasePanel.getLangString(INPUT_OUTPUT_TAB_KEY),
            creatWFInputOutputTabPanel());
        mainPanel.add(this.mainTabbedPane);
        return mainPanel;
    }

    /**
     * The schema tree is built from all workflow schemas but hidden until the extended view is
     * chosen. The view switches change the dialog height by its preferred height.
     */
    private final JPanel createGeneralTabPanel() {
        JPanel generalTabPanel = new JPanel(new BorderLayout());
        generalTabPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        List<SchemaWrapper> allSchemas = SchemaHelper.getAllSchemas(workflow, schemas, true);
        this.extendedVariableTypeSelector = new VariableTypeSelector(allSchemas);
        this.extendedVariableTypeSelector.addTypeTreeSelectionListener(new VariableTypesTreeSelectionListener());
        this.extendedVariableTypeSelector.setPreferredSize(new Dimension(485, 215));
        this.extendedVariableTypeSelector.setVisible(false);
        generalTabPanel.add(createVariableNameAndTypePanel(), BorderLayout.NORTH);
        generalTabPanel.add(this.extendedVariableTypeSelector, BorderLayout.CENTER);        
        return generalTabPanel;
    }
    
    /**
     * Adds the rows in a fixed order: global checkbox, name, module-variable panel, optional
     * scope, type, then comment label and comment panel. The view switches rely on the last rows
     * being type and comment.
     */
    private final JPanel createVariableNameAndTypePanel() {

        this.variableNameAndTypePanel = new JPanel(new PropertyLayout());
        this.variableNameAndTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        //isGlobalVariable CB
        this.isGlobalVariable = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isGlobalVariable")).withName("GlobalVariable");
        // The global option is offered only for technical workflows that are not marked as a BPD
        // companion.
        if(!"technical".equals(this.workflow.getType()) || "true".equals(this.workflow.getMetadata().getProperty("BPD companion"))) {
            this.isGlobalVariable.setSelected(false);
            this.isGlobalVariable.setEnabled(false);
        }
        // Selecting global adds the global settings tab and then removes tab 1, so the new tab
        // moves to index 1. Deselecting removes it and creates a new input/output tab; new
        // checkboxes and a new XML panel replace the old ones, and their earlier state is lost.
        this.isGlobalVariable.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                
                if (isGlobalVariable.isSelected()) 
                {
                    mainTabbedPane.add(BasePanel.getLangString("VariableDialog.Tab.GlobalVariableSettings"), createGlobalVariableSettingsTabPanel());
                    globalVariablePanel.setEnabled(isGlobalVariable.isSelected());
                    moduleVariableButton.setEnabled(false);
                    
                    //Delete WF input/Output tab
                    mainTabbedPane.remove(1);
                    if(selectedType.toString().contains("password")) {
                		globalVariablePwdField.setVisible(true);
                		defaultValueXmlPanel.setVisible(false);}
                	else{
                		globalVariablePwdField.setVisible(false);
                		defaultValueXmlPanel.setVisible(true);
                	}                                  
                }
                	if (!isGlobalVariable.isSelected()) {
                        moduleVariableButton.setEnabled(true);
                        mainTabbedPane.remove(1);
            
                        mainTabbedPane.add(BasePanel.getLangString(INPUT_OUTPUT_TAB_KEY), creatWFInputOutputTabPanel());
                        
                        if(selectedType.toString().contains("password")) {
                    		variablePwdField.setVisible(true);
                    		defaultValueXmlPanel.setVisible(false);}
                    	else{
                    		variablePwdField.setVisible(false);
                    		defaultValueXmlPanel.setVisible(true);	
                    	}
                    }
                
            }
        });
        
         
        this.globalVariablePanel = DialogPanel.createBoxLayoutPanel(isGlobalVariable);
        this.variableNameAndTypePanel.add(this.globalVariablePanel, "FullRow");
        nameField = IBISComponentFactory.createTextField().withName("VariableName");
        nameField.setPreferredSize(new Dimension(370, nameField.getPreferredSize().height));
        
        nameComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("VariableNames");
        nameComboBox.setEditable(true);
        
        moduleVariableButton = IBISComponentFactory.createToggleButton(VariableDefinitionsListCellRenderer.MODULE_VARIABLE_ICON)
            .withName("ModuleVariable");
        moduleVariableButton.setBorder(new EmptyBorder(1, 1, 1, 1));
        moduleVariableButton.setUI(new BlueishButtonUI());
        moduleVariableButton.setToolTipText(BasePanel.getLangString("VariableDialog.ModuleVariable"));
        moduleVariableButton.setEnabled(true);
        // Swing fires the item listener below before this action listener. checkBoxStatus is
        // therefore saved while the global checkbox is still enabled. On leaving, the name that
        // the item listener copied back from the combo box is cleared here.
        moduleVariableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                boolean selected = buttonModel.isSelected();
                if (selected) {
                    isGlobalVariable.setEnabled(false);
                } else {
                    isGlobalVariable.setEnabled(checkBoxStatus);
                    nameField.setText("");
                }
            }
        });
        
        this.variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.VariableName")));
        // The assignment variant shows only the name field, without the module-variable toggle.
        if (isWFCEditVariableDialog) {
            namePanel = DialogPanel.createBoxLayoutPanel(nameField);
        } else {
            namePanel = DialogPanel.createBoxLayoutPanel(nameField, moduleVariableButton);
          }
        
        this.variableNameAndTypePanel.add(namePanel);
        
        // The module panel fires a property change whenever its module or filter selection
        // changes. The name combo box is then refilled with the variable names of the selected
        // module, after filtering.
        final ModuleVariablesPanel moduleVariablePanel = new ModuleVariablesPanel();
        moduleVariablePanel.setVisible(false);
        moduleVariablePanel.addPropertyChangeListener(ModuleVariablesPanel.MODULE_VARIABLES_LIST_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                nameComboBox.removeAllItems();
                ModuleData selectedModuleData = moduleVariablePanel.getSelectedModuleData();
                if (selectedModuleData != null) {
                    for (WorkflowVariableDefinition varDef : moduleVariablePanel.getModuleVariableDefinitions(selectedModuleData)) {
                        nameComboBox.addItem(varDef.getName());
                    }
                }
            }
        });
        // Choosing a known module variable locks the type to that variable's type. Typed names
        // that match no module variable leave the type unchanged.
        nameComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (nameComboBox.getSelectedItem() != null) {
                    WorkflowVariableDefinition moduleVariableDefinition = moduleVariablePanel.
                        getModuleVariableDefinition(nameComboBox.getSelectedItem().toString());
                    if (moduleVariableDefinition != null) {
                        internalRestrictTypeSelectionTo(moduleVariableDefinition.getVariableType());
                    }
                }
            }
        });
         
        JPanel moduleVariableWrapperPanel = new JPanel(new BorderLayout());
        moduleVariableWrapperPanel.add(moduleVariablePanel, BorderLayout.CENTER);
        this.variableNameAndTypePanel.add(moduleVariableWrapperPanel, "FullRow");
        // Swaps the widget at index 0 of namePanel between nameField and nameComboBox, carrying
        // the text across. It forces the simple view first, disables the type controls while
        // module mode is on, and changes the dialog height by the module panel's height.
        moduleVariableButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                variableNameAndTypePanel.invalidate();
                variableNameAndTypePanel.setMinimumSize(variableNameAndTypePanel.getSize());
                if (moduleVariableButton.isSelected() && !isSimpleViewVisible()) {
                    changeViewButton.doClick(); 
                }
                defaultTypesComboBox.setEnabled(!moduleVariableButton.isSelected());
                changeViewButton.setEnabled(!moduleVariableButton.isSelected());
                moduleVariablePanel.setVisible(moduleVariableButton.isSelected());
                namePanel.remove(0);
                if (moduleVariableButton.isSelected()) {
                    checkBoxStatus = isGlobalVariable.isEnabled();
                    if (nameField.getText().length() > 0) { 
                        nameComboBox.setSelectedItem(nameField.getText()); 
                    } 
                    namePanel.add(nameComboBox, 0);
                    setSize(new Dimension((int) VariableDefinitionDialog.this.getSize().getWidth(), 
                        (int) (VariableDefinitionDialog.this.getSize().getHeight() + moduleVariablePanel.getPreferredSize().getHeight())));
                } else { 
                    nameField.setText(((JTextField) nameComboBox.getEditor().getEditorComponent()).getText());
                    namePanel.add(nameField, 0);
                    setSize(new Dimension((int) VariableDefinitionDialog.this.getSize().getWidth(), 
                        (int) (VariableDefinitionDialog.this.getSize().getHeight() - moduleVariablePanel.getPreferredSize().getHeight())));
                }
            }
        });
        // The scope row appears only when the combined definitions have at least one scope name.
        // Index 0 is a label for the workflow scope, followed by the scope names in their given
        // order. Whenever the row exists, the global option is disabled.
        if (this.variables instanceof CombinedScopeVariableDefinitions){
          CombinedScopeVariableDefinitions combinedScopeVarDefs = (CombinedScopeVariableDefinitions) this.variables;
          List<String> scopeNames = combinedScopeVarDefs.getScopeNames();
          if (!scopeNames.isEmpty()) {
            this.variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.Scope")));
            List<String> workflowScopeNames = new ArrayList<String>();
            workflowScopeNames.add(getLangString("VariableDialog.WorkflowScope"));//Workflow scope
            workflowScopeNames.addAll(scopeNames);
            this.scopeComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(workflowScopeNames).withName("ScopeVariables");
            this.scopeComboBox.addItemListener(new ItemListener(){
              public void itemStateChanged(ItemEvent e) {
                  // Only SELECTED events are handled, so each change runs once. A named scope
                  // clears the input/output choices and removes tab 1. Returning to the workflow
                  // scope adds a new input/output tab. The global checkbox stays disabled either
                  // way.
                  if (e.getStateChange() == ItemEvent.SELECTED){
                    boolean inputOutputEnabled = scopeComboBox.getSelectedIndex() == 0 && scopeComboBox.isEnabled();
                    setInputOutputFieldsEnabled(inputOutputEnabled);
                    if(scopeComboBox.getSelectedIndex() > 0){
                      clearInputOutputOptions();
                      if (mainTabbedPane.getComponentCount() > 1)
                        mainTabbedPane.remove(1);
                    }
                    else{
                      mainTabbedPane.add(BasePanel.getLangString(INPUT_OUTPUT_TAB_KEY), creatWFInputOutputTabPanel());
                      setInputOutputFieldsEnabled(inputOutputEnabled);
                     }
                   isGlobalVariable.setEnabled(false);    
                  }
              }
            });
          this.variableNameAndTypePanel.add(this.scopeComboBox);
          this.isGlobalVariable.setSelected(false);
          this.isGlobalVariable.setEnabled(false);
          }
        }  
        // Read-only field that shows the qualified name of the type picked in the schema tree.
        this.typeField = IBISComponentFactory.createTextField().withName("VariablesType");
        this.typeField.setEditable(false);

        this.changeViewButton = IBISComponentFactory
        		.createToggleButton(getLangString("VariableDialog.ToExtendedType")).withName("ChangeView");
        this.changeViewButton.setMargin(new Insets(2, 2, 2, 2));
        isfirstClick = true;
        this.changeViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeTypeView();
            }
        });
        
        // In the assignment variant with type "To", the type must stay as it is, so the combo box
        // is disabled.
        this.defaultTypesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(this.defaultTypes).withName("DefaultVariableTypes");
        if(isWFCEditVariableDialog && "To".equalsIgnoreCase(this.assignmentType)) {
        	this.defaultTypesComboBox.setEnabled(false);       	
        }
        // Only SELECTED is handled, because a change also fires DESELECTED for the old item. The
        // default-value panel and the password field visibility follow the new type.
        this.defaultTypesComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selectedType = (VariableType) defaultTypesComboBox.getSelectedItem();
                    selectedTypeUpdated();
                    updateTypePassword();
                }
            }
        });


        this.defaultTypesComboBox.setRenderer(new DefaultTypesComboBoxRenderer());
        this.variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.VariableType")));
       
        // The assignment variant has no change-view button, so the schema tree cannot be reached
        // there.
        JPanel typePanel;
        if (isWFCEditVariableDialog) {
        	typePanel = DialogPanel.createBoxLayoutPanel(this.defaultTypesComboBox);
        } else {
          typePanel = DialogPanel.createBoxLayoutPanel(this.defaultTypesComboBox, this.changeViewButton);
        }
        this.variableNameAndTypePanel.add(typePanel);
        this.variableNameAndTypePanel.add(new JLabel(getLangString("VariableDialog.VariableComment")), BorderLayout.NORTH);
        this.commentField = IBISComponentFactory.createTextArea().withName("VariableComment");
        this.commentField.setRows(10); 
        this.commentField.setHint("Optional");
        this.commentField.setLineWrap(true);
        this.commentField.setWrapStyleWord(true);
        this.commentPanel = new JPanel(new BorderLayout());
        this.commentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        JScrollPane scroll=new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setViewportView(this.commentField);
        this.commentPanel.add(scroll);
        this.variableNameAndTypePanel.add(this.commentPanel);
        return this.variableNameAndTypePanel;
    }

    /**
     * isInputVariableCB must exist before createDefaultValuePanel runs, because that method adds
     * it to the panel. Unchecking input clicks off the default-value option, which clears the
     * value, and keeps that option disabled.
     */
    private JPanel creatWFInputOutputTabPanel() {
            
        this.wfInputOutputPanel = new JPanel(new BorderLayout());
        this.wfInputOutputPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));            
        this.isInputVariableCB = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isInputVariable")).withName("InputVariable");
        this.isInputVariableCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent e){
        	if(!isInputVariableCB.isSelected() && useDefaultValueCB.isSelected())
        		useDefaultValueCB.doClick();
            useDefaultValueCB.setEnabled(isInputVariableCB.isSelected());
        }});
        this.wfInputOutputPanel.add(createDefaultValuePanel(), BorderLayout.CENTER);
        
        return this.wfInputOutputPanel;
    }
    
    /**
     * Builds new global settings components each time it is called and sets defaultValueXmlPanel
     * to a new panel. The value panel stays disabled until the fixed-value option is checked.
     * Checking it clears and disables the global input/output flags; unchecking it empties the
     * value.
     */
    private JPanel createGlobalVariableSettingsTabPanel() {
        this.globalVariableValuePanel = new JPanel();
        this.globalVariableValuePanel.setLayout(new BoxLayout(this.globalVariableValuePanel, BoxLayout.PAGE_AXIS));
        this.globalVariableValuePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            
        this.globalEditableTextPanel = new JPanel();
        this.globalEditableTextPanel.setLayout(new BoxLayout(globalEditableTextPanel, BoxLayout.PAGE_AXIS)); 
        this.globalEditableTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        
        this.globalInputOutputPanel = new JPanel();  
        this.globalInputOutputPanel.setLayout(new BoxLayout(globalInputOutputPanel, BoxLayout.PAGE_AXIS));
        this.globalInputOutputPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        
        this.globalVariablePwdField = IBISComponentFactory.createPasswordField().withName("GlobalVariablePassword");
        this.globalVariablePwdField.setBorder(BorderFactory.createEmptyBorder(5, 0, 3, 0));
        
        this.isGlobalVariableFixedValue = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isGlobalVariableFixedValue")).withName("GlobalVariableFixedValue");
        this.isGlobalVariableFixedValue.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
            
        this.isGlobalVariableFixedValue.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent e){
            if((isGlobalVariableFixedValue.isSelected())) {
                isInputGlobalVariableCB.setEnabled(false);
                defaultValueXmlPanel.setEnabled(true);
                isInputGlobalVariableCB.setSelected(false);
                isOutputGlobalVariableCB.setEnabled(false);
                isOutputGlobalVariableCB.setSelected(false);
                }
            else {
            	defaultValueXmlPanel.clear();
            	defaultValueXmlPanel.setText("");
            	defaultValueXmlPanel.setEnabled(false);
            	isInputGlobalVariableCB.setEnabled(true);
                isOutputGlobalVariableCB.setEnabled(true);
            	
            }
        }});
        
        this.globalVariableValuePanel.add(this.isGlobalVariableFixedValue, BorderLayout.NORTH);
        
        this.defaultValueXmlPanel = new XmlPanel(getLangString("VariableDialog.DefaultValue"));
        this.defaultValueXmlPanel.addPopup(createSampleDefaultValueMenuItem(), 1);
        XmlPanelUtil.addRepositoryLoader(defaultValueXmlPanel);
        XmlPanelUtil.addClipboardLoader(defaultValueXmlPanel);
        defaultValueXmlPanel.getLoaderMenu().addSeparator();
        XmlPanelUtil.addURLLoader(defaultValueXmlPanel);
        this.defaultValueXmlPanel.setEnabled(false);
        this.defaultValueXmlPanel.setVisible(true);
        
        this.globalVariableValuePanel.add(this.isGlobalVariableFixedValue);
        this.globalEditableTextPanel.add(this.defaultValueXmlPanel);
        
        this.globalEditableTextPanel.add(this.globalVariablePwdField);
        
        this.globalVariableValuePanel.add(this.globalEditableTextPanel, BorderLayout.CENTER);
        
        this.globalVariablePwdField.setVisible(false);
        
        this.isInputGlobalVariableCB = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isInputVariable")).withName("InputVariable");
        this.isOutputGlobalVariableCB = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isOutputVariable")).withName("OutputVariables");
        
        this.globalInputOutputPanel.add(this.isInputGlobalVariableCB);
        this.globalInputOutputPanel.add(this.isOutputGlobalVariableCB);       
        this.globalVariableValuePanel.add(this.globalInputOutputPanel, BorderLayout.SOUTH);
        
        this.globalVariablePanel.setEnabled(false);
        
        return this.globalVariableValuePanel;                       
    }
    
    /**
     * Builds the default-value area of the input/output tab. Both the password field and the
     * default-value option start disabled, and the option is enabled only through the input
     * checkbox listener.
     */
    private JPanel createDefaultValuePanel()
    {        
        JPanel defaultValuePanel = new JPanel(new BorderLayout());
        defaultValuePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        defaultValuePanel.setPreferredSize(new Dimension(410, 85));
        
        this.variablePwdField = IBISComponentFactory.createPasswordField().withName("VariablePassword");
        this.variablePwdField.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        this.variablePwdField.setEnabled(false);
        this.isOutputVariableCB = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.isOutputVariable")).withName("OutputVariables");
        this.useDefaultValueCB = IBISComponentFactory.createCheckBox(getLangString("VariableDialog.useDefaultValue")).withName("UseDefaultValue");
        this.useDefaultValueCB.setEnabled(false);
        // Turning the default value off also clears the XML panel and the password field, so an
        // unchecked option leaves no value behind.
        this.useDefaultValueCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent e){            	
            if(useDefaultValueCB.isSelected()) {
                defaultValueXmlPanel.setEnabled(true);
                variablePwdField.setEnabled(true);
            } else {
                defaultValueXmlPanel.clear();
                defaultValueXmlPanel.setEnabled(false);
                variablePwdField.setText("");
                variablePwdField.setEnabled(false);
            }
        }});

        this.varInputOutputPanel = new JPanel();  
        this.varInputOutputPanel.setLayout(new BoxLayout(varInputOutputPanel, BoxLayout.PAGE_AXIS));
        this.varInputOutputPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        
        this.varEditableTextPanel = new JPanel();        
        this.varEditableTextPanel.setLayout(new BoxLayout(varEditableTextPanel, BoxLayout.PAGE_AXIS));
        this.varEditableTextPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        
        this.varInputOutputPanel.add(this.isInputVariableCB, BorderLayout.NORTH);
        this.varInputOutputPanel.add(this.useDefaultValueCB, BorderLayout.NORTH);
        defaultValuePanel.add(this.varInputOutputPanel, BorderLayout.NORTH);            
        this.varEditableTextPanel.add(this.variablePwdField);
        this.variablePwdField.setVisible(false);
                       
        //add sample defaultvalue popup entry
        this.defaultValueXmlPanel = new XmlPanel(getLangString("VariableDialog.DefaultValue"));
        defaultValueXmlPanel.addPopup(createSampleDefaultValueMenuItem(), 1);
        XmlPanelUtil.addRepositoryLoader(defaultValueXmlPanel);
        XmlPanelUtil.addClipboardLoader(defaultValueXmlPanel);
        defaultValueXmlPanel.getLoaderMenu().addSeparator();
        XmlPanelUtil.addURLLoader(defaultValueXmlPanel);
        this.defaultValueXmlPanel.setVisible(true);
        this.defaultValueXmlPanel.setEnabled(false);
        this.varEditableTextPanel.add(this.defaultValueXmlPanel);
        this.varEditableTextPanel.add(this.isOutputVariableCB);
                
        defaultValuePanel.add(this.varEditableTextPanel, BorderLayout.CENTER);
        
        return defaultValuePanel;
    }
    

    

    /**
     * Context menu entry in the XML panel that fills it with a sample document for the selected
     * type.
     */
    private JMenuItem createSampleDefaultValueMenuItem() {
        ImageIcon newIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
        return ISMenu.createCommandMenuItem(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadSampleDefaultValue();
                }
            }, "VariableDialog.DefaultValue.CreateSampleForType", newIcon);
    }

    /**
     * Looks up the schema part of the selected type across all workflow schemas. The panel changes
     * only when a type is selected, a schema part is found and a sample document is produced.
     */
    void loadSampleDefaultValue() {
        if (this.selectedType != null) {
            XsdBit xsdBit = this.selectedType.getXsdBit(SchemaHelper.getAllSchemas(workflow, true));
            if (xsdBit != null) {
                Document sampleContent = XsdHelper.createSampleDocForType(xsdBit, null);
                if (sampleContent != null) {
                    this.defaultValueXmlPanel.setDocument(sampleContent);
                }
            }
        }
    }

    /**
     * Enables or disables every component in the input/output tab. It then shows the password
     * field for password types, and the XML panel otherwise, but only when enabled is true; when
     * it is false the other component is shown.
     */
    private void setInputOutputFieldsEnabled(boolean enabled) {
        ComponentUtils.setEnableComponents(this.wfInputOutputPanel, enabled);
    	if(this.selectedType.toString().contains("password")) {
    		variablePwdField.setEnabled(enabled);
    		defaultValueXmlPanel.setVisible(!enabled);
    		variablePwdField.setVisible(enabled);
    	} else {
    		defaultValueXmlPanel.setEnabled(enabled);
    		defaultValueXmlPanel.setVisible(enabled);
    		variablePwdField.setVisible(!enabled);
    	}
        
    }

    /**
     * Resets the input/output choices and the default value. The global settings are touched only
     * while the global checkbox is enabled.
     */
    private void clearInputOutputOptions() {
        this.isInputVariableCB.setSelected(false);
        this.isOutputVariableCB.setSelected(false);
        this.useDefaultValueCB.setSelected(false);
        this.variablePwdField.setText("");
        if (this.isGlobalVariable.isEnabled()) {
            this.isGlobalVariable.setSelected(false);
            this.isGlobalVariableFixedValue.setSelected(false);
            this.globalVariablePwdField.setText("");
        }
        this.defaultValueXmlPanel.clear();
    }

    /**
     * Switches views. Going to the tree selects the current type in it. Going back tries to select
     * the type in the combo box; a type that is not in the list, such as a schema type picked in
     * the tree, is appended first.
     */
    void changeTypeView() {
        Tracer.debug("changeTypeView()");
        
        //set selected type
        if (isSimpleViewVisible()) {
            showExtendedTypeView();
            if (selectedType != null) {
                this.extendedVariableTypeSelector.selectType(selectedType.getTypeName(), selectedType.getKind());
            }
        } else {
            showSimpleTypeView();
            if (selectedType != null) {
                this.defaultTypesComboBox.setSelectedItem(selectedType);   
                // A non-editable JComboBox ignores setSelectedItem for an item that is not in its
                // list, so this comparison shows whether the type was missing.
                if (!this.defaultTypesComboBox.getSelectedItem().equals(selectedType)){
                    this.defaultTypesComboBox.addItem(selectedType);
                    this.defaultTypesComboBox.setSelectedItem(selectedType);
                }
            }     
            selectedType = (VariableType) this.defaultTypesComboBox.getSelectedItem();
            selectedTypeUpdated();
        }       
        
        
    }

    /**
     * Replaces the last row (the extended type row) with the combo box row and a single comment
     * row. It hides the tree and reduces the dialog height by the tree's preferred height.
     */
    private void showSimpleTypeView() {
        if (!isSimpleViewVisible()) {
        	this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
            this.namePanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            JPanel typePanel = DialogPanel.createBoxLayoutPanel(this.defaultTypesComboBox, this.changeViewButton);
            typePanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));            
            this.variableNameAndTypePanel.add(typePanel);     
            this.variableNameAndTypePanel.add(
            	DialogPanel.createBoxLayoutPanel(new JLabel(getLangString("VariableDialog.VariableComment")), this.commentPanel), "FullRow");
            this.extendedVariableTypeSelector.setVisible(false);
            this.simpleViewVisible = true;
            setSize(new Dimension((int) getSize().getWidth(),
                (int) (getSize().getHeight() - this.extendedVariableTypeSelector.getPreferredSize().getHeight())));
            this.changeViewButton.setSelected(false);
        }
    }

    /**
     * Removes the trailing type and comment rows, three on the first call and two after that, adds
     * the read-only type field with the toggle, shows the tree and increases the dialog height.
     */
    private void showExtendedTypeView() {
        if (isSimpleViewVisible()) {
            if (isfirstClick){                
                this.namePanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
                this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
                this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
                this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
                isfirstClick=false;
                }
            else {
            this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
            this.variableNameAndTypePanel.remove(this.variableNameAndTypePanel.getComponentCount() - 1);
            }
            
            JPanel extendedPanel = DialogPanel.createBoxLayoutPanel(this.typeField, this.changeViewButton);
            extendedPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            this.variableNameAndTypePanel.add(extendedPanel);
            this.extendedVariableTypeSelector.setVisible(true);
            this.simpleViewVisible = false;
            setSize(new Dimension((int) getSize().getWidth(),
                (int) (getSize().getHeight() + this.extendedVariableTypeSelector.getPreferredSize().getHeight())));
            this.changeViewButton.setSelected(true);
        }
    }


    /**
     * Frees the XML panel and the tabs after the base cleanup, and sets the fields to null so that
     * later access cannot reach freed components.
     */
    @Override
    protected void destruct() {
        super.destruct();

        if (this.defaultValueXmlPanel != null) {
            this.defaultValueXmlPanel.destruct();
            this.defaultValueXmlPanel = null;
        }

        Destructor.destruct(this.mainTabbedPane);
        this.mainTabbedPane = null;
    }

    /**
     * Only leaf objects of type VariableTypeTreeNode change the type; other tree nodes and empty
     * selections are ignored.
     */
    class VariableTypesTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            TreePath treePath = e.getNewLeadSelectionPath();
            if (treePath != null) {
                Object treeNode = treePath.getLastPathComponent();
                if (treeNode != null && treeNode instanceof VariableTypeTreeNode) {
                    Tracer.debug("get tree path: " + treePath);
                    VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
                    selectedType = vtn.getVariableTypeData();
                    typeField.setText(XmlUtil.getQNameString(vtn.getTypeName()));
                    selectedTypeUpdated();
                    updateTypePassword();
                }
            }
        }
    }


    /**
     * Shows each type as its qualified name, with an icon for its kind: element, type or message,
     * with separate icons for message parts. Types of other kinds keep the base renderer's icon.
     */
    static class DefaultTypesComboBoxRenderer extends BasicComboBoxRenderer {

        private static final long serialVersionUID = 1L;

        private final Icon messagePartTypeIcon;

        private final Icon messagePartElementIcon;

        
        
        public DefaultTypesComboBoxRenderer() {
            super();
            ImageServer server = ImageServer.getInstance();
            this.messagePartTypeIcon = server.getImageIcon("14x14/colored/message-part_type_14.png");
            this.messagePartElementIcon = server.getImageIcon("14x14/colored/message-part_element_14.png");
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {

            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Every combo box entry is a VariableType, because the model comes from defaultTypes
            // and from additions of VariableType values.
            VariableType selectedTypeData = (VariableType) value;
            this.setText(XmlUtil.getQNameString(selectedTypeData.getTypeName()));

            if (selectedTypeData.isOfSchemaElementKind()) {
                if (selectedTypeData.isMessagePart()) {
                    this.setIcon(this.messagePartElementIcon);
                } else {
                    this.setIcon(VariableDefinitionsTable.ELEMENT_ICON);
                }
            } else if (selectedTypeData.isOfSchemaTypeKind()) {
                if (selectedTypeData.isMessagePart()) {
                    this.setIcon(this.messagePartTypeIcon);
                } else {
                    this.setIcon(VariableDefinitionsTable.TYPE_ICON);
                }
            } else if (selectedTypeData.isOfMessageKind()) {
                this.setIcon(VariableDefinitionsTable.MESSAGE_ICON);
            } 

            return component;
        }    
}

    /**
     * Lists the modules in the drawing or scope that have module variables not yet defined in the
     * collection, with a filter by read or write use. It fires MODULE_VARIABLES_LIST_PROPERTY
     * whenever either selection changes.
     */
    private class ModuleVariablesPanel extends JPanel {

        public static final String MODULE_VARIABLES_LIST_PROPERTY = "ModuleVariableList";

        /**
         * Null until the panel is first made visible. Keys are modules, including synthetic
         * entries for partner management elements, and values are their not yet defined variables.
         */
        private Map<ModuleData, List<WorkflowVariableDefinition>> moduleVarDefs;

        private IBISJComboBox filterCB;

        private IBISJComboBox modulesCB;

        
        
        public ModuleVariablesPanel() {
            super(new PropertyLayout());
            initPanel();
        }

        private final void initPanel() {
            String title = BasePanel.getLangString("VariableDialog.ModulePanel.Title");
            Border etchedBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), 
                BorderFactory.createEmptyBorder(0, 4, 2, 4));
            setBorder(BorderFactory.createTitledBorder(etchedBorder, title));
            
            add(new JLabel(BasePanel.getLangString("VariableDialog.ModulePanel.Module")));
            this.modulesCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Modules");
            this.modulesCB.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean 
                        isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof ModuleData) {
                        ModuleData moduleData = (ModuleData) value;
                        setText(moduleData.getModuleName() + " (" + moduleData.getPluginName() + ")");
                    }
                    return this;
                }
            });
            // Both listeners fire with old and new values null. Component.firePropertyChange
            // suppresses an event only when both values are non-null and equal, so these events
            // always reach the listener.
            this.modulesCB.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    firePropertyChange(MODULE_VARIABLES_LIST_PROPERTY, null, null);
                }
            });
            add(modulesCB);
            
            add(new JLabel(BasePanel.getLangString("VariableDialog.ModulePanel.Filter")));
          
            this.filterCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ModuleFilter");
            this.filterCB.addItem(BasePanel.getLangString("VariableDialog.ModulePanel.Filter.All"));
            this.filterCB.addItem(BasePanel.getLangString("VariableDialog.ModulePanel.Filter.Read"));
            this.filterCB.addItem(BasePanel.getLangString("VariableDialog.ModulePanel.Filter.Write"));
            this.filterCB.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    firePropertyChange(MODULE_VARIABLES_LIST_PROPERTY, null, null);
                }
            });
            add(filterCB);
        }

        /**
         * Returns null when the placeholder text for "no modules" is the only entry.
         */
        public ModuleData getSelectedModuleData() {
            if (this.modulesCB.getSelectedItem() != null && this.modulesCB.getSelectedItem() instanceof ModuleData) {
                return (ModuleData) this.modulesCB.getSelectedItem();
            }
            else {
                return null;
            }
        }

        public WorkflowVariableDefinition getModuleVariableDefinition(String variableName) {
            if (getSelectedModuleData() == null) {
                return null;
            }
            else {
                for (WorkflowVariableDefinition varDef : getModuleVariableDefinitions(getSelectedModuleData())) {
                    if (varDef.getName().equals(variableName)) {
                        return varDef;
                    }
                }
                return null;
            }
        }

        /**
         * Index 0 returns the stored list. Index 1 removes WRITE-mode variables from a copy, and
         * index 2 removes READ-mode ones, so the map itself is never changed.
         */
        public List<WorkflowVariableDefinition> getModuleVariableDefinitions(ModuleData moduleData) {
            if (!this.moduleVarDefs.containsKey(moduleData)) {
                return Collections.emptyList();
            }
            if (this.filterCB.getSelectedIndex() == 0) {
                return this.moduleVarDefs.get(moduleData);
            }
            else {
                List<WorkflowVariableDefinition> varDefs = new ArrayList<WorkflowVariableDefinition>(this.moduleVarDefs.get(moduleData));
                for (Iterator<WorkflowVariableDefinition> iterator = varDefs.iterator(); iterator.hasNext();) {
                    WorkflowVariableDefinition workflowVariableDefinition = iterator.next();
                    WorkflowVariableDefinition.ModuleVariableAttribute moduleVariableAttribute = workflowVariableDefinition.getAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class);
                    if (this.filterCB.getSelectedIndex() == 1 && moduleVariableAttribute.getUsageMode() == WorkflowVariableDefinition.ModuleVariableAttribute.UsageMode.WRITE) {
                        iterator.remove();
                    }
                    else if (this.filterCB.getSelectedIndex() == 2 && moduleVariableAttribute.getUsageMode() == WorkflowVariableDefinition.ModuleVariableAttribute.UsageMode.READ) {
                        iterator.remove();
                    }
                }
                return varDefs;
            }
        }

        /**
         * The first call with true loads the module data and fills the module combo box. When no
         * module qualifies, a text placeholder is added instead. The setVisible(false) call during
         * construction does not load anything.
         */
        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            if (visible && this.moduleVarDefs == null) {
                initModuleVariableInfos();
                for (ModuleData moduleData : this.moduleVarDefs.keySet()) {
                    this.modulesCB.addItem(moduleData);
                }
                if (this.moduleVarDefs.keySet().isEmpty()) {
                    this.modulesCB.addItem(BasePanel.getLangString("VariableDialog.NoModulesWithUndefinedVars"));
                }
            }
        }

        /**
         * Within a scope, only that scope's technical modules and partner management elements are
         * scanned; otherwise all draw elements of the drawing are scanned.
         */
        private void initModuleVariableInfos() {
            this.moduleVarDefs = new HashMap<ModuleData, List<WorkflowVariableDefinition>>();
            //inside a scope, only the modules of that scope are considered
            if (scope != null){
              for (TechnicalWorkflowModule technicalWfModule : ScopeUtil.getScopeModules(drawSurface, scope, null)) {
                TechnicalWorkflowDrawElementValue twfValue = (TechnicalWorkflowDrawElementValue) technicalWfModule.getDrawElementValue();
                addToModuleVarDefs(twfValue.getModuleData());
              }
              for (PartnerManagement partnerManagement :ScopeUtil.getScopePartnerManagementElements(drawSurface, scope)){
                addPartnerManagementToModuleVarDefs(partnerManagement);
              }
            }
            else {
              for (DrawElement drawElement : drawSurface.getModel().getDrawElements()) {
                if (drawElement instanceof TechnicalWorkflowModule) {
                    TechnicalWorkflowDrawElementValue twfValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
                    addToModuleVarDefs(twfValue.getModuleData());
                } else if (drawElement instanceof PartnerManagement) {
                    addPartnerManagementToModuleVarDefs((PartnerManagement) drawElement);
                }
            }
            }
        }

        /**
         * Creates a ModuleData with the plugin name "PartnerManagement" and the element's display
         * name. It is added only when a configuration property exists and yields at least one
         * variable.
         */
        private void addPartnerManagementToModuleVarDefs(PartnerManagement partnerManagement) {
            TechnicalWorkflowDrawElementValue twfValue = (TechnicalWorkflowDrawElementValue) partnerManagement.getDrawElementValue();
            ModuleData dummyPMModuleData = new ModuleData();
            dummyPMModuleData.setPluginName("PartnerManagement");
            dummyPMModuleData.setModuleName(twfValue.getName().getDefaultLanguageText());
            if (twfValue.getProperties() != null && twfValue.getProperties().get("PartnerManagementConfiguration") != null) {
                IBISPropertyHandler pmProperties = new IBISPropertyHandler((MapProperty) twfValue.getProperties().
                    get("PartnerManagementConfiguration"));
                List<WorkflowVariableDefinition> moduleVarDefsList = loadModuleVariableDefinitions("PartnerManagement", pmProperties);
                if (!moduleVarDefsList.isEmpty()) {
                    this.moduleVarDefs.put(dummyPMModuleData, moduleVarDefsList);
                }
            }
        }

        /**
         * Modules without variable support, or whose variables are all defined already, are left
         * out of the map.
         */
        private void addToModuleVarDefs(ModuleData moduleData) {
            if (moduleData != null && ModuleVariablesInfoAccess.getInstance().hasModuleVariables(moduleData.getPluginName())) {
                List<WorkflowVariableDefinition> moduleVarDefsList = loadModuleVariableDefinitions(moduleData);
                if (!moduleVarDefsList.isEmpty()) {
                    this.moduleVarDefs.put(moduleData, moduleVarDefsList);
                }
            }
        }

        /**
         * Loads the module properties from local modules when the module key is known there, and
         * falls back to server modules. If both fail, it logs a warning and uses an empty handler,
         * so the result may still be empty.
         */
        private List<WorkflowVariableDefinition> loadModuleVariableDefinitions(ModuleData moduleData) {
            IBISPropertyHandler modulePropertyHandler = null;
            if (LocalModules.getInstance().getModuleData(moduleData.getModuleKey()) != null) {
                modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(moduleData);
            }
            if (modulePropertyHandler == null) {
                modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleData);
            }
            if (modulePropertyHandler == null) {
                Tracer.warn("loadModuleVariableDefinitions() could not load module properties for module " +
                    moduleData.getModuleName());
                modulePropertyHandler = new IBISPropertyHandler();
            }
            return loadModuleVariableDefinitions(moduleData.getPluginName(),
                modulePropertyHandler);
        }

        /**
         * Removes module variables whose names are already defined in the collection, so that only
         * undefined ones are offered.
         */
        private List<WorkflowVariableDefinition> loadModuleVariableDefinitions(String pluginName, IBISPropertyHandler modulePropertyHandler) {
            List<WorkflowVariableDefinition> varDefs = ModuleVariablesInfoAccess.getInstance().getModuleVariableDefinitions(pluginName, modulePropertyHandler, true);
            for (Iterator<WorkflowVariableDefinition> iterator = varDefs.iterator(); iterator.hasNext();) {
                WorkflowVariableDefinition moduleVarDef = iterator.next();
                if (variables.containsVariableDefinition(moduleVarDef.getName())) {
                    iterator.remove();
                }
            }
            return varDefs;
        }
    }

    @Override
    public String getComponentName() {
        return "VariableDefinition";
    }

	public VariableType getSelectedType() {
		return this.selectedType;
	}

	public IBISJComboBox getScopeComboBox() {
		return this.scopeComboBox;
	}
  
}
