/*
 * Adapts a node of the XSD tree for Swing drag-and-drop and clipboard transfer, adding an XSD
 * flavor to those offered by the XML transferable it extends. `getTransferData` decides per
 * flavor. It asks the superclass when no XSD node is held or when the prefix flavor is asked for.
 * It converts the node into an `XmlTreeNode` for the XML flavor. For every other supported flavor
 * it hands back the XSD tree node itself.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.dom4j.tree.DefaultText;

public class XsdNodeTransferable extends XmlNodeTransferable {

	public static final String XSD_HUMAN_STRING = "XsdTreeNode";
	/**
	 * JVM-local object-reference flavor, so a transfer of this flavor carries the live
	 * `XsdTreeNode` object and not a serialized copy.
	 */
	protected static final DataFlavor xsdSerializedDataFlavor = new DataFlavor(
			"application/x-java-jvm-local-objectref; class=com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode", XSD_HUMAN_STRING);

	private XsdTreeNode _xsdTreeNode;

	public XsdNodeTransferable(XsdTreeNode node, String pathPrefix) {
	  this(node);
	  _pathPrefix = pathPrefix;
  }

	public XsdNodeTransferable(XsdTreeNode node){
	  // No XML node is passed up; calls that reach the superclass while `_xsdTreeNode` is set are
	  // limited to the prefix flavor and the flavor checks.
	  super(null);
	  this._xsdTreeNode = node;
	  this._pathPrefix = "";

  }

	@Override
  public DataFlavor[] getTransferDataFlavors() {
		// Copies the superclass flavors and appends the XSD flavor last; with two inherited
		// flavors the result has three, the XSD one at index 2.
		DataFlavor[] superflavors = super.getTransferDataFlavors();
	  DataFlavor[] flavors = new DataFlavor[superflavors.length + 1];
	  for (int i = 0; i < superflavors.length; i++) {
	    flavors[i] = superflavors[i];
    }
	  flavors[flavors.length - 1] = xsdSerializedDataFlavor;
		return flavors;
  }

	@Override
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
	  // Matches only on the human-presentable name, so any flavor named "XsdTreeNode" is accepted
	  // whatever its MIME type.
	  return super.isDataFlavorSupported(dataFlavor) || dataFlavor.getHumanPresentableName().equals(XSD_HUMAN_STRING);
  }

	@Override
  public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
	  Object result;
		if(_xsdTreeNode == null) {
	    result = super.getTransferData(dataFlavor);
    }
		else if(dataFlavor.getHumanPresentableName().equals("XmlNodeTransferablePrefix")) {
	    result = super.getTransferData(dataFlavor);
    }
		else if(!isDataFlavorSupported(dataFlavor)) {
		  throw new UnsupportedFlavorException(dataFlavor);
    }
		else if(dataFlavor.getHumanPresentableName().equals("XmlTreeNode")){
			// A schema node is turned into a real XML instance, which can be slow and can fail; a
			// failure is shown to the user and yields null instead of throwing.
			if(_xsdTreeNode.getXsdBit() instanceof XsdNode){
				try{
					IBISConfigurationSuite.longRunner(true, true);
				  result = new XmlTreeNode(((XsdNode)_xsdTreeNode.getXsdBit()).getInstance());
				}
				catch(Throwable t){
					IBISMessage.getInstance().showErrorStackTrace(t);
					result = null;
				}
				finally{
					// In `finally` so the long-running state set above is always switched back,
					// even if building the instance throws.
					IBISConfigurationSuite.longRunner(false, true);
				}
			}
			// category 15: facet
			else if(_xsdTreeNode.getXsdBit().getCategory() == XsdBit.FACET){
				result = new XmlTreeNode(new DefaultText(((XsdFacet)_xsdTreeNode.getXsdBit()).getValue()));
			}
			else{
				// Any other bit is transferred as a text node holding its `toString()` value.
				result = new XmlTreeNode(new DefaultText(_xsdTreeNode.getXsdBit().toString()));
			}
		}
		else{
			// Reached for the XSD flavor and for any other flavor the superclass supports, which
			// all receive the tree node itself.
			result = _xsdTreeNode;
		}
	  return result;
  }

	public static final DataFlavor getSerializedXsdDataFlavor(){
		return xsdSerializedDataFlavor;
	}
}
