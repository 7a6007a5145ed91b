/*
 * Opens the configuration view for the selected unit-test tree entry through the inherited
 * edit-node action. editNode ignores its argument and dispatches on the tree's selected node:
 * start point, break point or test case each go to the matching view method of the tool pane, and
 * any other node kind does nothing. canPerform allows this only when exactly one node is selected
 * and it is not null. The subclass-supplied tree also serves as the base tree for the inherited
 * behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ViewTestCaseConfigurationAction extends EditTreeNodeAction{

  public ViewTestCaseConfigurationAction(){
    super(BasePanel.getLangString("UnitTests.TestCase.View"));    
    setIcon(ImageServer.getInstance().getImageIcon("14x14/colored/repository_resource_rule_14.png"));
  }
  
  @Override
  public void editNode(DefaultMutableTreeNode nodeToEdit) throws VelnonexException {
	// The nodeToEdit parameter is not used; the node is read from the tree's selection instead.
	UnitTestsTestCasesTreeNode selectedTreeNode = getUnitTestTree().getSelectedNode(); 
    if(selectedTreeNode.isStartPointNode()){
    	getUnitTestTree().getUnitTestsToolPane().viewStartpointConfiguration(selectedTreeNode);
    }
    else if(selectedTreeNode.isBreakPointNode()){
    	getUnitTestTree().getUnitTestsToolPane().viewBreakpointConfiguration(selectedTreeNode);
    }
    else if (selectedTreeNode.isTestCaseInfoNode()) {
      getUnitTestTree().getUnitTestsToolPane().viewTestCase(selectedTreeNode);
    }
  }

  @Override
  public boolean canPerform() {
    if(super.canPerform() && getUnitTestTree().getSelectedNodeCount() == 1){
      return (getUnitTestTree().getSelectedNode() != null);
    }
    else{
      return false;
    }
  }

  @Override
  public AbstractBaseTree getBaseTree(){
    return getUnitTestTree();
  }

  public abstract UnitTestsTestCasesTree getUnitTestTree();
}
