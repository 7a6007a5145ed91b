package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;

import javax.xml.transform.TransformerFactory;

/**
 * the XSLT debugger implementation which uses saxon
 */
public class XsltDebuggerSaxon extends AbstractXsltDebugger {

  
  /**
   * creates a new saxon based XSLT debugger
   * @param sourcePanel the source panel to use
   * @param scriptPanel the script panel to use
   * @param resultPanel the result panel to use
   */
  public XsltDebuggerSaxon(XmlPanelWithVariables sourcePanel,
      XsltPanel scriptPanel, XmlPanelWithVariables resultPanel) {
    super(sourcePanel, scriptPanel, resultPanel);
  }


 

  @Override
  public TransformerFactory getTransformerFactory() {
    // The factory class name comes from the property xslt.transformer. Without that property, the
    // Saxon Enterprise factory is used, and the same properties are passed on to the factory.
    String transformerFactory = _properties.getProperty("xslt.transformer", "com.saxonica.config.EnterpriseTransformerFactory");
    return getFactory(transformerFactory, _properties);   
  }  
}
