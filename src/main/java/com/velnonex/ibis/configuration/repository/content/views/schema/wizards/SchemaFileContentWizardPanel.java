/*
 * Content panel whose initial document is an empty XML Schema from XsdXmlHelper, with its XML
 * declaration encoding set to the encoding passed in; the MIME type argument is not used.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema.wizards;

import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.FileContentWizardPanel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;

import org.dom4j.Document;

public class SchemaFileContentWizardPanel extends FileContentWizardPanel {

   @Override
   protected Object createInitialDocumentData(String mimeType, String enconding) {
      Document doc = XsdXmlHelper.createEmptySchemaDocument();
      doc.setXMLEncoding(enconding);
      return doc;
   }
   
}
