/*
 * Shows a module's technical settings in a read-only editor wizard and can lead from there into
 * editing and publishing the module. perform either starts a new view wizard or makes visible the
 * wizards already registered for the module in the shared view and edit maps held by BasePanel.
 * openModuleEditorWizardInViewMode registers the view wizard in the view map and shows it. If the
 * user asked to switch to edit mode, it opens an edit wizard, through wasModuleEdit, on either the
 * server version or the existing local copy. After a successful edit it publishes the local node
 * with the commit comment entered in the nested action's publish dialog.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PublishModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.dialogs.PublishModuleDialog;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public abstract class ShowTechnicalModuleSettingsAction extends AbstractToolsetAction
{
   /**
    * Passed to the view wizard to control whether it may offer a switch to edit mode; the
    * no-argument constructor sets it to false.
    */
   private final boolean allowSwitchToEditMode;

   public ShowTechnicalModuleSettingsAction()
   {
      this( false );
   }

   public ShowTechnicalModuleSettingsAction( boolean allowSwitchToEditMode )
   {
      super( BasePanel.getLangString("ViewModuleProperties") );
      this.allowSwitchToEditMode = allowSwitchToEditMode;
   }


   public void perform( ActionEvent event ) throws VelnonexException
   {
      ModuleData moduleData = getSelectedModuleData();
      String moduleName = moduleData.getModuleName();
      String pluginName = moduleData.getPluginName();
      // A new view wizard is built only while the view-wizard map is empty and this module has no
      // open edit wizard; otherwise any wizards registered under this module name are just made
      // visible again.
      if( BasePanel.getOpenServerViewWizardMap().isEmpty() && (!StringUtil.isSet(moduleName) || BasePanel.getOpenServerEditWizardMap().get( moduleName ) == null) )
      {
         ModuleEditorVerifier verifier = new ModuleEditorVerifier();
         // Stops silently when the verifier reports a module editor already open for this plugin.
         if( verifier.hasModuleEditorOpen( pluginName ) )
         {
            return;
         }
         // Protected modules may not be viewed at all, so the user gets an information message
         // instead of a wizard.
         if( getSelectedModuleData().isProtected() )
         {
            IBISMessage.getInstance().showInformation( getLangString( "RuntimeLicense.ProtectedModule.NoView" ) );
            return;
         }
         ModulePropertyHandler modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler( moduleData );
         // Falls back to an empty handler when the server has none for this module, so the next
         // two calls always get a handler.
         if( modulePropertyHandler == null )
            modulePropertyHandler = new ModulePropertyHandler();
         // The server-side adaptation runs before the module's own properties are copied into the
         // handler.
         ServerModules.getInstance().adaptModulePropertiesForModuleEditor( modulePropertyHandler, moduleData );
         modulePropertyHandler.setPropertiesFrom( moduleData );
         openModuleEditorWizardInViewMode( moduleData, modulePropertyHandler, allowSwitchToEditMode, "" );
      }
      else
      {
         StandardPanelsModuleEditorWizard moduleEditorWizardView = BasePanel.getOpenServerViewWizardMap().get( moduleName );
         if( moduleEditorWizardView != null )
            moduleEditorWizardView.getTopLevelAncestor().setVisible( true );

         StandardPanelsModuleEditorWizard moduleEditorWizardEdit = BasePanel.getOpenServerEditWizardMap().get( moduleName );
         if( moduleEditorWizardEdit != null )
            moduleEditorWizardEdit.getTopLevelAncestor().setVisible( true );
      }
   }

   public static void openModuleEditorWizardInViewMode( final ModuleData moduleData, final ModulePropertyHandler modulePropertyHandler,
                                                        boolean allowSwitchToEditMode, String panelToNavigate ) throws VelnonexException
   {
      // The BitSet acts as a mutable boolean that the anonymous wizard can write and wasModuleEdit
      // can read later. Bit 0 true means "edit the server version over the local copy", and it
      // stays true when no local copy exists.
      BitSet overwriteLocalVersionUponEdit = new BitSet( 1 );
      overwriteLocalVersionUponEdit.set( 0, true );
      final ModuleTreeNode existingLocalModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().
            getModuleTreeNode( moduleData.getModuleName(), null );
      final StandardPanelsModuleEditorWizard moduleEditorWizard = new StandardPanelsModuleEditorWizard(
            modulePropertyHandler, WizardMode.VIEW, allowSwitchToEditMode )
      {
         // With no local copy, switching is always allowed. With one, a yes/no/cancel question
         // decides: yes edits the server version and overwrites local (bit true), no edits the
         // local copy (bit false) and drops the module from the view-wizard map, and cancel or any
         // other answer keeps view mode.
         @Override
         protected boolean shouldSwitchToEditMode()
         {
            if( existingLocalModuleTreeNode != null )
            {
               String moduleName = existingLocalModuleTreeNode.getModuleData().getModuleName();
               int useServerModuleQuestionResult = IBISMessage.getInstance().showQuestion(
                     BasePanel.getLangString( "EditModuleWarningOverwrite", new String[] {moduleName} ),
                     JOptionPane.YES_NO_CANCEL_OPTION );
               if( JOptionPane.YES_OPTION == useServerModuleQuestionResult || JOptionPane.NO_OPTION == useServerModuleQuestionResult )
               {
                  if( JOptionPane.NO_OPTION == useServerModuleQuestionResult )
                  {
                     if( StringUtil.isSet( moduleName ) && BasePanel.getOpenServerViewWizardMap().get( moduleName ) != null )
                     {
                        BasePanel.getOpenServerViewWizardMap().remove( moduleName );
                     }
                  }
                  overwriteLocalVersionUponEdit.set( 0, (JOptionPane.YES_OPTION == useServerModuleQuestionResult) );
                  return true;
               }
               else
               {
                  return false;
               }
            }
            return true;
         }
      };
      final String moduleName = moduleData.getModuleName();
      StandardPanelsModuleEditorWizard moduleEditorWizardFromMap = BasePanel.getOpenServerViewWizardMap().get( moduleName );
      // Reuses a view wizard already registered for this module name instead of building a second
      // one.
      if( moduleEditorWizardFromMap == null )
      {
         // The new wizard gets its panels and is put in non-local mode before it goes into the
         // shared map. It is shown as a frame only when the plugin is not listed in
         // UnsupportedPlugin.
         moduleEditorWizard.addStandardWizardPanels();
         moduleEditorWizard.setLocalMode( false );
         BasePanel.getOpenServerViewWizardMap().put( moduleName, moduleEditorWizard );
         if( UnsupportedPlugin.isPluginSupported( moduleData.getPluginName()))
         {
            moduleEditorWizard.showAsFrame( BasePanel.getLangString( "ViewModulePropertiesWizardTitle", moduleData.getModuleName() ), false );
         }
      }
      else
      {
         moduleEditorWizardFromMap.showAsFrame( moduleEditorWizardFromMap );
         moduleEditorWizardFromMap.getTopLevelAncestor().setVisible( true );
      }
      if( moduleEditorWizard.isSwitchToEditModeRequested() )
      {
         // The server node is looked up only when the user can access the module; a null node
         // falls through to the no-rights message.
         final ModuleTreeNode serverModuleTreeNode = !moduleData.isAccessibleByUser() ? null : BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode( moduleData );
         if( serverModuleTreeNode != null && ModuleHelper.hasCurrentUserManagementRightsFor( serverModuleTreeNode ) )
         {
            OpenModuleEditorWizardActionWithCommitDialog openModuleWizardAction = new OpenModuleEditorWizardActionWithCommitDialog( serverModuleTreeNode );
            // wasModuleEdit returns true only when the edit went through, and only then is
            // anything published.
            if( wasModuleEdit( overwriteLocalVersionUponEdit, existingLocalModuleTreeNode, serverModuleTreeNode, openModuleWizardAction, panelToNavigate ) )
            {
               // When no local copy existed before the edit, the local tree is queried again by
               // name for the node to publish.
               ModuleTreeNode localModuleTreeNode = existingLocalModuleTreeNode != null ? existingLocalModuleTreeNode :
                     BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode( moduleData.getModuleName(), null );
               List<PublishModuleData> publishModuleData = Collections.singletonList( new PublishModuleData(
                     false, localModuleTreeNode, serverModuleTreeNode.getOwner() ) );
               // Publishes the single node using the comment collected by the publish dialog
               // during validation; the comment is an empty string if that dialog was never
               // confirmed.
               LocalModulePublishAction.publishModulesWithProgressDialog( publishModuleData, openModuleWizardAction.getPublishModuleCommitComment() );
            }
         }
         else
         {
            IBISMessage.getInstance().showInformation( BasePanel.getLangString( "EditModuleNoRights", moduleData.getModuleName() ) );
         }
      }
      // finished() is called only on a wizard created by this call, not on one reused from the
      // map.
      if( moduleEditorWizardFromMap == null )
      {
         moduleEditorWizard.finished();
      }

   }

   /**
    * Returns whether the edit happened. When bit 0 is set, it edits the server settings through an
    * edit action whose selected node and wizard action are overridden, so the commit-dialog action
    * is used. Otherwise it opens the edit wizard on the existing local node.
    */
   private static boolean wasModuleEdit( BitSet overwriteLocalVersionUponEdit, final ModuleTreeNode existingLocalModuleTreeNode, final ModuleTreeNode serverModuleTreeNode,
                                         OpenModuleEditorWizardActionWithCommitDialog openModuleWizardAction, String panelToNavigate ) throws VelnonexException
   {
      if( overwriteLocalVersionUponEdit.get( 0 ) )
      {
         EditTechnicalModuleSettingsAction editAction = new EditTechnicalModuleSettingsAction( "" )
         {
            @Override
            public ModuleTreeNode getSelectedModuleTreeNode()
            {
               return serverModuleTreeNode;
            }

            @Override
            protected OpenModuleEditorWizardAction createOpenModuleEditorWizardAction()
            {
               return openModuleWizardAction;
            }
         };

         return editAction.editServerModuleSettings( serverModuleTreeNode, true, panelToNavigate );
      }
      else
      {
         return openModuleWizardAction.openModuleEditorWizardInEditMode( existingLocalModuleTreeNode, true, "" );
      }
   }


   /**
    * Performing needs a selected module that the current user can access, on top of the base
    * checks.
    */
   public boolean canPerform()
   {
      if( super.canPerform() && getSelectedModuleData() != null )
         return getSelectedModuleData().isAccessibleByUser();
      return false;
   }

   /**
    * Availability only needs a non-null selection, so the action can appear usable while
    * canPerform still refuses it.
    */
   public boolean canUseAction()
   {
      if( super.canUseAction() )
         return getSelectedModuleData() != null;
      return false;
   }

   public abstract ModuleData getSelectedModuleData();

   /**
    * Edit-wizard action that asks for a publish comment before the edit wizard validates. It holds
    * a one-element publish list built for the server node.
    */
   private static class OpenModuleEditorWizardActionWithCommitDialog extends OpenModuleEditorWizardAction
   {
      private final List<PublishModuleData> publishModuleData;
      /**
       * Starts empty and is set only when the publish dialog is confirmed.
       */
      private String publishModuleCommitComment = "";

      public OpenModuleEditorWizardActionWithCommitDialog( ModuleTreeNode serverModuleTreeNode )
      {
         publishModuleData = Collections.singletonList( new PublishModuleData( false, serverModuleTreeNode, serverModuleTreeNode.getOwner() ) );
      }

      @Override
      protected StandardPanelsModuleEditorWizard createStandardPanelsModuleEditorWizard( ModulePropertyHandler modulePropertyHandler )
      {
         return new StandardPanelsModuleEditorWizard( modulePropertyHandler, WizardMode.EDIT )
         {
            @Override
            protected boolean validateDialog()
            {
               // Cancelling the publish dialog fails validation, so the wizard does not finish and
               // no comment is stored.
               if( !openPublishModuleDialog() )
               {
                  return false;
               }
               return super.validateDialog();
            }
         };
      }

      protected boolean openPublishModuleDialog()
      {
         PublishModuleDialog dialog = new PublishModuleDialog( BasePanel.myIBISConfigurationSuite, getPublishModuleData() );
         dialog.pack();
         dialog.pack();
         dialog.setLocationRelativeToOwner();
         dialog.setVisible( true );
         // A cancelled dialog leaves the previous comment unchanged.
         if( dialog.isCanceled() )
         {
            return false;
         }

         publishModuleCommitComment = dialog.getComment();
         return true;
      }

      public String getPublishModuleCommitComment()
      {
         return publishModuleCommitComment;
      }

      public List<PublishModuleData> getPublishModuleData()
      {
         return publishModuleData;
      }
   }
}
