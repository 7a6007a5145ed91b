/*
 * Asks the user for the name, the schema type and the SOAP transfer location (header or body) of a
 * new part for the input, output or fault message of a binding operation. The private constructor
 * is reached only through the three static open methods. Each of them collects the existing part
 * names of the matching abstract message, sets transferRestrictions and the default QName for a
 * new element type, and then builds and shows the dialog. createInputPane turns these settings
 * into the check box state, and validateDialog checks the entered name against the collected part
 * names.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Dialog to query a new part from the user
 * 
 * 
 */
class NewMessagePartDialog extends AbstractDialog {

  private static final long serialVersionUID = 1L;
  private IBISJTextField nameField;
  
  /**
   * Possible values of transferRestrictions; createInputPane forces and locks the header check box
   * according to them.
   */
  private static final int NO_RESTRICTIONS = 0;
  private static final int ONLY_IN_SOAP_BODY = 1;
  private static final int ONLY_IN_SOAP_HEADER = 2;

  
  /**
   * True for rpc-style bindings; createInputPane then hides the header check box.
   */
  private boolean rpcMode = false;
  private int transferRestrictions = NO_RESTRICTIONS;
  
  
  private final WSDLDefinition wsdlDefinition;
  private final Binding binding;
  /**
   * Part names of the target abstract message. This is null when the operation, its message or its
   * parts are missing, and then no duplicate check is done.
   */
  private final Set<String> existingPartNames;
  /**
   * Passed to PartTypeComboBox; it is derived from the operation name or the fault name in the
   * definition's target namespace.
   */
  private QName newElementTypeDefaultName;
  private PartTypeComboBox typesCB;
  
  /*
   * Selects whether the new part is transferred in the soap header instead of the soap body.
   */
  private IBISJCheckBox isHeaderPartCB;

  private NewMessagePartDialog(Component parent, WSDLDefinition wsdlDefinition,
      Binding binding, Set<String> existingPartNames) {
    super(parent);
    this.wsdlDefinition = wsdlDefinition;
    this.binding = binding;
    this.existingPartNames = existingPartNames;
    
    // The style is read once here; any value other than "rpc", including null, leaves rpcMode
    // false.
    rpcMode = "rpc".equals(DefinitionUtil.getBindingStyle(binding));
  }
  
  public static NewMessagePartDialog openInputPartDialog(Component parent, WSDLDefinition wsdlDefinition,
      Binding binding, BindingOperation bindingOperation, BindingInput bindingInput){
    // Walks operation, input, message, parts, and takes the key set only if every link in that
    // chain is non-null.
    Set<String> existingPartNames = null;
    if (bindingOperation.getOperation() != null && bindingOperation.getOperation().getInput() != null && bindingOperation.getOperation().getInput().getMessage() != null
        && bindingOperation.getOperation().getInput().getMessage().getParts() != null) {
      @SuppressWarnings("unchecked")
      Map<String, Part> msgParts = bindingOperation.getOperation().getInput().getMessage().getParts();
      existingPartNames = msgParts.keySet();
    }
    
    NewMessagePartDialog dialog = new NewMessagePartDialog(parent, wsdlDefinition, binding, existingPartNames);

    // When DefinitionUtil reports that the input has no room for another SOAP body part, the new
    // part can only go into the header.
    if (!DefinitionUtil.isFurtherSOAPBodyPartAllowedInInput(binding, bindingOperation)){
      dialog.transferRestrictions = ONLY_IN_SOAP_HEADER;
    }

    // The default element name is the operation name in the target namespace; for example,
    // operation getOrder gives getOrder.
    dialog.newElementTypeDefaultName = new QName(wsdlDefinition.getTargetNamespace(), bindingOperation.getName());

    // transferRestrictions and newElementTypeDefaultName are set before this call because
    // createInputPane reads them.
    dialog.buildDialog();
    dialog.packAndSetVisible();
    return dialog;
  }

  public static NewMessagePartDialog openOutputPartDialog(Component parent, WSDLDefinition wsdlDefinition,
      Binding binding, BindingOperation bindingOperation, BindingOutput bindingOutput){
    Set<String> existingPartNames = null;
    if (bindingOperation.getOperation() != null && bindingOperation.getOperation().getOutput() != null && bindingOperation.getOperation().getOutput().getMessage() != null
        && bindingOperation.getOperation().getOutput().getMessage().getParts() != null) {
      @SuppressWarnings("unchecked")
      Map<String, Part> msgParts = bindingOperation.getOperation().getOutput().getMessage().getParts();
      existingPartNames = msgParts.keySet();
    }
    
    NewMessagePartDialog dialog = new NewMessagePartDialog(parent, wsdlDefinition, binding, existingPartNames);

    if (!DefinitionUtil.isFurtherSOAPBodyPartAllowedInOutput(binding, bindingOperation)){
      dialog.transferRestrictions = ONLY_IN_SOAP_HEADER;
    }
    
    // The output default adds a Response suffix; for example, operation getOrder gives
    // getOrderResponse.
    dialog.newElementTypeDefaultName = new QName(wsdlDefinition.getTargetNamespace(), bindingOperation.getName() + "Response");
    
    dialog.buildDialog();
    dialog.packAndSetVisible();
    return dialog;
  }
  
  
  public static NewMessagePartDialog openFaultPartDialog(Component parent, WSDLDefinition wsdlDefinition,
      Binding binding, BindingOperation bindingOperation, BindingFault bindingFault){
    
    Set<String> existingPartNames = null;
    // The abstract fault is looked up by the binding fault's name, and its message supplies the
    // existing part names.
    if (bindingOperation.getOperation() != null && bindingOperation.getOperation().getFault(bindingFault.getName()) != null && bindingOperation.getOperation().getFault(bindingFault.getName()).getMessage() != null
        && bindingOperation.getOperation().getFault(bindingFault.getName()).getMessage().getParts() != null) {
      @SuppressWarnings("unchecked")
      Map<String, Part> msgParts = bindingOperation.getOperation().getFault(bindingFault.getName()).getMessage().getParts();
      existingPartNames = msgParts.keySet();
    }
    
    NewMessagePartDialog dialog = new NewMessagePartDialog(parent, wsdlDefinition, binding, existingPartNames);

    //Parts for fault messages are never in the soap header. Thus the only possible transfer mode is by soap body.
    dialog.transferRestrictions = ONLY_IN_SOAP_BODY;
    
    // For faults, the default element name is the fault name itself.
    dialog.newElementTypeDefaultName = new QName(wsdlDefinition.getTargetNamespace(), bindingFault.getName());
    
    dialog.buildDialog();
    dialog.packAndSetVisible();
    return dialog;
  }

  
  private void packAndSetVisible() {
    pack();
    pack();

    setLocationRelativeTo(this);
    setVisible(true);
  }
  
  public String getPartName(){
    return nameField.getText();
  }

  
  public XsdBit getPartType(){
   return typesCB.getSelectedPartType();
  }

  
  public boolean isHeaderPart(){
    return isHeaderPartCB.isSelected();
  }
  
  @Override
  protected JComponent createInputPane() {
    DialogGroupPanel newPartPanel = new DialogGroupPanel(getLangString("WSDLTree.MessagePartDialog.NewMessagePart"));
    newPartPanel.setBorder(INPUT_PANE_BORDER);

    newPartPanel.add(new JLabel(getLangString("WSDLTree.MessagePartDialog.MessagePartName")));
    nameField = IBISComponentFactory.createTextField().withName("MessagePartName");
    newPartPanel.add(nameField);

    newPartPanel.add(new JLabel(getLangString("WSDLTree.MessagePartDialog.MessagePartType")));


    typesCB = new PartTypeComboBox(wsdlDefinition, binding, newElementTypeDefaultName);

    newPartPanel.add(typesCB);
    
  
    isHeaderPartCB = IBISComponentFactory.createCheckBox(getLangString("WSDLTree.MessagePartDialog.TransferInSOAPHeader")).withName("HeaderPart");
    
    if (rpcMode){
      //For rpc style the only possible transfer mode is by soap body.
      isHeaderPartCB.setVisible(false);
    }

    newPartPanel.add(isHeaderPartCB, "FullRow");
    // ONLY_IN_SOAP_HEADER ticks the box, locks it and adds a red notice. ONLY_IN_SOAP_BODY unticks
    // and locks it. NO_RESTRICTIONS leaves the box editable.
    if (transferRestrictions == ONLY_IN_SOAP_HEADER){
      isHeaderPartCB.setSelected(true);
      isHeaderPartCB.setEnabled(false);
      newPartPanel.add(new JLabel("<html><font color='red'>" + getLangString("WSDLTree.MessagePartDialog.OnlyHeaderPartAllowed") + "</font></html>"), "FullRow");
    }
    else if (transferRestrictions == ONLY_IN_SOAP_BODY){
      isHeaderPartCB.setSelected(false);
      isHeaderPartCB.setEnabled(false);
    }
    


    return newPartPanel;
  }
  
  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("WSDLTree.MessagePartDialog.Title");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return nameField;
  }

  @Override
  protected boolean validateDialog() {
    // Same order as the other dialogs: empty, then NMTOKEN syntax, then duplicate. Each failure
    // returns whatever showError returns for the name field.
    if (nameField.getText().length() == 0) {
      return showError(nameField, "WSDLTree.MessagePartDialog.Error.InsertName");
    }

    if (!XmlUtil.isNmtoken(nameField.getText())){
      return showError(nameField, "WSDLTree.MessagePartDialog.Error.InsertValidName");
    }


    // Skipped when existingPartNames is null. Otherwise a name already present in the message,
    // compared case-sensitively by contains, is rejected.
    if (existingPartNames != null && existingPartNames.contains(nameField.getText())) {
      return showError(nameField, "WSDLTree.MessagePartDialog.Error.PartAlreadyExists");
    }

    return true;
  }

  @Override
  public String getComponentName() {
    return "NewMessagePart";
  }

}
