/*
 * Wraps one IBISProperty for Swing drag-and-drop or clipboard transfer under a single JVM-local
 * flavor. Because the flavor is JVM-local, the receiver gets the same object reference rather than
 * a serialized copy, and only within this JVM.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class IBISPropertyTransferable implements Transferable {

  /**
   * The class parameter names IBISProperty as the representation class. The human presentable name
   * "IBISProperty" is the only part that isDataFlavorSupported checks.
   */
  protected static final DataFlavor serializedDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType +
  	"; class=com.velnonex.ibis.utils.property.type.IBISProperty", "IBISProperty");

  IBISProperty myProperty;

  public IBISPropertyTransferable(IBISProperty prop) {
  	myProperty = prop;
  }

  @Override
  public Object getTransferData(DataFlavor dataFlavor)
  	throws UnsupportedFlavorException, IOException {

  	if (isDataFlavorSupported(dataFlavor)) {
  		return myProperty;
  	} else {
  		throw new UnsupportedFlavorException(dataFlavor);
  	}
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
  	// return an array of all flavors this class supports
    DataFlavor[] flavor = new DataFlavor[1];

  	flavor[0] = serializedDataFlavor;
  	return(flavor);
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
  	// the flavor is recognized by its human presentable name
    boolean returnValue = false;

    // Only the presentable name is compared, so any flavor named "IBISProperty" is accepted
    // whatever its MIME type. A null flavor throws NullPointerException here.
    if (dataFlavor.getHumanPresentableName().equals("IBISProperty")) returnValue = true;


  	return(returnValue);
  }

  public static final DataFlavor getSerializedDataFlavor() {
  	return(serializedDataFlavor);
  }

}
