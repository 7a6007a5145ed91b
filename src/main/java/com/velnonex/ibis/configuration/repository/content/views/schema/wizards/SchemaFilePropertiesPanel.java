/*
 * Properties wizard page for schema files: it supplies a SchemaRepositoryFilePropertiesPanel and,
 * in new mode, presets the W3C schema media type.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema.wizards;

import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.FilePropertiesWizardPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.RepositoryFilePropertiesPanel;

import java.io.File;

import org.restlet.data.MediaType;

public class SchemaFilePropertiesPanel extends FilePropertiesWizardPanel {

   public SchemaFilePropertiesPanel(String parentPath, File fileToAdd) {
      super(parentPath, fileToAdd);
   }

   @Override
   protected RepositoryFilePropertiesPanel createPropertiesPanel(String parentPath) {
      return new SchemaRepositoryFilePropertiesPanel(parentPath);
   }
   
   @Override
   public void prepareElementsForModeNew() {
      super.prepareElementsForModeNew();
      // Called after the base preparation, so the schema MIME type name is the last initial value
      // set here.
      setInitialMimeType(MediaType.APPLICATION_W3C_SCHEMA.getName());
   }
}
