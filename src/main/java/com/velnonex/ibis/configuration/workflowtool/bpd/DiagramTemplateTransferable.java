/*
 * Wraps a DiagramTemplate so it can be passed through AWT data transfer, such as drag and drop or
 * the clipboard. It offers a single flavor built from the DiagramTemplate class and tagged with
 * the identifier name.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class DiagramTemplateTransferable implements Transferable
{
  public static String DIAGRAM_TEMPLATE_IDENTIFIER = "DiagramTemplateIdentifier";

  protected DataFlavor DiagramTemplateFlavor =
          new DataFlavor(DiagramTemplate.class,
                  DIAGRAM_TEMPLATE_IDENTIFIER);

  protected DataFlavor[] supportedFlavors = {
          DiagramTemplateFlavor
  };

  protected DiagramTemplate diagramTemplate;

  public DiagramTemplateTransferable(DiagramTemplate diagramTemplate)
  {
    this.diagramTemplate = diagramTemplate;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    return supportedFlavors;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor dataFlavor)
  {
    // Flavors are matched only by their human-presentable name, not by class or MIME type, so any
    // flavor carrying the identifier name is accepted.
    return dataFlavor.getHumanPresentableName().equals(DIAGRAM_TEMPLATE_IDENTIFIER);
  }

  @Override
  public Object getTransferData(DataFlavor dataFlavor)
          throws UnsupportedFlavorException, IOException
  {
    if (dataFlavor.getHumanPresentableName().equals(DIAGRAM_TEMPLATE_IDENTIFIER))
    {
      // Hands out the template instance held here rather than a new one.
      return diagramTemplate;
    }
    else
    {
      throw new UnsupportedFlavorException(dataFlavor);
    }
  }
}
