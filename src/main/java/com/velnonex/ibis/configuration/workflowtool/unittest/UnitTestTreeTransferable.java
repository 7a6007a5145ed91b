/*
 * Carries a selection of unit test tree nodes for drag and drop within the same JVM. The
 * constructor keeps the list unchanged when it holds only test case nodes or only start point and
 * breakpoint nodes; for a mixed selection it keeps just the test case nodes. The list is offered
 * under one lazily created DataFlavor and returned itself, not a copy, by getTransferData.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class is just a simple wrapper for <code>List<UnitTestsTestCasesTreeNode></code>
 * instances, so they can be transferred per drag'n drop by the JTree class.
 */
public class UnitTestTreeTransferable implements Transferable {
  /** our one and only class logger */
  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestTreeTransferable.class);
  
  /**
   * The jvm-local-objectref MIME type passes the object reference directly, so the data can only
   * be received inside the same JVM.
   */
  private static final String UNITTESTNODE_FLAVOUR_MIMETYPE =
    "application/x-java-jvm-local-objectref;class=" +
      UnitTestsTestCasesTreeNode.class.getName();
  /**
   * Created on first use by getDataFlavour and shared by all instances; stays null if construction
   * fails.
   */
  private static DataFlavor UNITTESTNODE_FLAVOUR = null;
  private List<UnitTestsTestCasesTreeNode> fNodes = null;
  
  /**
   * An empty list passes the first check and is stored as is.
   */
  public UnitTestTreeTransferable(List<UnitTestsTestCasesTreeNode> nodes) {
    if (isOnlyTestCasesSelected(nodes)) {
      setNodesToTransfer(nodes);
      
    } else if (isOnlyTestPointsSelected(nodes)) {
      setNodesToTransfer(nodes);
      
    } else {
      // remove all test point tree nodes from auxiliary list
      List<UnitTestsTestCasesTreeNode> testCaseNodes = getTestCaseNodes(nodes);
      
      setNodesToTransfer(testCaseNodes);
    }
	}

  private void setNodesToTransfer(List<UnitTestsTestCasesTreeNode> nodes) {
    fNodes = nodes;
  }

  /**
   * If the DataFlavor cannot be built, the error is logged and null is returned on each call, so
   * no flavor is reported as supported and getTransferData always throws.
   */
  public static DataFlavor getDataFlavour() {
    if(UNITTESTNODE_FLAVOUR == null) {
      try {
        UNITTESTNODE_FLAVOUR = new DataFlavor(UNITTESTNODE_FLAVOUR_MIMETYPE);
      }
      catch(ClassNotFoundException e) {
        Tracer.error("getDataFlavor()", e);
      }
    }

    return UNITTESTNODE_FLAVOUR;
  }

  /**
   * retrieves test case nodes from passed list
   * 
   * @param treeNodes
   * @return new list containing only test cases
   */
  private List<UnitTestsTestCasesTreeNode> getTestCaseNodes(List<UnitTestsTestCasesTreeNode> treeNodes) {
    // A new list is built, so the caller's mixed selection list is not modified.
    List<UnitTestsTestCasesTreeNode> testCaseNodes = new Vector<UnitTestsTestCasesTreeNode>();

    for (UnitTestsTestCasesTreeNode treeNode : treeNodes) {
      if (treeNode.isTestCaseInfoNode()) {
        testCaseNodes.add(treeNode);
      }
    }

    return testCaseNodes;
  }

  @Override
  public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException,
      IOException {
    DataFlavor dataFlavor = getDataFlavour();
    
    if(null != dataFlavor && dataFlavor.equals(flavour)) {
      return fNodes;
    }
    else {
      throw new UnsupportedFlavorException(flavour);
    }
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {getDataFlavour()};
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavour) {
    DataFlavor dataFlavor = getDataFlavour();
    
    // Compares against the single supported flavor; returns false when that flavor could not be
    // created.
    return null != dataFlavor ? dataFlavor.equals(flavour) : false;
  }

  /**
   * Also true for an empty list.
   */
  private boolean isOnlyTestCasesSelected(List<UnitTestsTestCasesTreeNode> treeNodes) {
    for (UnitTestsTestCasesTreeNode treeNode : treeNodes) {  // get only tree nodes for test cases
      if (!treeNode.isTestCaseInfoNode()) {
        return false;
      }
    }
    
    return true;
  }
  /**
   * True when every node is a start point or breakpoint node, including for an empty list.
   */
  private boolean isOnlyTestPointsSelected(List<UnitTestsTestCasesTreeNode> treeNodes) {
    for (UnitTestsTestCasesTreeNode treeNode : treeNodes) {
      if (!treeNode.isStartPointNode() && !treeNode.isBreakPointNode()) {
        return false;
      }
    }
    
    return true;
  }
  
  
}
