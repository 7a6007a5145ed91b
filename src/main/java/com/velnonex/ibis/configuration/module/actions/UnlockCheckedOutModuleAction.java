/*
 * Forcibly unlocks modules in a server module tree that are checked out by other users. Both
 * checks require the server option that blocks diagrams on checkout. canUseAction additionally
 * needs the unlock right, and canPerform needs every selected node to be a blocked module. perform
 * asks for confirmation, naming the checkout user when exactly one is reported, and unlockModules
 * sends one forced unlock call per qualifying node. Subclasses supply the tree through
 * getModuleTree.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.servercalls.ForcedUnlockModuleServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

public abstract class UnlockCheckedOutModuleAction extends AbstractToolsetAction
{
   public UnlockCheckedOutModuleAction()
   {
      super( BasePanel.getLangString( "UnlockModule.Action.Name" ) );
   }

   public void perform( ActionEvent event ) throws VelnonexException
   {
      String question = getLangString("UnlockModule.Action.Question");
      List<String> checkoutUsers = getDetector().getSelectedCheckoutUsers();
      // With exactly one checkout user the question names that user; with zero or several it stays
      // generic.
      if(checkoutUsers.size() == 1)
      {
         String userName = checkoutUsers.get( 0 );
         question = getLangString( "UnlockModule.Action.Question.WithCheckOutUserName", new String[] {userName} );
      }
      int result = IBISMessage.getInstance().showQuestion( getModuleTree(), question );
      // Any answer other than yes aborts without unlocking.
      if( result != JOptionPane.YES_OPTION ) return;
      unlockModules();
   }

   private void unlockModules() throws VelnonexException
   {
      ModuleBlockedDetector detector = getDetector();
      List<String> checkoutUsers = detector.getSelectedCheckoutUsers();
      List<ModuleTreeNode> moduleNodes = getModuleTree().getSelectedNodes();
      // The i-th selected node is paired with the i-th checkout user reported by a detector built
      // from the same selection, so the two lists must stay index-aligned.
      for(int i = 0; i < moduleNodes.size(); i ++ )
      {
         String checkoutUser = checkoutUsers.get( i );
         // Only nodes whose checkout user the detector reports as different are unlocked.
         if(detector.isDifferentUser( checkoutUser ))
            unlockModule( moduleNodes.get( i ) );
      }
   }

   private void unlockModule( ModuleTreeNode m ) throws VelnonexException
   {
      ModuleData md = m.getModuleData();
      if( md != null )
      {
         ForcedUnlockModuleServerCall forcedUnlockModuleServerCall = new ForcedUnlockModuleServerCall( md );
         // The unlock call blocks until it completes, and then pending events are fetched at once
         // so that results of the unlock are processed right away.
         forcedUnlockModuleServerCall.sendWithBlockingInstance();
         IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
   }

   public boolean canUseAction()
   {
      if( super.canUseAction() )
      {
         if(!isServerBlockModuleOptionEnabled() ) return false;
         return userHasRight();
      }
      return false;
   }

   public boolean canPerform(){
      if( super.canPerform() )
      {
         if(!isServerBlockModuleOptionEnabled() ) return false;
         return allSelectedModulesBlocked();
      }
      return false;
   }

   /**
    * Returns false at the first node that is not a module or not blocked, and true for an empty
    * selection.
    */
   boolean allSelectedModulesBlocked()
   {
      List<ModuleTreeNode> selectedModules = getModuleTree().getSelectedNodes();
      for(ModuleTreeNode selectedModule : selectedModules)
      {
         if(!selectedModule.isModule()) return false;
         ModuleBlockedDetector detector = new ModuleBlockedDetector( selectedModule.getModuleData() );
         if(!detector.isBlocked()) return false;
      }
      return true;
   }

   boolean isServerBlockModuleOptionEnabled()
   {
      return ServerConfiguration.isBlockDiagramOnCheckout();
   }

   boolean userHasRight()
   {
      // Right name checked against the current user's use rights.
      String right = "unlock_checkout_diagram";
      return CurrentUser.hasUseRight(right);
   }


   /**
    * A new detector is built on each call from the current selection, so it always reflects the
    * nodes selected at that moment.
    */
   private ModuleBlockedDetector getDetector()
   {
      return new ModuleBlockedDetector(getModules());
   }

   private List<ModuleData> getModules()
   {
      List<ModuleTreeNode> selectedModules = getModuleTree().getSelectedNodes();
      List<ModuleData> modules = new ArrayList<ModuleData>(  );
      for(ModuleTreeNode selectedModule : selectedModules)
      {
         // Non-module nodes are skipped, so this list can be shorter than the selection.
         if(!selectedModule.isModule()) continue;
         modules.add(selectedModule.getModuleData());
      }
      return modules;
   }

   protected abstract ServerModuleTree getModuleTree();


}
