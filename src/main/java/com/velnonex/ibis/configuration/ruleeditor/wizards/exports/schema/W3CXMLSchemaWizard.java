/*
 * Export wizard that collects W3C XML schema settings on a single properties panel and, on finish,
 * writes the generated schema document to the chosen file. The constructor builds the panel
 * through the overridable getSchemaPropertiesPanel, seeds it with the caller's properties and
 * registers it. finishWizard later reads the file and the document back from the shared wizard
 * model under the keys XMLSchemaFile and XMLSchemaDoc.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.schema;

import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template.XMLSchemaPropertiesPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.FileProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.File;
import java.util.Properties;

import org.dom4j.Document;

public class W3CXMLSchemaWizard extends ExportWizard
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(W3CXMLSchemaWizard.class);

  public W3CXMLSchemaWizard (String schemaPath, Document ruleDocument, Document envRule, Document qualifier, Properties props)
  {
    // This is an overridable factory called during construction, so a subclass override runs
    // before that subclass's own fields are initialized.
    XMLSchemaPropertiesPanel wizardPanel = getSchemaPropertiesPanel(schemaPath, ruleDocument, envRule, qualifier);
    wizardPanel.setProperties(props);

    addPanel("XMLSchemaPropertiesPanel", wizardPanel);
  }

  protected XMLSchemaPropertiesPanel getSchemaPropertiesPanel (String schemaPath, Document ruleDocument, Document envRule, Document qualifier)
  {
    return new XMLSchemaPropertiesPanel(schemaPath, ruleDocument, envRule, qualifier);
  }

  protected String getWizardTitle()
  {
    return BasePanel.getLangString ("REGenerateSchemaTitle");
  }

  protected void finishWizard ()
  {
    IBISProperty xmlSchemaFile = getModel().get("XMLSchemaFile");
    // Without a chosen file nothing is exported, and the case is only traced at info level.
    if (xmlSchemaFile != null) {
      File file = ((FileProperty) xmlSchemaFile).fileValue();
      Document doc = ((XMLDocumentProperty) getModel().get("XMLSchemaDoc")).documentValue();
      finishExportWizard(doc, file);
    } else {
      if (TRACER.isInfoEnabled())
        TRACER.info("loadWizard(): Cannot generate W3C schema file [null]");
    }
  }

  public String getComponentName ()
  {
    return "EDIRule2SchemaExport";
  }
}
