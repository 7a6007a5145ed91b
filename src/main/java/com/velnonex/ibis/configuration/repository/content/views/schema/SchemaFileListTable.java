/*
 * File list table for schema files whose add action opens AddSchemaFileWizard in the current
 * directory instead of an add dialog. The table creates one action on first request and hands out
 * that same instance afterwards.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema;

import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.wizards.AddSchemaFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardFileListTable;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;

public class SchemaFileListTable extends StandardFileListTable {
   
   /**
    * Inner class, so it can reach the enclosing table's current tree node, directory path and
    * write rights.
    */
   private class SchemaAddAction extends RepositoryFileAddAction {

      public SchemaAddAction() {
         super(BasePanel.getLangString("Repository.AddFileEntry.ContextMenu"));
      }

      @Override
      public void perform(ActionEvent event) throws VelnonexException {
         String parentRepositoryPath = getDefaultDirectoryNodeForNewObject().getRepositoryPath();
         // Without a parent path, or without write rights on the table, the action ends silently
         // and neither a wizard nor a message is shown.
         if (StringUtil.isNotSet(parentRepositoryPath)) {
            return;
         }
         
         if (!SchemaFileListTable.this.hasWritableRights()) {
            return;
         }
         
         // The wizard gets the table's current directory path. perform never calls the add-dialog
         // or new-object hooks below, which return null.
         AddSchemaFileWizard wizard = new AddSchemaFileWizard(SchemaFileListTable.this.getCurrentDirectoryRepositoryPath());
         
         wizard.showWizard();
      }

      @Override
      protected AbstractRepositoryObjectEditDialog getAddDialog() {
         //not required
         return null;
      }

      @Override
      public RepositoryObject getNewRepositoryObject() {
         //not required
         return null;
      }

      @Override
      public RepositoryTreeNode getDefaultDirectoryNodeForNewObject() {
         return SchemaFileListTable.this.getCurrentRepositoryTreeNode();
      }
      
   }
   
   private SchemaAddAction schemaAddAction;

   @Override
   public RepositoryFileAddAction getAddRepositoryObjectAction() {
      // Lazy creation, so repeated calls return the same action.
      if (schemaAddAction == null) {
         schemaAddAction = new SchemaAddAction();
      }
      return schemaAddAction;
   }
}
