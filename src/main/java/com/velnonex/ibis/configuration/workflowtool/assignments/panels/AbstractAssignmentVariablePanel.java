/*
 * Builds the Swing form that lets an assignment source or target refer to a workflow variable: a
 * sorted variable drop-down, a message-part drop-down, the variable's type, an optional XPath and
 * its comment. The constructors call buildDialog, which wires listeners so that choosing a
 * variable runs handleVariableSelectionChanged, then initVariablePartSelector, then typeUpdated.
 * showData, selectVariableDefinition, clearData and refreshVariableList set the same widgets from
 * code, and they raise disableVariableItemListener so the variable listener does not react to
 * their own changes. getSelectedVariableDefinition joins the chosen message and part into one
 * definition, which feeds getSchemaBaseType, the sample XML and the runtime XPath value. Index 0
 * of the part drop-down always means the whole message.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsListCellRenderer;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Panel for assignment source/target type 'variable'
 */
public abstract class AbstractAssignmentVariablePanel extends AbstractAssignmentSourceOrTargetPanel {

   private static final long serialVersionUID = 1L;

   /**
    * Holds VariableDefinition items, and can also hold pleaseChooseString at index 0 or, in
    * read-only mode, an unknown variable name as a plain String.
    */
   protected IBISJComboBox variableNameSelector;

   /**
    * Items are "-" at index 0, meaning the whole message, followed by the part names of the
    * selected message variable.
    */
   private IBISJComboBox variablePartSelector;

   private JLabel variableTypeValueLabel;

   private JLabel variableCommentValueLabel;

   /**
    * Shown only while the selected variable is of message kind; initVariablePartSelector toggles
    * it.
    */
   private JPanel varPartPanel;

   /**
    * Selection allows insertion of dynamicly calculated values (assigned by xpath expression)
    */
   protected IBISJTextArea variableXPath;

   /**
    * comment for variable
    */
   private IBISJTextArea variableComment;

   //allows to control listener in methods handling variable drop downs
   protected boolean disableVariableItemListener = false;

   /**
    * Hidden or shown together with variableXPathComponent by setXPathFieldVisible.
    */
   private JLabel xPathLabel;

   private Component variableXPathComponent;

   /**
    * Wraps variableComment; its visibility is always switched together with the comment label and
    * text area.
    */
   private JScrollPane scroll;

   /**
    * "from" or "to", as passed to buildDialog
    */
   private String assignmentType;

   /**
    * Constructor for variable assignment source panel
    */
   public AbstractAssignmentVariablePanel(AbstractAssignmentPanel parentPanel, I_SingleAssignment.From.Type fromType) {
      // buildDialog runs after the superclass constructor because it reads the parent panel and
      // the assignment params through inherited getters.
      super(parentPanel, fromType, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Variable")); //$NON-NLS-1$
      buildDialog("from"); //$NON-NLS-1$
   }

   /**
    * Constructor for variable assignment target panel
    */
   public AbstractAssignmentVariablePanel(AbstractAssignmentPanel parentPanel, I_SingleAssignment.To.Type toType) {
      // Passing "to" makes getVariableComboBoxItems leave out variables with a fixed value.
      super(parentPanel, toType, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Variable")); //$NON-NLS-1$
      buildDialog("to"); //$NON-NLS-1$
   }

   /**
    * Render dialog
    *
    * @param assignmentType "from" or "to"
    */
   protected final void buildDialog(String assignmentType) {

      // Kept so refreshVariableList can rebuild the drop-down with the same filter.
      this.assignmentType = assignmentType;
      varPartPanel = new IBISJPanel(new BorderLayout());

      add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Variable"))); //$NON-NLS-1$

      IBISJPanel variableNameAndNew = new IBISJPanel(new BorderLayout());

      // Variable drop down
      variableNameSelector = (IBISJComboBox) IBISComponentFactory.createComboBox(getVariableComboBoxItems(assignmentType).toArray(VariableDefinition[]::new)).withName("VariableNameSelector"); //$NON-NLS-1$
      variableNameSelector.setRenderer(new VariableDefinitionsListCellRenderer());

      variableNameSelector.addItemListener(
            e -> {
               // JComboBox fires a DESELECTED event and a SELECTED event on each change, so only
               // SELECTED is handled; the flag mutes the handler while code changes the selection.
               if (e.getStateChange() == ItemEvent.SELECTED && !disableVariableItemListener) {
                  handleVariableSelectionChanged();
               }
            }
      );
      // add variable name combo box
      variableNameAndNew.add(variableNameSelector, BorderLayout.CENTER);
      // add 'New' button (used to create a variable on the fly)
      IBISImageButton newVarButton = getParentPanel().createNewVariableButton(variableNameSelector);
      // The parent's 'New' button is bound to this combo box and tagged with the same "from"/"to"
      // type.
      newVarButton.setAssignmentType(assignmentType);
      variableNameAndNew.add(newVarButton, BorderLayout.EAST);
      add(variableNameAndNew);

      JLabel partLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.MessagePart")); //$NON-NLS-1$
      partLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
      varPartPanel.add(partLabel, BorderLayout.WEST);

      variablePartSelector = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("VariablePartSelector");

      variablePartSelector.addItemListener(
            e -> {
               // The part listener does not check disableVariableItemListener, so a part picked
               // from code also recomputes the type and XPath state and marks the assignment
               // changed.
               if (e.getStateChange() == ItemEvent.SELECTED) {
                  typeUpdated(getSelectedVariableDefinition());
                  getParentPanel().setChangedAndValidate();
               }
            }
      );
      varPartPanel.add(variablePartSelector, BorderLayout.CENTER);
      // Stays hidden until a variable of message kind is selected.
      varPartPanel.setVisible(false);
      add(varPartPanel, "FullRow");

      add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type"))); //$NON-NLS-1$
      variableTypeValueLabel = new JLabel();
      add(variableTypeValueLabel);

      xPathLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath"));
      add(xPathLabel);

      variableXPath = IBISComponentFactory
            .createTextArea()
            .withName("VariableXPath");
      // Typing or deleting marks the assignment changed and revalidates it; changedUpdate reports
      // only attribute changes and is ignored.
      variableXPath.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void changedUpdate(DocumentEvent e) {
         }

         @Override
         public void insertUpdate(DocumentEvent e) {
            getParentPanel().setChangedAndValidate();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            getParentPanel().setChangedAndValidate();
         }

      });
      variableXPath.addFocusListener(new FocusListener() {

         @Override
         public void focusGained(FocusEvent e) {
         }

         @Override
         public void focusLost(FocusEvent e) {
            // Only non-empty text is compiled, using the params' namespaces and the workflow's
            // XPath version; errors show in a dialog when focus leaves, and the text is left as
            // typed.
            if (StringUtil.isSet(variableXPath.getText())) {
               String xPathErrors = XPathUtil.getXPathCompileErrors(variableXPath.getText(), getAssignmentParams().getNamespaces(), getAssignmentParams().getWorkflow().getXPathVersion());
               if (xPathErrors != null) {
                  IBISMessage.getInstance().showError(getParentPanel().getParentDialog(), BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XPathInvalid"), //$NON-NLS-1$
                        xPathErrors);
               }
            }
         }

      });
      variableXPathComponent = new BrowsableTextComponent(variableXPath, BasePanel.getLangString("XMLModuleBtn"), //$NON-NLS-1$
            new AbstractAction() {

               private static final long serialVersionUID = 1L;

               @Override
               public void actionPerformed(ActionEvent e) {
                  String currentXPath = variableXPath.getText();
                  // The assistant opens only when a variable is selected, because its sample XML
                  // is derived from that variable; the field and the changed flag are updated only
                  // when the returned XPath differs.
                  if (getSelectedVariableDefinition() != null) {
                     String newXPath = openXPathAssistant(currentXPath, getSampleXmlCachingID(), getSampleXmlForContentType(), false);
                     if (!currentXPath.equals(newXPath)) {
                        variableXPath.setText(newXPath);
                        getParentPanel().setChanged();
                     }
                  }
               }

            });
      variableXPathComponent.setPreferredSize(new Dimension(20, 20));
      add(variableXPathComponent);

      variableCommentValueLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Comment")); //$NON-NLS-1$
      add(variableCommentValueLabel, BorderLayout.WEST);

      variableComment = IBISComponentFactory
            .createTextArea()
            .withName("variableComment");
      variableComment.setRows(3);
      variableComment.setLineWrap(true);
      variableComment.setWrapStyleWord(true);
      // Shows the selected variable's comment and is never editable here.
      variableComment.setEditable(false);
      variableComment.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

      scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroll.setViewportView(variableComment);
      add(scroll, BorderLayout.EAST);

   }

   /**
    * Logic to handle changes on variable drop down
    */
   protected void handleVariableSelectionChanged() {
      // The selected item can be the placeholder String or a read-only name, so only a
      // VariableDefinition counts as a variable.
      VariableDefinition variableComboBoxVarDef = null;
      if (variableNameSelector.getSelectedItem() instanceof VariableDefinition) {
         variableComboBoxVarDef = (VariableDefinition) variableNameSelector.getSelectedItem();
      }

      initVariablePartSelector(variableComboBoxVarDef);

      // For a message with parts the item count is above 1 because "-" sits at 0. For example,
      // parts a and b give items "-", "a", "b", and index 1 selects "a". That selection fires the
      // part listener, which calls typeUpdated; every other case calls typeUpdated directly.
      if (variableComboBoxVarDef != null && variableComboBoxVarDef.getVariableType().isOfMessageKind()
            && variablePartSelector.getItemCount() > 1) {
         //select first MessagePart
         variablePartSelector.setSelectedIndex(1);
      } else {
         typeUpdated(variableComboBoxVarDef);
      }

      getParentPanel().setChangedAndValidate();

      // The comment area is hidden only for a chosen variable with no comment; with no variable it
      // stays visible with empty text.
      if (variableComboBoxVarDef != null && StringUtil.isNotSet(variableComboBoxVarDef.getComment())) {
         variableCommentValueLabel.setVisible(false);
         variableComment.setVisible(false);
         scroll.setVisible(false);
      } else {
         variableCommentValueLabel.setVisible(true);
         variableComment.setVisible(true);
         scroll.setVisible(true);
         variableComment.setText(variableComboBoxVarDef == null ? "" : variableComboBoxVarDef.getComment());
      }
   }

   /**
    * initializes items of the "variable part"-drop-down and displays its panel if the variable is of type message,
    * hides the panel otherwise
    *
    * @param varDef variable that determines the items of the drop-down
    */
   private void initVariablePartSelector(VariableDefinition varDef) {
      // The part model is rebuilt on every call, so parts of a previously chosen message never
      // remain.
      if (varDef != null && varDef.getVariableType().isOfMessageKind()) {

         varPartPanel.setVisible(true);
         variablePartSelector.setModel(new DefaultComboBoxModel<>(getMessagePartComboBoxItems(varDef).toArray(String[]::new)));

      } else {
         varPartPanel.setVisible(false);
      }
   }

   /**
    * Set dialog elements according to given configuration data
    *
    * @param variableName name of variable
    * @param xPath        xPath to select from value of selected variable(s)
    * @param comment      comment for configured variable
    */
   protected void showData(String variableName, String xPath, String comment) {
      // Raised so the programmatic selections below do not run handleVariableSelectionChanged; it
      // is lowered again at the end of the method.
      disableVariableItemListener = true;
      variableXPath.setText(xPath);
      // Resets the colour, since an earlier read-only display may have turned the name red.
      variableNameSelector.getEditor().getEditorComponent().setForeground(UIManager.getColor("TextField.foreground"));
      if (pleaseChooseString.equals(variableName)) {
         // The placeholder is inserted at most once, even when showData runs repeatedly.
         if (!pleaseChooseString.equals(variableNameSelector.getItemAt(0))) {
            variableNameSelector.insertItemAt(pleaseChooseString, 0);
         }
         variableNameSelector.setSelectedIndex(0);
         typeUpdated(null);
         if (StringUtil.isNotSet(comment)) {
            variableCommentValueLabel.setVisible(false);
            variableComment.setVisible(false);
            scroll.setVisible(false);
         } else {
            variableCommentValueLabel.setVisible(true);
            variableComment.setVisible(true);
            scroll.setVisible(true);
            variableComment.setText(comment);
         }
      } else {
         // A real name is given, so any placeholder is removed before the lookup.
         if (pleaseChooseString.equals(variableNameSelector.getItemAt(0))) {
            variableNameSelector.removeItemAt(0);
         }
         //variableName is a variable, not a constant!
         VariableDefinition varDef = getAssignmentParams().getVariables().getVariableDefinition(variableName);
         if (varDef != null) {
            selectVariableDefinition(varDef);
         } else {
//               if variable is not available -> make sure read only mode can display this
            if (getParentPanel().isReadOnly()) {
               // The name is not among the items, so the combo is made editable for a moment to
               // display it as free text in red, then made non-editable again.
               variableNameSelector.setEditable(true);
               variableNameSelector.setSelectedItem(variableName);
               variableNameSelector.getEditor().getEditorComponent().setForeground(Color.RED);
               variableNameSelector.setEditable(false);
            } else {
               // The placeholder was removed above, so this insert does not duplicate it; the
               // XPath is cleared because it belonged to the unknown variable.
               variableNameSelector.insertItemAt(pleaseChooseString, 0);
               variableNameSelector.setSelectedIndex(0);
               variableXPath.setText("");
            }
            //create a readable text
            if (StringUtil.isNotSet(variableName)) {
               addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SourceVarNotConfigured"), variableNameSelector);
            } else {
               addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.VarUndef", variableName), variableNameSelector);
            }
            typeUpdated(null);
            variableCommentValueLabel.setVisible(false);
            variableComment.setVisible(false);
            scroll.setVisible(false);
         }
      }
      disableVariableItemListener = false;
   }

   /**
    * Get identifier for sample xml caching - this should uniquely identify resources providing samples
    *
    * @return identifier for resource or <code>null</code> if no caching should take place
    */
   protected String getSampleXmlCachingID() {
      // Returning null turns caching off; subclasses may return an identifier instead.
      return null;
   }

   /**
    * update type - mainly the icon and the label
    *
    * @param varDef
    */
   protected void typeUpdated(VariableDefinition varDef) {
      // The type label is updated even in read-only mode; XPath enablement and the comment text
      // change only when editable.
      updateVariableTypeLabel(varDef, variableTypeValueLabel);
      if (!getParentPanel().isReadOnly()) {
         if (varDef != null) {
            // The parent decides from the base type whether XPath is allowed, but it is always
            // disabled while the whole message ("-" at index 0) is selected.
            boolean enableXPath = getParentPanel().isXPathEnabledForType(varDef.getVariableType().getBaseType());
            if (varDef.getVariableType().isOfMessageKind() && variablePartSelector.getSelectedIndex() == 0) {
               enableXPath = false;
            }

//          when the xpath gets disabled for the new variable,
//          the xpath expression may have become invalid,
//          so it is reset in this case
          if (variableXPath.isEnabled() && !enableXPath) {
            // Clearing the text fires removeUpdate, which marks the assignment changed and
            // revalidates it.
            variableXPath.setText("");
          }
         variableXPath.setEnabled(enableXPath);

            if (StringUtil.isNotSet(varDef.getComment())) {
               variableComment.setText(" ");
            } else {
               variableComment.setText(varDef.getComment());
            }
         } else {
            // Without a variable the XPath field is disabled but its text is kept.
            variableXPath.setEnabled(false);
         }
      }
   }

   /**
    * Utility method to calculate variable label
    *
    * @param variableDefinition
    * @param label
    */
   public static void updateVariableTypeLabel(VariableDefinition variableDefinition, JLabel label) {
      // Icons are checked in the order schema type, schema element, message; part types get the
      // part variants. A type of none of these kinds keeps the label's previous icon.
      if (variableDefinition != null) {
         label.setText(XmlUtil.getQNameString(variableDefinition.getVariableType().getTypeName()));
         if (variableDefinition.getVariableType().isOfSchemaTypeKind()) {
            label.setIcon(variableDefinition.getVariableType() instanceof MessagePartType ? VariableDefinitionsTable.PART_TYPE_ICON : VariableDefinitionsTable.TYPE_ICON);
         } else if (variableDefinition.getVariableType().isOfSchemaElementKind()) {
            label.setIcon(variableDefinition.getVariableType() instanceof MessagePartType ? VariableDefinitionsTable.PART_ELEMENT_ICON : VariableDefinitionsTable.ELEMENT_ICON);
         } else if (variableDefinition.getVariableType().isOfMessageKind()) {
            label.setIcon(VariableDefinitionsTable.MESSAGE_ICON);
         }
      } else {
         label.setText("");
         label.setIcon(null);
      }
   }

   /**
    * Get selected variable - depending on variable type for message a part may be selected in {@link #variablePartSelector}
    *
    * @return selected variable (corresponds to the part) or <code>null</code> if non-variable entry is selected
    * (e.g. <tt>Please select.</tt>)
    */
   protected VariableDefinition getSelectedVariableDefinition() {
      VariableDefinition varDef = null;
      // For a message with a part chosen (index above 0) the part variable is looked up by
      // "message.part", e.g. "order" and "body" give "order.body"; the lookup can yield null.
      // Index 0 returns the message itself.
      if (variableNameSelector.getSelectedItem() instanceof VariableDefinition) {
         varDef = (VariableDefinition) variableNameSelector.getSelectedItem();
         if (varDef.getVariableType().isOfMessageKind() && variablePartSelector.getSelectedIndex() > 0) {
            String variableName = varDef.getName() + "." + variablePartSelector.getSelectedItem();
            varDef = getAssignmentParams().getVariables().getVariableDefinition(variableName);
         }
      }
      return varDef;
   }

   /**
    * Utility method to add configuration to edit dialog
    *
    * @param varDef
    */
   protected void selectVariableDefinition(VariableDefinition varDef) {

      // For a part variable the combo box selects the owning message and the part drop-down
      // selects the part name.
      String variableComboBoxNameToSelect = varDef.getName();
      VariableDefinition variableComboBoxVarDef = varDef;
      String partNameToSelect = null;
      if (varDef.getVariableType() instanceof MessagePartType) {
         variableComboBoxNameToSelect = VariableUtil.getMessageVariableNameForPartVariable(varDef);
         variableComboBoxVarDef = getAssignmentParams().getVariables().getVariableDefinition(variableComboBoxNameToSelect);
         partNameToSelect = varDef.getVariableType().getMessagePartName();
      }
      //select variable (and if existing the variable part)
      for (int i = 0; i < variableNameSelector.getItemCount(); i++) {
         if (variableNameSelector.getItemAt(i) instanceof VariableDefinition) {
            VariableDefinition varDefInLoop = (VariableDefinition) variableNameSelector.getItemAt(i);
            if (varDefInLoop.getName().equals(variableComboBoxNameToSelect)) {
               variableNameSelector.setSelectedIndex(i);
               break;
            }
         } else if (variableNameSelector.getItemAt(i) instanceof String) {
            if (variableComboBoxNameToSelect.equals(variableNameSelector.getItemAt(i))) {
               variableNameSelector.setSelectedIndex(i);
               break;
            }
         }
      }

      // If the message lookup above returned null, this hides the part panel.
      initVariablePartSelector(variableComboBoxVarDef);

      if (partNameToSelect != null) {
         // Selecting the part fires the part listener, which runs typeUpdated for the resolved
         // part; typeUpdated below then runs again with varDef.
         variablePartSelector.setSelectedItem(partNameToSelect);
      } else if (varDef.getVariableType().isOfMessageKind()) {
         // no part given: select the "-" entry (whole message)
         variablePartSelector.setSelectedIndex(0);
      }

      typeUpdated(varDef);
      if (StringUtil.isNotSet(varDef.getComment())) {
         variableCommentValueLabel.setVisible(false);
         variableComment.setVisible(false);
         scroll.setVisible(false);
      } else {
         variableCommentValueLabel.setVisible(true);
         variableComment.setVisible(true);
         scroll.setVisible(true);
         variableComment.setText(varDef.getComment());
      }
   }

   @Override
   public void clearData() {
      // Mutes the variable listener so resetting to the placeholder does not trigger selection
      // handling; the comment area's visibility is left as it was.
      disableVariableItemListener = true;
      if (!pleaseChooseString.equals(variableNameSelector.getItemAt(0))) {
         variableNameSelector.insertItemAt(pleaseChooseString, 0);
      }
      variableXPath.setEnabled(false);
      variableNameSelector.setSelectedIndex(0);
      varPartPanel.setVisible(false);
      variableTypeValueLabel.setText("");
      variableTypeValueLabel.setIcon(null);
      variableXPath.setText("");
      disableVariableItemListener = false;
   }

   @Override
   public void setReadOnly() {
      // Only the three input controls are disabled; the comment area is already non-editable.
      variableNameSelector.setEnabled(false);
      variableXPath.setEnabled(false);
      variablePartSelector.setEnabled(false);
   }

   @Override
   public abstract String getInvalidPanelDataErrorMsg();

   @Override
   public void refreshVariableList() {
      // removeAllItems also removes the placeholder, so whether it was selected is recorded first
      // and it is re-added only in that case.
      boolean varYetUndef = pleaseChooseString.equals(variableNameSelector.getSelectedItem());
      Object selectedItem = variableNameSelector.getSelectedItem();

      disableVariableItemListener = true;
      variableNameSelector.removeAllItems();
      for (VariableDefinition varDef : getVariableComboBoxItems(assignmentType)) {
         variableNameSelector.addItem(varDef);
      }
      if (varYetUndef) {
         variableNameSelector.insertItemAt(pleaseChooseString, 0);
      }
      // The old selection is restored by passing the same object back, so restoring relies on it
      // equalling one of the newly listed items.
      variableNameSelector.setSelectedItem(selectedItem);
      disableVariableItemListener = false;
   }

   @Override
   public QName getSchemaBaseType() {
      // A typed XPath takes priority and its result type is guessed from the expression; otherwise
      // the selected variable's base type is used; with neither, e.g. placeholder selected and
      // empty XPath, the result is xsd:anyType.
      String xPath = variableXPath.getText();
      if (StringUtil.isSet(xPath)) {
         return AssignmentHelper.guessXPathResultSchemaType(xPath);
      } else {
//            if its a known variable take its type
         VariableDefinition variableDefinition = getSelectedVariableDefinition();
         if (variableDefinition != null) {
            return variableDefinition.getVariableType().getBaseType();
         }
      }
      return XsdConstants.QNAME_XSD_ANYTYPE;
   }

   @Override
   public Document getSampleXmlForContentType() {
      XsdBit xsdBit = getXsdBit();
      if (xsdBit != null) {
         // The sample document is generated from the schema bit of the resolved variable or part,
         // using the assignment's namespaces; with no variable or no bit the result is null.
         return XsdHelper.createSampleDocForType(xsdBit, getAssignmentParams().getNamespaces());
      }
      return null;
   }

   private XsdBit getXsdBit() {
      VariableDefinition variableDefinition = getSelectedVariableDefinition();
      if (variableDefinition != null) {
         return variableDefinition.getVariableType().getXsdBit(getAssignmentParams().getAllSchemas());
      }
      return null;
   }

   @Override
   public Document getValueForXPathExecution(AssignmentExecutionData data) {
//         If the runtime value of the variable is a document, use a copy of it
//         to execute the xPath.
      IBISProperty variableValue = data.getWorkflowSystemProperties().get(getSelectedVariableDefinition().getName());
      if (variableValue instanceof XMLDocumentProperty) {
         return (Document) ((XMLDocumentProperty) variableValue).documentValue().clone();
      } else {
         return super.getValueForXPathExecution(data);
      }
   }

   /**
    * content for variable drop down
    *
    * @param assignmentType "to" or "from"; for "to" variables with fixed value are left out
    * @return variable definition list
    */
   public List<VariableDefinition> getVariableComboBoxItems(String assignmentType) {
      List<VariableDefinition> variableItems = new ArrayList<>();

      List<VariableDefinition> varDefList = getAssignmentParams().getVariables().getVariableDefinitionsList();
      // The list returned by getVariableDefinitionsList is sorted in place, ignoring case.
      varDefList.sort(VariableDefinition.CASE_INSENSITIVE_ORDER);

      for (VariableDefinition scopedVarDef : varDefList) {
         // Part variables are skipped in both branches because parts are chosen via the part
         // drop-down; "to" also skips fixed-value variables, and any other value, including null,
         // is handled like "from".
         if ("to".equals(assignmentType)) { //$NON-NLS-1$
            //don't add variable part to combo, if already added its message
            if (!(scopedVarDef.getVariableType() instanceof MessagePartType)
                  && !scopedVarDef.isFixedValue()) {
               variableItems.add(scopedVarDef);
            }
         } else {
            //don't add variable part to combo, if already added its message
            if (!(scopedVarDef.getVariableType() instanceof MessagePartType)) {
               variableItems.add(scopedVarDef);
            }
         }
      }
      return variableItems;
   }

   /**
    * @param varDef
    * @return itemsList for variablePartSelector
    */
   private List<String> getMessagePartComboBoxItems(VariableDefinition varDef) {
      List<String> messagePartItems = new ArrayList<>();

      // "-" at index 0 stands for the whole message; typeUpdated, getSelectedVariableDefinition,
      // handleVariableSelectionChanged and selectVariableDefinition all depend on this position.
      // Part names follow in the key-set order of the parts map.
      messagePartItems.add("-");
      if (varDef.getVariableType().isOfMessageKind()
            && varDef.getVariableType().getMessageParts() != null) {

         for (Part part : varDef.getVariableType().getMessageParts().keySet()) {
            messagePartItems.add(part.getName());
         }
      }
      return messagePartItems;
   }

   /**
    * Only visibility changes; the XPath text and its enabled state are left untouched.
    */
   public void setXPathFieldVisible(boolean visible) {
      xPathLabel.setVisible(visible);
      variableXPathComponent.setVisible(visible);
   }
}
