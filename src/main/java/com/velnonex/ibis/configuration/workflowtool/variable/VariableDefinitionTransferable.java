/*
 * Carries one variable definition through Swing clipboard or drag-and-drop transfers, together
 * with its schema part, an optional XPath into it and an optional value. Every constructor funnels
 * into a single VariableDefinitionTransferableData instance. That instance is handed out for the
 * custom flavor, while any text flavor receives the variable's XPath expression instead. The
 * custom flavor is also exposed through getSerializedDataFlavor so other code can ask for it.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

public class VariableDefinitionTransferable implements Transferable, ClipboardOwner {


  public final static String HUMAN_PRESENTABLE_NAME = "VariableDefinition";

  /**
   * Built from the data class, so its representation class is VariableDefinitionTransferableData;
   * the checks below match flavors by presentable name, not by equals.
   */
  protected final static DataFlavor variableDefinitionFlavor = new DataFlavor(VariableDefinitionTransferableData.class, HUMAN_PRESENTABLE_NAME);
  
  private final VariableDefinitionTransferableData variableDefinitionTransferableData;
  

  public VariableDefinitionTransferable(VariableDefinition variableDefinition, XsdBit xsdBit) {
    // The shorter constructors pass an empty XPath and nulls for the missing parts; the data class
    // turns a null namespace map into an empty one.
    this(variableDefinition, xsdBit, "", null, null);
  }
  
  public VariableDefinitionTransferable(VariableDefinition variableDefinition, XsdBit xsdBit, IBISProperty variableValue) {
    this(variableDefinition, xsdBit, "", null, variableValue);
  }
  
  public VariableDefinitionTransferable(VariableDefinition variableDefinition, XsdBit xsdBit, String xPath, Map<String, String> xPathNamespaces) {
    this(variableDefinition, xsdBit, xPath, xPathNamespaces, null);
  }
  
  public VariableDefinitionTransferable(VariableDefinition variableDefinition, XsdBit xsdBit, String xPath, 
                                        Map<String, String> xPathNamespaces, IBISProperty variableValue) {
    variableDefinitionTransferableData = new VariableDefinitionTransferableData(variableDefinition, xsdBit, xPath, xPathNamespaces, variableValue);
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // Any flavor whose presentable name is VariableDefinition gets the data object, even one built
    // with a different representation class.
    if (flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME)) {
      return variableDefinitionTransferableData;
    }
    // Text targets receive a string such as $order/item rather than the object.
    if (flavor.isFlavorTextType()) {
      return variableDefinitionTransferableData.getVariableXPath();
    }
    
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // The custom flavor is listed first, then plain strings; these are the two cases
    // getTransferData serves.
    return new DataFlavor[] { variableDefinitionFlavor, DataFlavor.stringFlavor };
  }

  /**
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return (flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME) || flavor.isFlavorTextType());
  }
  
  /**
   * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
   */
  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
  }
  
  public static final DataFlavor getSerializedDataFlavor() {
    return variableDefinitionFlavor;
  }

}
