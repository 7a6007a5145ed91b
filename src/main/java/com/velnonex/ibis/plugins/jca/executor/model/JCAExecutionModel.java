/*
 * Reflection execution model for JCA documents: it accepts only a "jca" root that has child
 * elements, and lets the executor inject runtime objects, such as the live interaction, into the
 * context of the first execution step.
 */
package com.velnonex.ibis.plugins.jca.executor.model;

import com.velnonex.ibis.plugins.reflection.executor.model.ReflectionExecutionModel;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.interfaces.IExecutionStep;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class JCAExecutionModel extends ReflectionExecutionModel {

  public JCAExecutionModel( Document document ) throws VelnonexException {
    super( document );
  }

  /**
   * The reference goes only into the context of the first queued step. If there are no steps, it
   * is silently dropped.
   */
  public void setReference( final String referenceName, final Object referenceInstance ) {
    IExecutionStep firstStep;

    firstStep = this.getExecutionSteps().peekFirst();

    if( firstStep == null ) {
      return;
    }
    firstStep.addReferenceToContext( referenceName, referenceInstance );
  }

  @Override
  protected boolean isValid( Document document ) {
    Element root;
    List<Element> elementList;

    if( document == null ) {
      return false;
    }

    root = document.getRootElement();
    if( root == null ) {
      return false;
    }

    if( !root.getName().equals( "jca" ) ) {
      return false;
    }

    elementList = root.elements();
    if( elementList == null || elementList.isEmpty() ) {
      return false;
    }

    return true;

  }
}
