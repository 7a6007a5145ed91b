/*
 * Add-file wizard for XML Schema files that keeps the base wizard flow and swaps in
 * schema-specific content and properties panels. The parent repository path is handed to the base
 * wizard.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema.wizards;

import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.FileContentWizardPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.FilePropertiesWizardPanel;

import java.io.File;

public class AddSchemaFileWizard  extends AddRepositoryFileWizard {
   
   
   public AddSchemaFileWizard(String parentPath) {
      super(parentPath);
   }

   @Override
   protected FileContentWizardPanel createFileContentPanel() {
      return new SchemaFileContentWizardPanel();
   }

   @Override
   protected FilePropertiesWizardPanel createFilePropertiesPanel(String parentPath, File fileToAdd) {
      return new SchemaFilePropertiesPanel(parentPath, fileToAdd);
   }

   @Override
   public String getComponentName() {
      // Fixed name this wizard reports as its component name.
      return "AddSchemaFile";
   }


}
