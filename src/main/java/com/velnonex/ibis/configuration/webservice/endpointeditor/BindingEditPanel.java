/*
 * Property form for the selected node of an EndpointBindingTree. For a binding input, output or
 * fault, or a part below one, it shows the message name and the namespace of a SOAP 1.1 or 1.2
 * body. For a part it also shows the part's name and a PartTypeComboBox for its type. The tree's
 * selection listener calls save(false) for the node being left and then showNode for the new one,
 * so currentNode always names the node whose values the fields hold. save writes valid changes
 * into the WSDL Definition and resets invalid ones to their stored values. It then notifies
 * registered WSDLChangeListeners and tells the tree model which nodes changed.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.wsdltree.BindingFaultNode;
import com.velnonex.ibis.configuration.utils.wsdltree.BindingInputNode;
import com.velnonex.ibis.configuration.utils.wsdltree.BindingOperationNode;
import com.velnonex.ibis.configuration.utils.wsdltree.BindingOutputNode;
import com.velnonex.ibis.configuration.utils.wsdltree.PartNode;
import com.velnonex.ibis.configuration.utils.wsdltree.PartTypeComboBox;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLChangeListener;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLElementNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.xml.namespace.QName;

/**
 * Edit panel beside the endpoint binding tree: edits the message of the selected input, output or
 * fault (its name and, for a SOAP body, its namespace) and the name and type of the selected part.
 * Edits are written to the WSDL when the selection changes or on save, and the WSDL change
 * listeners are told about renamed messages and parts and changed part types.
 */
public class BindingEditPanel extends IBISJPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Supplies the selection this panel follows, and its tree model is told after each save which
   * nodes to redraw or rebuild.
   */
  private final EndpointBindingTree bindingTree;
  /**
   * Notified in registration order, always after the Definition already holds the change.
   */
  private final List<WSDLChangeListener> wsdlChangeListeners = new ArrayList<WSDLChangeListener>();

  private final IBISJTextField messageNameField;
  private final IBISJTextField namespaceField;
  private final IBISJTextField partNameField;
  /**
   * Holds the type combo box only while a part node is shown; clear empties it.
   */
  private final JPanel partTypePanel = new JPanel(new BorderLayout());
  /**
   * Non-null only while a part is shown, and its presence is what makes the part name field
   * editable.
   */
  private PartTypeComboBox partTypeCB;

  /** node shown: an input, output or fault node, or a part node below one */
  private WSDLElementNode currentNode;
  /**
   * Switch set through setEditable; even when true, nodes defined in an imported WSDL stay
   * read-only.
   */
  private boolean editable = true;

  public BindingEditPanel(EndpointBindingTree bindingTree) {
    super(new PropertyLayout());
    this.bindingTree = bindingTree;
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    messageNameField = IBISComponentFactory.createTextField().withName("MessageName");
    namespaceField = IBISComponentFactory.createTextField().withName("BodyNamespace");
    partNameField = IBISComponentFactory.createTextField().withName("MessagePartName");
    add(new IBISJLabel(BasePanel.getLangString("EndpointEditor.BindingEdit.MessageName")));
    add(messageNameField);
    add(new IBISJLabel(BasePanel.getLangString("EndpointEditor.BindingEdit.Namespace")));
    add(namespaceField);
    add(new IBISJLabel(BasePanel.getLangString("WSDLTree.MessagePartDialog.MessagePartName")));
    add(partNameField);
    add(new IBISJLabel(BasePanel.getLangString("WSDLTree.MessagePartDialog.MessagePartType")));
    add(partTypePanel);

    // The edits of the node left are saved before the newly selected node is shown.
    bindingTree.addTreeSelectionListener(e -> {
      save(false);
      showNode(bindingTree.getSelectedNode());
    });
    // Starts with empty, read-only fields until a node is selected.
    clear();
  }

  public void addWSDLChangeListener(WSDLChangeListener wsdlChangeListener) {
    wsdlChangeListeners.add(wsdlChangeListener);
  }

  public void clear() {
    // currentNode is cleared first so that updateFieldStates sees no node and makes every field
    // read-only.
    currentNode = null;
    messageNameField.setText("");
    namespaceField.setText("");
    partNameField.setText("");
    // Removes the previous part's combo box; showNode adds a new one for each part shown.
    partTypePanel.removeAll();
    partTypeCB = null;
    updateFieldStates();
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    updateFieldStates();
  }

  private void showNode(Object node) {
    clear();
    // Any other node, such as an operation node, leaves the form cleared and read-only.
    if (!(node instanceof WSDLElementNode) || getMessageNode((WSDLElementNode) node) == null) {
      return;
    }
    currentNode = (WSDLElementNode) node;
    Message message = getMessage();
    // An unresolved or unnamed message leaves the name field empty, and updateFieldStates then
    // keeps it read-only when the message is missing.
    if (message != null && message.getQName() != null) {
      messageNameField.setText(message.getQName().getLocalPart());
    }
    // A null namespace means no SOAP body namespace is present; it is shown as empty and the field
    // stays read-only.
    String bodyNamespace = DefinitionUtil.getSOAPBodyNamespace(getExtensibilityElements());
    namespaceField.setText(bodyNamespace == null ? "" : bodyNamespace);
    if (currentNode instanceof PartNode) {
      Part part = ((PartNode) currentNode).getWsdlElement();
      partNameField.setText(part.getName());
      partTypeCB = new PartTypeComboBox(currentNode.getWsdlDefinition(), currentNode.getWsdlElementInPath(Binding.class), null);
      // A part typed by a type shows its type name; otherwise its element name is shown.
      partTypeCB.setSelectedItem(part.getTypeName() != null ? part.getTypeName() : part.getElementName());
      partTypePanel.add(partTypeCB, BorderLayout.CENTER);
    }
    updateFieldStates();
    // Needed because partTypePanel's children may have changed.
    revalidate();
    repaint();
  }

  private void updateFieldStates() {
    // A field is editable only when the panel is editable, a node is shown, and that node is not
    // from an imported WSDL.
    boolean nodeEditable = editable && currentNode != null && !currentNode.isDefinedInImportedWSDL();
    // The name and namespace fields also need something to write back to: a message, or an
    // existing body namespace.
    messageNameField.setEditable(nodeEditable && getMessage() != null);
    namespaceField.setEditable(nodeEditable && DefinitionUtil.getSOAPBodyNamespace(getExtensibilityElements()) != null);
    partNameField.setEditable(nodeEditable && partTypeCB != null);
    if (partTypeCB != null) {
      partTypeCB.setEnabled(nodeEditable);
    }
  }

  /**
   * Writes the edits of the shown node into the WSDL. Invalid or already used names are reset to
   * the stored value.
   *
   * @param interactive whether the user is warned about invalid input
   */
  public void save(boolean interactive) {
    // Mirrors the rule in updateFieldStates, so nothing is written for a read-only node.
    if (currentNode == null || !editable || currentNode.isDefinedInImportedWSDL()) {
      return;
    }
    Message message = getMessage();
    if (message == null || message.getQName() == null) {
      return;
    }
    Definition definition = currentNode.getWsdlDefinition().getDefinition();
    QName oldMessageName = message.getQName();
    String newMessageName = messageNameField.getText();
    if (!newMessageName.equals(oldMessageName.getLocalPart())) {
      QName newQName = new QName(oldMessageName.getNamespaceURI(), newMessageName);
      // The new name must be an NMTOKEN and must not name another message in the same namespace.
      // For example, renaming to the name of an existing message is rejected, and the field is
      // reset to the old name.
      if (XmlUtil.isNmtoken(newMessageName) && definition.getMessage(newQName) == null) {
        // The message is removed under its old QName and added again under the new one, so lookups
        // by the new name find it in the Definition.
        definition.removeMessage(oldMessageName);
        message.setQName(newQName);
        definition.addMessage(message);
        for (WSDLChangeListener listener : wsdlChangeListeners) {
          listener.messageNameChanged(oldMessageName, newQName);
        }
      } else {
        rejectInput(interactive, messageNameField, oldMessageName.getLocalPart());
      }
    }

    // The namespace is written only when the node already has a body namespace and the field text
    // differs from it.
    String bodyNamespace = DefinitionUtil.getSOAPBodyNamespace(getExtensibilityElements());
    if (bodyNamespace != null && !bodyNamespace.equals(namespaceField.getText())) {
      // Every SOAP 1.1 and 1.2 body of the element gets the same new namespace.
      for (ExtensibilityElement ee : getExtensibilityElements()) {
        if (ee instanceof SOAPBody) {
          ((SOAPBody) ee).setNamespaceURI(namespaceField.getText());
        } else if (ee instanceof SOAP12Body) {
          ((SOAP12Body) ee).setNamespaceURI(namespaceField.getText());
        }
      }
    }

    if (currentNode instanceof PartNode) {
      savePart(interactive, message, ((PartNode) currentNode).getWsdlElement());
    }
    // Redraws the node, whose label may show a renamed message or part.
    bindingTree.getWSDLTreeModel().nodeChanged(currentNode);
  }

  /**
   * Applies the part name and part type edits; it is called only for a part node, after any
   * message rename.
   */
  private void savePart(boolean interactive, Message message, Part part) {
    String oldPartName = part.getName();
    String newPartName = partNameField.getText();
    if (!newPartName.equals(oldPartName)) {
      // Uses the same rules as message names, checked against the other parts of this message.
      if (XmlUtil.isNmtoken(newPartName) && message.getPart(newPartName) == null) {
        // Parts are taken out and put back in their order, so the renamed part keeps its place.
        List<Part> parts = DefinitionUtil.getOrderedMessageParts(message);
        for (Part p : parts) {
          message.removePart(p.getName());
        }
        // The part is renamed while it is out of the message, so it is added back under its new
        // name.
        part.setName(newPartName);
        for (Part p : parts) {
          message.addPart(p);
        }
        DefinitionUtil.updateSOAPBodyParts(getExtensibilityElements(), oldPartName, newPartName);
        for (WSDLChangeListener listener : wsdlChangeListeners) {
          listener.partNameChanged(message.getQName(), oldPartName, newPartName);
        }
      } else {
        rejectInput(interactive, partNameField, oldPartName);
      }
    }

    // With no combo box or no selection, the part's type is left as it is.
    XsdBit partType = partTypeCB == null ? null : partTypeCB.getSelectedPartType();
    if (partType != null) {
      QName typeName = partType.getQName().getQName();
      boolean isElement = partType instanceof XsdElement;
      // The old value is read from the same kind as the new selection. So switching a part from
      // type T to an element also named T still counts as a change, because the part's element
      // name was null.
      QName oldTypeName = isElement ? part.getElementName() : part.getTypeName();
      if (!Objects.equals(typeName, oldTypeName)) {
        // Element and type exclude each other: setting one always clears the other.
        part.setElementName(isElement ? typeName : null);
        part.setTypeName(isElement ? null : typeName);
        for (WSDLChangeListener listener : wsdlChangeListeners) {
          // Listeners get the part's current name, which already reflects any rename above.
          listener.partTypeChanged(message.getQName(), part.getName());
        }
        // The part nodes of the operation are rebuilt, so the tree shows the new type.
        BindingOperationNode operationNode = currentNode.getWsdlElementNodeInPath(BindingOperationNode.class);
        // A node with no operation above it is not rebuilt.
        if (operationNode != null) {
          bindingTree.getWSDLTreeModel().nodeStructureChanged(operationNode);
        }
      }
    }
  }

  /**
   * On a silent save, triggered by a selection change, the field is only reset. An interactive
   * save also warns the user and puts focus back on the field.
   */
  private void rejectInput(boolean interactive, IBISJTextField field, String storedValue) {
    if (interactive) {
      IBISMessage.getInstance().showWarning(BasePanel.getLangString("WSDLTree.MessagePartDialog.Error.InsertValidName"));
    }
    field.setText(storedValue);
    if (interactive) {
      field.requestFocus();
    }
  }

  /** the input, output or fault node that is the shown node or its parent */
  private WSDLElementNode getMessageNode(WSDLElementNode node) {
    // A part node stands for the message of its parent node.
    TreeNode messageNode = node instanceof PartNode ? node.getParent() : node;
    if (messageNode instanceof BindingInputNode || messageNode instanceof BindingOutputNode
        || messageNode instanceof BindingFaultNode) {
      return (WSDLElementNode) messageNode;
    }
    return null;
  }

  private Message getMessage() {
    WSDLElementNode messageNode = currentNode == null ? null : getMessageNode(currentNode);
    if (messageNode instanceof BindingInputNode) {
      BindingInputNode inputNode = (BindingInputNode) messageNode;
      // An input, output or fault without a WSDL element or message yields null, which keeps the
      // name field read-only and stops save.
      return inputNode.getInput() == null ? null : inputNode.getInput().getMessage();
    } else if (messageNode instanceof BindingOutputNode) {
      BindingOutputNode outputNode = (BindingOutputNode) messageNode;
      return outputNode.getOutput() == null ? null : outputNode.getOutput().getMessage();
    } else if (messageNode instanceof BindingFaultNode) {
      BindingFaultNode faultNode = (BindingFaultNode) messageNode;
      return faultNode.getFault() == null ? null : faultNode.getFault().getMessage();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private List<ExtensibilityElement> getExtensibilityElements() {
    WSDLElementNode messageNode = currentNode == null ? null : getMessageNode(currentNode);
    if (messageNode == null) {
      // A new empty list when nothing is shown, so callers can iterate without null checks.
      return new ArrayList<ExtensibilityElement>();
    }
    // Assumes the WSDL element of an input, output or fault node is ElementExtensible. save
    // changes the SOAP bodies in place through this list's entries.
    return ((ElementExtensible) messageNode.getWsdlElement()).getExtensibilityElements();
  }
}
