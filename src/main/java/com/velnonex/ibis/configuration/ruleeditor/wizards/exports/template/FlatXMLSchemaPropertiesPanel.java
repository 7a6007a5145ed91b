package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * Schema panel without schema style options. fCkbSchemaStyle stays null, so getGenerator always
 * uses the factory's default mode.
 */
public class FlatXMLSchemaPropertiesPanel extends XMLSchemaPropertiesPanel {

  /**
   * Constructor.
   * 
   * @param schemaPath
   *          the file path of the schema export file
   * @param ruleDocument
   *          the rule document used by the schema generators
   * @param env
   *          the environment rule, may be null
   * @param qualifier
   *          the qualifier document
   */
  public FlatXMLSchemaPropertiesPanel(final String schemaPath,
      final Document ruleDocument,
      final Document env,
      final Document qualifier) {
    super(schemaPath, ruleDocument, env, qualifier);
  }

  /**
   * returns null, so no schema style options are shown.
   * 
   * @return null
   */
  @Override
  protected JPanel createSchemaStylePanel() {
    return null;
  }

}
