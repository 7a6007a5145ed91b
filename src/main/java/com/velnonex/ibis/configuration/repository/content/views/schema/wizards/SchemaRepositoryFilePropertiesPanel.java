/*
 * Properties panel whose file chooser field also gets an XSD file filter and whose file name is
 * normalized to the xsd extension.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema.wizards;

import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.RepositoryFilePropertiesPanel;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.utils.FileUtil;

public class SchemaRepositoryFilePropertiesPanel extends RepositoryFilePropertiesPanel {

   public SchemaRepositoryFilePropertiesPanel(String parentPath) {
      super(parentPath);
   }

   @Override
   protected FileField createFileField() {
      FileField fileField = super.createFileField();
      fileField.addFileFilter(new XsdFileFilter());
      return fileField;
   }

   @Override
   public String getFileName() {
      String fileName = super.getFileName();
      // A trailing .xs is cut before the .xsd correction, so "types.xs" is passed on as "types"
      // together with the ".xsd" extension.
      if(fileName.endsWith(".xs")) {
         int idx = fileName.length() - ".xs".length();
         fileName = fileName.substring(0, idx);
      }
      return FileUtil.getCorrectFileName(fileName, ".xsd");
   }
}
