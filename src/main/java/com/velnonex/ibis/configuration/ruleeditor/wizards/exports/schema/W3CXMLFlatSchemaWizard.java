/*
 * Variant of the W3C schema export wizard that swaps in a FlatXMLSchemaPropertiesPanel and reports
 * its own component name; the finish step that writes the schema document comes unchanged from
 * W3CXMLSchemaWizard.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.schema;

import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template.FlatXMLSchemaPropertiesPanel;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template.XMLSchemaPropertiesPanel;

import java.util.Properties;

import org.dom4j.Document;

public class W3CXMLFlatSchemaWizard extends W3CXMLSchemaWizard
{
  public W3CXMLFlatSchemaWizard (String schemaPath, Document ruleDocument, Document envRule, Document qualifier, Properties props)
  {
    super (schemaPath, ruleDocument, envRule, qualifier, props);
  }

  /**
   * Called from the superclass constructor before this class's constructor body runs, so it may
   * rely only on its arguments.
   */
  @Override
  protected XMLSchemaPropertiesPanel getSchemaPropertiesPanel (String schemaPath, Document ruleDocument, Document envRule, Document qualifier)
  {
    return new FlatXMLSchemaPropertiesPanel (schemaPath, ruleDocument, envRule, qualifier);
  }

  @Override
  public String getComponentName ()
  {
    return "FlatRule2SchemaExport";
  }
}
