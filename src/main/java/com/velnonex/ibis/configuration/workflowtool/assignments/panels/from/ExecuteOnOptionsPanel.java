/*
 * A Swing panel that lets a user choose what an assignment runs against: the input data stream, a
 * variable's content, the result of an XPath expression, or an empty document. The constructor
 * builds the option list at runtime, dropping the data stream option in no-data-stream mode and
 * the empty-document option in EL mode, and records each option's position in a final index field.
 * Picking an option shows only the matching variable list or XPath field and marks the owning
 * assignment panel as changed. setExecutionSourceXPath and getExecutionSourceXPath convert between
 * one XPath string and this UI state. getSelectedOptionExecutionDataDocument turns the choice into
 * a dom4j Document.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsListCellRenderer;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ExecuteOnOptionsPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  protected IBISJTextArea executeOnXPathField;
  private final Component executeOnXPathComponent;
  private final JLabel executeOnVariableLabel;
  private final JLabel executeOnXPathLabel;
  protected IBISJComboBox executeOnComboBox;
  protected IBISJComboBox executeOnVariableComboBox;
  /**
   * Set while refreshVariableList rebuilds the variable list, so that clearing and refilling the
   * items does not mark the assignment as changed.
   */
  protected boolean disableVariableItemListener = false;
  private final AbstractAssignmentPanel assignmentPanel;

  /**
   * Positions of each option in executeOnComboBox, or -1 when the option was not added. For
   * example, in no-data-stream mode outside EL mode, VARIABLE is 0, XPATH is 1 and EMPTYDOC is 2.
   */
  protected final int SOURCE_OPTION_DATASTREAM;
  protected final int SOURCE_OPTION_VARIABLE;
  protected final int SOURCE_OPTION_XPATH;  
  protected final int SOURCE_OPTION_EMPTYDOC;


  public ExecuteOnOptionsPanel(AbstractAssignmentPanel assignmentPanel,
      final AbstractAssignmentSourceOrTargetPanel parentPanel) {
    super(new PropertyLayout());

    this.assignmentPanel = assignmentPanel;

    List<String> xsltSourceOptions = new ArrayList<>(4);

    // Counts the options added so far, so each index field matches the position its label was
    // added at.
    int i = 0;
    if (!getAssignmentPanel().isNoDataStreamUsageMode()) {
      xsltSourceOptions.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOnOptions.InputDataStream"));
      SOURCE_OPTION_DATASTREAM = i++;
    } else {
      SOURCE_OPTION_DATASTREAM = -1;
    }

    xsltSourceOptions.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOnOptions.VariableContent"));
    SOURCE_OPTION_VARIABLE = i++;

    xsltSourceOptions.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOnOptions.XPathResult"));
    SOURCE_OPTION_XPATH = i++;

    if (!isElMode()) {
      xsltSourceOptions.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOnOptions.EmptyDoc"));
      SOURCE_OPTION_EMPTYDOC = i++;
    } else {
      SOURCE_OPTION_EMPTYDOC = -1;
    }

    add( new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOn")) );
    executeOnComboBox = (IBISJComboBox)IBISComponentFactory.createComboBox(xsltSourceOptions).withName("ExecuteOn");
    executeOnComboBox.addItemListener( new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are handled; the matching DESELECTED event for the old item is
        // ignored, so each switch marks the panel changed once.
        if( e.getStateChange() == ItemEvent.SELECTED){
          if(executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_VARIABLE) {
            showHideVariableComboBox(true);
            showHideXPathField(false);
          } else if(executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_XPATH) {
            showHideVariableComboBox(false);
            showHideXPathField(true);
          } else {
            showHideVariableComboBox(false);
            showHideXPathField(false);
          }
          getAssignmentPanel().setChanged();
        }
      }
    });
    add( executeOnComboBox );

    executeOnVariableLabel = new JLabel( BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOn.Variable") );
    executeOnVariableLabel.setVisible(false);
    add( executeOnVariableLabel );
    // The list holds only non-message variables, sorted by name ignoring case (see
    // getVariableComboBoxItems).
    executeOnVariableComboBox = (IBISJComboBox)
        IBISComponentFactory.createComboBox(getVariableComboBoxItems()).withName("ExecuteOnVariable");
    executeOnVariableComboBox.setRenderer(new VariableDefinitionsListCellRenderer());
    executeOnVariableComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Programmatic rebuilds in refreshVariableList set the flag so they do not count as user
        // edits.
        if (e.getStateChange() == ItemEvent.SELECTED && !disableVariableItemListener) {
          getAssignmentPanel().setChanged();
        }
      }
    });
    executeOnVariableComboBox.setVisible(false);
    add( executeOnVariableComboBox );

    executeOnXPathLabel = new JLabel( BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOn.XPath") );
    executeOnXPathLabel.setVisible(false);
    add( executeOnXPathLabel );
    executeOnXPathField = IBISComponentFactory.createTextArea().withName("ExecuteOnXPath");
    executeOnXPathField.getDocument().addDocumentListener( new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        getAssignmentPanel().setChanged();

      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        getAssignmentPanel().setChanged();
      }
    });

    executeOnXPathField.addFocusListener( new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
      }

      @Override
      public void focusLost(FocusEvent e) {
        // The expression is checked only when focus leaves a non-blank field. Errors are shown in
        // a dialog, but the text is kept as typed.
        if(StringUtil.isSet(executeOnXPathField.getText())){
          // Compilation uses the assignment's namespaces and the workflow's XPath version, so a
          // prefix or function valid in one workflow may fail in another.
          String xPathErrors = XPathUtil.getXPathCompileErrors(
              executeOnXPathField.getText(),
              getAssignmentParams().getNamespaces(), 
              getAssignmentParams().getWorkflow().getXPathVersion());
          if (xPathErrors != null) {
            IBISMessage.getInstance().showError(getAssignmentPanel().getParentDialog(),
                BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XPathInvalid"),
                xPathErrors);
          }
        }

      }
    });

    executeOnXPathField.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ExecuteOnInfo"));
    executeOnXPathComponent = new BrowsableTextComponent(executeOnXPathField,
        BasePanel.getLangString("XMLModuleBtn"),
      new AbstractAction() {
        private static final long serialVersionUID = 1L;
        @Override
        public void actionPerformed(ActionEvent evt) {
          // The XPath assistant is opened on the current text, and the field changes only if the
          // assistant returns something different.
          String currentXPath = executeOnXPathField.getText();
          String newXPath = parentPanel.openXPathAssistant( currentXPath, null, null, true);
          if (!currentXPath.equals(newXPath)) {
            executeOnXPathField.setText(newXPath);
            getAssignmentPanel().setChanged();
          }
        }
      }
    );
    // A small preferred size lets the layout size this component rather than the text area's own
    // preferred size.
    executeOnXPathComponent.setPreferredSize(new Dimension(20,20));
    add( executeOnXPathComponent );

    // Sets the start state. Outside EL mode an empty string selects the empty-document option; in
    // EL mode, where that option does not exist, it selects the XPath option with a blank field.
    setExecutionSourceXPath("");
  }

  /**
   * EL mode applies only when the owning panel is an EditAssignmentPanel reporting it; any other
   * panel type counts as non-EL.
   */
  private boolean isElMode(){
    return getAssignmentPanel() instanceof EditAssignmentPanel
        && ((EditAssignmentPanel) getAssignmentPanel()).isElMode();
  }

  AbstractAssignmentPanel getAssignmentPanel() {
    return assignmentPanel;
  }

  AssignmentParams getAssignmentParams() {
    return assignmentPanel.getAssignmentParams();
  }

  private List<VariableDefinition> getVariableComboBoxItems() {
    List<VariableDefinition> variableItems = new ArrayList<>();

    List<VariableDefinition> varDefList = getAssignmentParams().getVariables().getVariableDefinitionsList();
    // Sorting happens before filtering, so the combo shows variables alphabetically regardless of
    // case.
    Collections.sort( varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);

    for (VariableDefinition scopedVarDef : varDefList) {
      // Message-kind variables are excluded and can never be chosen as the execution source.
      if (!scopedVarDef.getVariableType().isOfMessageKind()) {
        variableItems.add( scopedVarDef );
      }
    }

    return variableItems;
  }

  void showHideXPathField(boolean visible){
    executeOnXPathLabel.setVisible(visible);
    executeOnXPathComponent.setVisible(visible);
  }

  void showHideVariableComboBox(boolean visible){
    executeOnVariableLabel.setVisible(visible);
    executeOnVariableComboBox.setVisible(visible);
  }

  public void setExecutionSourceUseDataStream() {
    executeOnComboBox.setSelectedIndex(SOURCE_OPTION_DATASTREAM);
    showHideVariableComboBox(false);
    showHideXPathField(false);
  }

  public void setExecutionSourceXPath(String xPath) {
    // The field is cleared first so an old expression does not linger when the new value maps to a
    // variable or to the empty document.
    executeOnXPathField.setText( "" );
    // In EL mode even a null or empty XPath goes down this branch, because there is no
    // empty-document option to fall back to.
    if( (xPath != null && !xPath.isEmpty()) || isElMode()) {
      // check if we can use the VariableName instead of XPath
      boolean xPathContainsVarName = false;
      // A leading "$" is tried as a variable name. "$order" selects the variable named order if it
      // is listed. "$order/item" looks for a variable named "order/item", finds none, and is kept
      // as XPath text.
      if(xPath != null && xPath.startsWith("$")) {
        String xPathVariable = xPath.substring(1);
        if(selectVariable(xPathVariable)) {
          xPathContainsVarName = true;
          executeOnComboBox.setSelectedIndex(SOURCE_OPTION_VARIABLE);
          showHideVariableComboBox(true);
          showHideXPathField(false);
        }
      }
      if(!xPathContainsVarName) {
        executeOnComboBox.setSelectedIndex(SOURCE_OPTION_XPATH);
        executeOnXPathField.setText( xPath != null ? xPath : "" );
        showHideVariableComboBox(false);
        showHideXPathField(true);
      }
    } else {
      // Reached only outside EL mode, for a null or empty XPath.
      executeOnComboBox.setSelectedIndex(SOURCE_OPTION_EMPTYDOC);
      showHideVariableComboBox(false);
      showHideXPathField(false);
    }
  }

  private boolean selectVariable(String variableName) {
    // Matches the exact, case-sensitive name and selects the first match. Returns false, leaving
    // the selection unchanged, when no listed variable has that name.
    for(int i=0; i<executeOnVariableComboBox.getItemCount(); i++) {
      VariableDefinition varDef = (VariableDefinition)executeOnVariableComboBox.getItemAt(i);
      if(varDef.getName().equals(variableName)) {
        executeOnVariableComboBox.setSelectedIndex(i);
        return true;
      }
    }
    return false;
  }

  public void clearData() {
    setExecutionSourceXPath( "" );
  }

  /**
   * Inverse of setExecutionSourceXPath: a chosen variable becomes "$" plus its name, the XPath
   * option yields the field text, and data stream or empty document yields "".
   */
  public String getExecutionSourceXPath() {
    String executionSourceXPath = "";
    if( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_VARIABLE) {
      // With no variable selected, for example an empty list, the result stays "".
      if(executeOnVariableComboBox.getSelectedItem() instanceof VariableDefinition) {
        VariableDefinition varDef = (VariableDefinition)executeOnVariableComboBox.getSelectedItem();
        executionSourceXPath = "$" + varDef.getName();
      }
    } else if( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_XPATH) {
      executionSourceXPath = executeOnXPathField.getText();
    }
    return executionSourceXPath;
  }

  public boolean isExecutionSourceUseDataStream() {
    return ( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_DATASTREAM );
  }

  public boolean isExecutionSourceUseEmptyDoc() {
    return ( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_EMPTYDOC );
  }

  /**
   * Returns null when no document can be built. With execution data, live values are used, and
   * VelnonexExceptions are swallowed into null. Without it, the variable option builds a sample from
   * its XSD type and the data stream option reads the sample cache. The XPath and empty-doc
   * options then give null.
   */
  public Document getSelectedOptionExecutionDataDocument(final AssignmentExecutionData executionData) {
    Document srcDocument = null;

    if(executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_VARIABLE) {
      if(executeOnVariableComboBox.getSelectedItem() instanceof VariableDefinition) {
        VariableDefinition varDef = (VariableDefinition)executeOnVariableComboBox.getSelectedItem();
        if(executionData != null) {
          // The live value is looked up by variable name in the workflow system properties. Only
          // an XMLDocumentProperty yields a document; any other type gives null.
          IBISProperty variableValue = executionData.getWorkflowSystemProperties().get(varDef.getName());
          if(variableValue instanceof XMLDocumentProperty) {
            srcDocument = ((XMLDocumentProperty)variableValue).documentValue();
          }
        } else {
          // The variable's type is resolved against all schemas of the assignment, and a sample
          // instance is generated; types without an XSD definition give null.
          XsdBit xsdBit = varDef.getVariableType().getXsdBit(getAssignmentParams().getAllSchemas());
          if (xsdBit != null) {
            srcDocument = XsdHelper.createSampleDocForType(xsdBit, getAssignmentParams().getNamespaces());
          }
        }
      }
    } else if( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_DATASTREAM ) {
      if(executionData != null) {
        try {
          srcDocument = executionData.getDataStream().getDocumentValue();
        } catch(VelnonexException iexc) {
          // ignore
        }
      } else {
        // Without execution data the data stream comes from the panel's sample XML cache under its
        // fixed key, which may also be null.
        srcDocument = getAssignmentPanel().getFromSampleXmlCache("##InputDataStream");
      }
    } else if( executeOnComboBox.getSelectedIndex() == SOURCE_OPTION_XPATH ) {
      // An XPath can only be evaluated with live workflow properties, so without execution data
      // this option yields null.
      if(executionData != null) {
        try {
          srcDocument = getXPathResultDocument(executeOnXPathField.getText(), executionData);
        } catch(VelnonexException iexc) {
          // ignore
        }
      }
    }
    return srcDocument;
  }

  private Document getXPathResultDocument(String executionSourceXPath,
      AssignmentExecutionData executionData) throws VelnonexException {
    // The expression is evaluated with an empty context document, so it can reach data only
    // through the workflow properties passed in, such as variable references.
    Document emptyDoc = DocumentHelper.createDocument();
    String xPathVersion = getAssignmentParams().getWorkflow().getXPathVersion();

    XPathResult xPathResult = WorkflowXPathUtil.createXPathResult(emptyDoc,
        getAssignmentParams().getNamespaces(), 
        executionSourceXPath,
        executionData.getWorkflowSystemProperties(),
        xPathVersion);
    Object xPathResultObject = xPathResult.getObject();
    // Only node results become documents; strings, numbers, booleans and node lists give null.
    if(xPathResultObject instanceof Node) {
      Node node = (Node)xPathResultObject;
      if(node.getNodeType() == Node.ELEMENT_NODE) {
        // The element is cloned because a dom4j element that still has a parent cannot be made the
        // root of another document; the clone is detached, and the original tree is left
        // untouched.
        return DocumentHelper.createDocument( (Element)node.clone() );
      } else if(node.getNodeType() == Node.DOCUMENT_NODE) {
        // A document result is returned as is, not copied.
        return (Document)node;
      }
    }
    return null;
  }

  public void refreshVariableList() {
    // The selection is remembered before the items are cleared and restored afterwards by name,
    // since the rebuilt list holds newly fetched definitions.
    Object selectedItem = executeOnVariableComboBox.getSelectedItem();
    disableVariableItemListener = true;
    executeOnVariableComboBox.removeAllItems();
    for (VariableDefinition varDef : getVariableComboBoxItems()) {
      executeOnVariableComboBox.addItem(varDef);
    }
    if (selectedItem instanceof VariableDefinition) {
      // If the previously chosen variable no longer exists, or is now of message kind,
      // selectVariable finds no match and the selection is not restored.
      selectVariable(((VariableDefinition) selectedItem).getName());
    }
    // Cleared only after the restore, so restoring the old selection does not mark the assignment
    // changed either.
    disableVariableItemListener = false;
  }

  /**
   * Disables the option selector, variable list and XPath text so nothing can be edited.
   * Visibility of each input is left as it is.
   */
  public void setReadOnly() {
    executeOnXPathField.setEnabled(false);
    executeOnComboBox.setEnabled(false);
    executeOnVariableComboBox.setEnabled(false);
  }

}
