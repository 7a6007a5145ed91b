/*
 * Paints a call choreography activity in this order: background, top and bottom participant bands,
 * then the middle area, then a thick rounded border. When the shape is collapsed the middle shows
 * the element name; when it is expanded the middle shows the first linked BPD workflow.
 * drawLinkedDiagram looks for that workflow first in the diagram currently on display, then in the
 * local workflow tree, then among the server workflows. It converts what it finds to a draw model,
 * shifts the model to near the origin, and paints it through one InlineBPDDrawSurface kept between
 * paints. The label component is likewise one object that is reconfigured on each call.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNCallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;

public class CallChoreographyActivityRenderer extends BaseChoreographyElementRenderer {

  /**
   * Used only to log failures while painting the linked diagram.
   */
  private static IBISTracer Tracer = IBISTracer.getTracer( CallChoreographyActivityRenderer.class );


  /**
   * A single label component is reused for every call and reconfigured each time in
   * getUserComponent.
   */
  private TaskLabel reusedComponent = null;

  /**
   * Created the first time a linked diagram is found, then given a new model on later paints.
   */
  private InlineBPDDrawSurface drawSurfacePanel = null;

  private final int defaultMargin = 0;
  /**
   * Bottom inset in pixels applied to the name label.
   */
  private final int bottomMargin = 14;

  public CallChoreographyActivityRenderer() {
    reusedComponent = new TaskLabel();
  }


  @Override
  public Component getUserComponent() {
    // When no label text is set this returns null, so no name component is shown.
    String label = getLabel();

    if( StringUtil.isSet( label ) ) {
      CallChoreographyActivity callChoreographyActivity = (CallChoreographyActivity) getDrawElement();

      // Font and colour are taken from the shape on every call, so style changes appear on the
      // next paint.
      reusedComponent.setFont( FontsCache.getFont( callChoreographyActivity.getChangeableFont() ) );
      reusedComponent.setForeground( callChoreographyActivity.getChangeableFont().getColor() );
      reusedComponent.setText( label );
      reusedComponent.setMargin( new Insets( 0, 0, bottomMargin, 0 ) );

      return reusedComponent;
    }

    return null;
  }


  @Override
  public void paintDrawElement( Graphics2D g ) {
    // Runs before anything is drawn so the label's visibility matches the current collapsed state.
    showOrHideLabelOfCollapsibleDrawElement();

    CallChoreographyActivity callChoreographyActivity = (CallChoreographyActivity) getDrawElement();
    BPMNCallChoreographyActivity bpmnCallChoreographyActivity =
            callChoreographyActivity.getModuleSpecificDataObject();
    // The shape rectangle is offset by the expansion on both axes, and its size is truncated to
    // whole pixels.
    Rectangle bounds = new Rectangle(
            getExpansion(),
            getExpansion(),
            (int) callChoreographyActivity.getWidth(),
            (int) callChoreographyActivity.getHeight()
    );

    drawElementBackground( g, bounds, callChoreographyActivity );

    bandsLabel.setForeground( callChoreographyActivity.getChangeableFont().getColor() );
    // Both band methods return the height they used; the middle area is laid out from these two
    // values.
    int topBandsHeight = drawTopBands( g, bounds, bpmnCallChoreographyActivity, callChoreographyActivity.getChangeableBackgroundColor().getColor(), callChoreographyActivity.getChangeableBorderColor().getColor() );
    int bottomBandsHeight = drawBottomBands( g, bounds, bpmnCallChoreographyActivity, callChoreographyActivity.getChangeableBackgroundColor().getColor(), callChoreographyActivity.getChangeableBorderColor().getColor() );

    if( callChoreographyActivity.isCollapsed() ) {
      drawElementName( g, bounds, topBandsHeight, bottomBandsHeight );
    } else {
      // The middle area spans the full width between the bands; for example, with height 140, top
      // bands 30 and bottom bands 20, it is 90 high starting at y 30.
      Rectangle drawSurfaceBounds = new Rectangle( 0, topBandsHeight, bounds.width, bounds.height-topBandsHeight-bottomBandsHeight );
      drawLinkedDiagram( g, drawSurfaceBounds );
    }

    // The border is drawn last so it sits over the bands and the inline diagram.
    drawElementBorder( g, bounds, callChoreographyActivity );
  }


  @Override
  protected void drawElementBorder( Graphics2D g, Rectangle bounds, ChangeableBorderColorElement borderColorElement ) {
    // The current stroke is saved so the 3-pixel stroke does not leak into later drawing on the
    // same Graphics2D.
    Stroke previousStroke = g.getStroke();
    g.setStroke( new BasicStroke( 3 ) );
    g.setColor( borderColorElement.getChangeableBorderColor().getColor() );
    // Rounded corners use a 10-pixel arc width and height.
    g.drawRoundRect( bounds.x, bounds.y, bounds.width, bounds.height, 10, 10 );
    g.setStroke( previousStroke );
  }


  protected void drawLinkedDiagram( Graphics2D g, Rectangle bounds ) {
    // Any exception is logged and painting goes on without the inline diagram.
    try {
      BPDDrawElementValue bpdDrawElementValue = (BPDDrawElementValue) getDrawElement().getDrawElementValue();
      WorkflowLinkDataContainer workflowLinkDataContainer = bpdDrawElementValue.getWorkflowLinkDataContainer();
      if( workflowLinkDataContainer.hasWorkflowLinks() ) {
        Iterator iterator = bpdDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().iterator();
        while( iterator.hasNext() ) {
          WorkflowLinkData workflowLinkData = (WorkflowLinkData) iterator.next();
          if( workflowLinkData.isWorkflowType( "bpd" ) ) {
            I_Workflow bpd = null;

            // first check if the model to show is currently on the displaying DrawSurface
            if( getDrawSurface().isThisWorkflowInDisplay( workflowLinkData.getWorkflowName() ) ) {
              // When the linked workflow is the one open in the editor, it is converted from the
              // live model, so edits not yet stored still show.
              bpd = new DefaultWorkflow( workflowLinkData.getWorkflowName() );
              DrawModelToBPDConverter.convert( getDrawSurface().getModel(), bpd );
            }

            // now look for it in the local workflows
            if( null == bpd ) {
              // Falls back to the local workflow tree, and then to the server workflows, only when
              // the earlier lookup found nothing.
              bpd = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow( workflowLinkData.getWorkflowName() );

              // now look for it in the server workflows
              if( null == bpd ) {
                bpd = ServerWorkflows.getInstance().getWorkflow( workflowLinkData.getWorkflowName() );
              }
            }


            // If the workflow is found nowhere, nothing is drawn, but the loop still stops at this
            // first bpd link.
            if( bpd != null ) {
              DrawModel newDrawModel = BPDToDrawModelConverter.convert( bpd );
              // The inline surface is reused, so only its model changes between paints.
              if( drawSurfacePanel == null ) {
                drawSurfacePanel = new InlineBPDDrawSurface( newDrawModel );
              } else {
                drawSurfacePanel.setModel( newDrawModel );
              }

              ArrayList<DrawElement> moveable = drawSurfacePanel.getModel().getDrawElements();
              Rectangle unionBounds = drawSurfacePanel.getDecoratedUnionBounds( moveable, null );
              // Shifts the diagram so its decorated union bounds start one grid step from the
              // origin; for example, with grid size 10 and union x 250, dx is -240.
              int dx = Snapper.getInstance().getSnapToGridSize() - unionBounds.x;
              int dy = Snapper.getInstance().getSnapToGridSize() - unionBounds.y;
              for( DrawElement moveDrawElement : moveable) {
                // Anchored elements are skipped because owners such as the shapes in this package
                // move their anchored children in their own translate, so moving them here as well
                // would shift them twice.
                if( !( moveDrawElement instanceof AnchoredDrawElement ) ) {
                  moveDrawElement.translate( dx, dy );
                }
              }

              // Insets the diagram by 5 pixels; the matching translate after painting restores the
              // coordinates for the border drawn next.
              g.translate( bounds.x + 5, bounds.y + 5 );

              // Width and height shrink by 10 to leave the 5-pixel inset on both sides.
              drawSurfacePanel.setBounds( 0, 0, bounds.width - 10, bounds.height - 10 );

              drawSurfacePanel.paint( g );

              g.translate( -bounds.x - 5, -bounds.y - 5 );
            }
            break; // only the first link of type bpd is handled
          }
        }
      }
    } catch( Exception ex ) {
      Tracer.error( "Could not paint the linked diagram.", ex );
    }
  }

}
