/*
 * Carries a list of repository tree nodes through Swing drag and drop inside one JVM, using one
 * local-object-reference flavor built lazily from the node class name. getTransferData returns the
 * list given to the constructor, but only for that flavor; isDataFlavorSupported compares against
 * the cached flavor.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public class RepositoryTreeTransferable implements Transferable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryTreeTransferable.class);

    //This is the actual mime type for the Java local object reference... and in that,
    //we are embedding our custom class, specifying it as a class
    private static final String REPOSITORYTREENODE_FLAVOUR_MIMETYPE =
            "application/x-java-jvm-local-objectref;class=" + RepositoryTreeNode.class.getName();

    /**
     * Created on the first call to getDataFlavour and reused afterwards; stays null if
     * construction throws, which is logged.
     */
    private static DataFlavor REPOSITORYTREENODE_FLAVOUR = null;

    private List<RepositoryTreeNode> fNodes = null;

    public RepositoryTreeTransferable (List<RepositoryTreeNode> nodes){
        fNodes = nodes;
    }

    /**
     * Any other flavor raises UnsupportedFlavorException, as does every flavor when the shared one
     * is null.
     */
    public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException, IOException {
        if(this.isDataFlavorSupported(flavour)) {
            return fNodes;
        } else {
            throw new UnsupportedFlavorException(flavour);
        }
    }

    public static DataFlavor getDataFlavour(){
        if(REPOSITORYTREENODE_FLAVOUR == null) {
            try {
                REPOSITORYTREENODE_FLAVOUR = new DataFlavor(REPOSITORYTREENODE_FLAVOUR_MIMETYPE);
            } catch (ClassNotFoundException e) {
                Tracer.error("createDataFlavor()", e);
            }
        }
        return REPOSITORYTREENODE_FLAVOUR;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {getDataFlavour()};
    }

    public boolean isDataFlavorSupported(DataFlavor flavour) {
        DataFlavor dataFlavor = getDataFlavour();
        // With a null flavor every request is refused, so no transfer of this type can be
        // accepted.
        return null != dataFlavor ? dataFlavor.equals(flavour) : false;
    }

}
