/*
 * Context-menu action that, once the user confirms, unlinks a draw element from the workflow its
 * pool link points to by clearing the link data, updating the element in the model and repainting
 * it.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

public class RemoveLinkedModuleFromPoolAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer( RemoveLinkedModuleFromPoolAction.class );

  private BPDEdit drawSurface;
  private DrawElement drawElement;

  public RemoveLinkedModuleFromPoolAction( BPDEdit drawSurface, DrawElement drawElement ) {
    super();
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    setName( getLangString( "DiagramLink.Remove" ) );
  }

  /**
   * Expects the element's value to be a BPDDrawElementValue that carries pool link data, because
   * the target workflow name is read into the question before anything changes. Any answer other
   * than yes leaves the element untouched.
   */
  public void perform( ActionEvent event ) throws VelnonexException {
    BPDDrawElementValue drawElementValue = (BPDDrawElementValue) this.drawElement.getDrawElementValue();
    LinkData poolLinkData = drawElementValue.getPoolLinkData();
    if ( IBISMessage.getInstance().showQuestion( getLangString( "DiagramLink.RemoveQuestion", new String[] {poolLinkData.getTargetWorkflowName()} ), getLangString( "DiagramLink.DialogTitle" ) ) == JOptionPane.YES_OPTION ) {
      drawElementValue.setPoolLinkData( null );
      // The model is updated before the element is redrawn, so the repaint happens after the
      // cleared link has been written back.
      this.drawSurface.getModel().update( this.drawElement );
      this.drawSurface.repaintDrawElement( this.drawElement );
    }
  }
}
