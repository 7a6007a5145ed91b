package com.velnonex.ibis.configuration.utils.xmltree;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class is a common wrapper class to dnd/copy possible Object to the internal clipboard
 * 
 */
public class XmlNodeTransferable implements Transferable, ClipboardOwner
{
  /**
   * Flavors are matched by this human-presentable name rather than by MIME type, in
   * getTransferData and isDataFlavorSupported.
   */
  public static final String HUMAN_STRING = "XmlTreeNode";

  /**
   * The DataFlavor used to store this type in a serialized form.
   */
  protected static final DataFlavor serializedDataFlavor =
      new DataFlavor (
          "application/x-java-jvm-local-objectref;"
              + " class=com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode",
          HUMAN_STRING);

  /**
   * The prefix string
   */
  protected static final String PREFIX_STRING = "XmlNodeTransferablePrefix";

  /**
   * The DataFlavor used to transfer the path prefix.
   */
  protected static final DataFlavor prefixDataFlavor =
      new DataFlavor (
          "application/x-java-jvm-local-objectref;"
              + " class=com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable",
          PREFIX_STRING);

  /**
   * The path prefix, if needed
   */
  protected String _pathPrefix = "";

  /**
   * The wrapped tree node
   */
  private XmlProcessingTreeNode _data;

  /**
   * Create a new Transferable object for wrapping data
   * 
   * @param data
   *          the data
   * @param pathPrefix
   *          the path prefix
   */
  public XmlNodeTransferable (XmlProcessingTreeNode data, String pathPrefix)
  {
    this (data);
    // The delegating constructor leaves the prefix as "", which is then overwritten here.
    this._pathPrefix = pathPrefix;
  }

  /**
   * Create a new Transferable object for wrapping data
   * 
   * @param data
   *          the data
   */
  public XmlNodeTransferable (XmlProcessingTreeNode data)
  {
    super ();
    this._data = data;
  }

  /**
   * @return the pathPrefix of this transferhelper
   */
  public String getPathPrefix ()
  {
    return _pathPrefix;
  }

  // ***************************
  // *** TRANSFERABLE METHODS **
  // ***************************/

  /**
   * Returns the data for the given data flavor
   * 
   * @param dataFlavor
   *          the flavor in question
   * @return the tree node or the path prefix
   */
  @Override
	public Object getTransferData (final DataFlavor dataFlavor)
      throws UnsupportedFlavorException, IOException
  {
    // Any flavor whose presentable name equals HUMAN_STRING gets the node, whatever its MIME class
    // says. A name equal to PREFIX_STRING gets the prefix string.
    if (dataFlavor.getHumanPresentableName ().equals (HUMAN_STRING))
    {
      return _data;
    }
    else if (dataFlavor.getHumanPresentableName ().equals (PREFIX_STRING))
    {
      return _pathPrefix;
    }
    else
    {
      throw new UnsupportedFlavorException (dataFlavor);
    }
  }

  /**
   * Return an array of all supported data flavors
   * 
   * @return the data flavors
   */
  @Override
	public DataFlavor[] getTransferDataFlavors ()
  {
    // Only the node flavor is listed here. The prefix flavor is still accepted by
    // isDataFlavorSupported and getTransferData.
    return new DataFlavor[] { serializedDataFlavor };
  }

  /**
   * Determines whether this data flavor is supported
   * 
   * @param dataFlavor
   *          the flavor in question
   * @return true/false
   */
  @Override
	public boolean isDataFlavorSupported (DataFlavor dataFlavor)
  {

    return dataFlavor.getHumanPresentableName ().equals (HUMAN_STRING)
        || dataFlavor.getHumanPresentableName ().equals (PREFIX_STRING);
  }

  /**
   * Return the data flavour that allows serialized transfer of data
   * 
   * @return the data flavor
   */
  public static final DataFlavor getSerializedDataFlavor ()
  {
    return serializedDataFlavor;
  }

  /**
   * Ownership has been lost
   * 
   * @param clipboard
   *          ref to the clipboard
   * @param contents
   *          the contents of the clipboard
   */
  @Override
	public void lostOwnership (Clipboard clipboard, Transferable contents)
  {
    // we don't care
  }

  /**
   * retrieve the path prefix if available
   * 
   * @param tr the transferable
   * 
   * @return the prefix
   */
  public static String getPrefix (final Transferable tr)
  {
    // The result is "" when the transferable lacks the prefix flavor or returns null for it.
    String pathPrefix = "";
    if (tr.isDataFlavorSupported (prefixDataFlavor))
    {
      try
      {
        Object prefix = tr.getTransferData (prefixDataFlavor);
        if (prefix != null)
        {
          pathPrefix = prefix.toString ();
        }
      }
      catch (UnsupportedFlavorException e)
      {
        // Checked transfer exceptions are rethrown unchecked, so callers get no checked exception
        // from this method.
        throw new RuntimeException (e);
      }
      catch (IOException e)
      {
        throw new RuntimeException (e);
      }
    }
    return pathPrefix;
  }

}
