package com.velnonex.ibis.configuration.xslt;

import java.awt.Frame;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;

/**
 * Runs an XSLT transformation, either as transformUI or as transform. Each form optionally takes a
 * parent frame for dialogs. Transformation listeners are added and removed here, and properties
 * set here configure the run.
 */
public interface XsltDebugger {

  /**
   * adds a listener to this debugger
   * @param listener the listener to add
   */
  public void addTransformationListener(XsltTransformationListener listener);
  
  /**
   * removes the debugger listener
   * @param listener to remove
   */
  public void removeTransformationChangeListener(XsltTransformationListener listener);
  
  /**
   * sets properties for the XSLT transformation
   * @param props the used properties
   */
  public void setXsltProperties(Properties props);
  
  /**
   * starts the transformation
   */
  public void transformUI();
  
  /**
   * starts the transformation using a given frame as dialog parent
   * @param parent the parent frame
   */
  public void transformUI(Frame parent);
  
  /**
   * starts the transformation
   */
  public void transform();
  
  /**
   * starts the transformation using a given frame as dialog parent
   * @param parent the parent frame
   */
  public void transform(Frame parent);
  /**
   * returns the transformer factory for this debugger
   * @return the transformer factory for this debugger
   */
  public TransformerFactory getTransformerFactory();
  
}
