package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.utils.StringUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * 
 * ToolButtonTransferable can be used for drag&drop actions, where an object with ToolButton class type or something, which is related to a
 * ToolButton object, is moved. It saves a toolButtonIdentifier and a toolButtonSubIdentifier, which are necessary to translate a given
 * DataFlavor into a ToolButton object.
 * 
 * 
 */
public class ToolButtonTransferable implements Transferable {

  public final static String TOOL_BUTTON_IDENTIFIER = "ToolButtonIdentifier";

  public final static String TOOL_BUTTON_SUB_IDENTIFIER = "ToolButtonSubIdentifier";

  /**
   * Both flavors use String as representation class and differ only in their human-presentable
   * names.
   */
  protected static DataFlavor toolIdentifierFlavor = new DataFlavor(String.class, TOOL_BUTTON_IDENTIFIER);

  protected static DataFlavor toolSubIdentifierFlavor = new DataFlavor(String.class, TOOL_BUTTON_SUB_IDENTIFIER);

  protected static DataFlavor[] supportedFlavors = { toolIdentifierFlavor, toolSubIdentifierFlavor };

  protected String toolButtonIdentifier;

  protected String toolButtonSubIdentifier;

  /**
   * Creates a new {@link ToolButtonTransferable} object.
   * 
   * @param toolButtonIdentifier The {@link ToolButtonContainer.ToolButton} identifier which has to be saved.
   */
  public ToolButtonTransferable(String toolButtonIdentifier) {
    this.toolButtonIdentifier = toolButtonIdentifier;
    this.toolButtonSubIdentifier = null;
  }

  /**
   * Creates a new {@link ToolButtonTransferable} object.
   * 
   * @param toolButtonIdentifier The {@link ToolButtonContainer.ToolButton} identifier which has to be saved.
   * @param toolButtonSubIdentifier The {@link ToolButtonContainer.ToolButton} subIdentifier which has to be saved.
   */
  public ToolButtonTransferable(String toolButtonIdentifier, String toolButtonSubIdentifier) {
    this.toolButtonIdentifier = toolButtonIdentifier;
    this.toolButtonSubIdentifier = toolButtonSubIdentifier;
  }

  
  public DataFlavor[] getTransferDataFlavors() {
    return supportedFlavors;
  }

  
  /**
   * Flavors are matched by human-presentable name alone, so any flavor carrying one of these two
   * names is accepted whatever its MIME type.
   */
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    return StringUtil.isOneOf(dataFlavor.getHumanPresentableName(), TOOL_BUTTON_IDENTIFIER, TOOL_BUTTON_SUB_IDENTIFIER);
  }

  
  public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
    if (dataFlavor.getHumanPresentableName().equals(toolIdentifierFlavor.getHumanPresentableName())) {
      // The identifier is returned as given and may be null.
      return toolButtonIdentifier;
    }
    if (dataFlavor.getHumanPresentableName().equals(toolSubIdentifierFlavor.getHumanPresentableName())) {
      // This is null when the one-argument constructor was used.
      return toolButtonSubIdentifier;
    }
    // Any other name is rejected, including flavors with a matching MIME type.
    throw new UnsupportedFlavorException(dataFlavor);
  }

}
