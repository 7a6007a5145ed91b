/*
 * Wizard that exports a rule tree as an XML template. The constructor prepares a Rule2Template
 * generator from the tree's XML and an optional envelope rule, then registers one template panel
 * chosen by message layout. finishWizard reads the target file and the generated document from the
 * wizard model under TemplateFile and TemplateDoc and hands both to finishExportWizard.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import com.velnonex.ibis.configuration.ruleeditor.RuleTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.FileProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.Rule2Template;

import java.io.File;
import java.util.Properties;

import org.dom4j.Document;

/**
 * wizard for exporting rule tree to XML-template
 *
 */
public class ExportRule2TemplateWizard extends ExportWizard
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(ExportRule2TemplateWizard.class);

  public ExportRule2TemplateWizard (Document envelopeRuleDocument, RuleTree ruleTree, String fileName)
  {
    Rule2Template generator = new Rule2Template();
    
    Document doc = ruleTree.getXml();
    // The same document object is passed to the generator afterwards, so any change this call
    // makes to it is what the generator works from.
    EDIUtils.removeQualifiers(doc);
    generator.setRule(doc);
    if (envelopeRuleDocument != null)
      generator.setEnvRule(envelopeRuleDocument);

    Properties prop = new Properties();
    prop.setProperty("standard", ruleTree.getMessageStandard());
    prop.setProperty("layout", ruleTree.getMessageLayout());
    
    String msgLayout = ruleTree.getMessageLayout();
    // Layout flatfile gets the plain flat panel without the standard and layout properties; every
    // other layout gets the EDI panel with them.
    if (msgLayout.equals("flatfile"))
    {
      addPanel("TemplatePropertiesPanel", new FlatTemplateExportPanel (fileName, generator));
    }
    else
      addPanel("TemplatePropertiesPanel", new EDITemplateExportPanel (fileName, generator, prop));
  }

  @Override
  protected String getWizardTitle()
  {
    return BasePanel.getLangString ("REWizardTmpl");
  }
  
  @Override
  protected void finishWizard()
  {
    IBISProperty templateFile = getModel().get("TemplateFile");
    if (templateFile != null)
    {
      File file = ((FileProperty) templateFile).fileValue();
      
      Document doc = ((XMLDocumentProperty) getModel().get("TemplateDoc")).documentValue();
      // A null document is logged as an error but still passed on.
      if(doc == null)
        TRACER.error("loadWizard(): Generated document was not set [null]!");
      
      finishExportWizard(doc, file);
    }
    else
    {
      if (TRACER.isInfoEnabled())
        TRACER.info("loadWizard(): Cannot generate template file [null]!");
    }
  }
  
  @Override
  public String getComponentName ()
  {
    return "EDIRule2TemplateExport";
  }
}
