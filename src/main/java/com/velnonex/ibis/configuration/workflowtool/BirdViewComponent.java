/*
 * Draws a shrunken snapshot of a diagram surface with a frame that marks the part the surface's
 * viewport shows, and lets the user drag that frame to scroll the surface. Observer events under
 * UPDATE pick the source surface and mark the snapshot stale. A Swing timer rebuilds the cached
 * image once that flag has stood through a quiet period, and paintComponent draws the cached image
 * and the frame. Dragging turns mouse deltas into source coordinates and scrolls the source. The
 * visible rectangle is stored per workflow name in a workspace map property, chosen by the
 * source's concrete class, and is restored when the frame is next drawn.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.BODBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.BPDBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.OrganizationBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.ProcessMapBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.SystemDiagramBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramView;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramEdit;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramView;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

public class BirdViewComponent extends JPanel implements MouseInputListener, ObservationObserver
{

  /**
   * Observation subject that carries the source: a showing DrawSurface becomes the source, and any
   * other payload detaches it (see eventOccurred).
   */
  public static final String UPDATE = "birdview_update";

  /**
   * Timer period in milliseconds, which also sets the quiet interval: a pending update runs only
   * once more than 400 ms have passed since lastNeedsUpdateTime.
   */
  private static final int BIRDVIEW_UPDATE_TIME = 500;
  private static final Cursor DRAGGING_CURSOR = Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR );
  private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

  private DrawSurface sourcePanel;

  private WorkflowIdentifier sourceWorkflowIdentifier;

  /**
   * Source size at the last paint; when it differs from the current size, paintComponent requests
   * a rebuild.
   */
  private Dimension oldSourcePanelSize;

  /**
   * Mouse position at the last press or drag, used to turn each drag event into an incremental
   * delta.
   */
  private int last_x, last_y;

  /**
   * Frame of the visible source area in this component's coordinates, set by drawVisibleFrame;
   * while it is null, presses start no drag and the move cursor is never shown.
   */
  private Rectangle currentRectangle;
  /**
   * True only if the last press fell inside currentRectangle; mouseDragged does nothing otherwise.
   */
  private boolean clickInVisiblePart = false;
  private BufferedImage cachedScaledImage;
  /**
   * Bounds last passed to setBounds, compared so that repeated identical bounds keep the cached
   * image.
   */
  private Rectangle oldReshapeRectangle = new Rectangle();
  private RenderingHints myQualityRenderingHints;

  private javax.swing.Timer updateScheduler;
  /**
   * Set when the cached image is stale; the timer clears it and calls update.
   */
  private boolean needsUpdate = false;
  /**
   * Time of the last activity on the source; 0 makes the elapsed time huge, so the next tick runs
   * a pending update at once.
   */
  private long lastNeedsUpdateTime = 0;

  private AffineTransform affineTransform = new AffineTransform();
  private Rectangle reusableVisibleSourcePanelView = new Rectangle();
  private SourcePanelObserver sourcePanelObserver = new SourcePanelObserver();

  /**
   * Static, so shared by every instance: while true, the next drawVisibleFrame tries to restore a
   * stored rectangle for the current workflow.
   */
  public static boolean isDragged = true;
  
  /**
   * Static; while isDragged is false, drawVisibleFrame saves the visible rectangle whenever this
   * is true.
   */
  public static boolean isNotSaved = true;

  public BirdViewComponent()
  {
    super();

    this.setLayout( new BorderLayout() );
    this.setPreferredSize( new Dimension( 300, 100 ) );

    updateScheduler = new javax.swing.Timer( BIRDVIEW_UPDATE_TIME, new ActionListener() {
      public void actionPerformed( ActionEvent e )
      {
        BirdViewComponent bc = BirdViewComponent.this;
        // Runs update only if one is pending and the source has been quiet for over 400 ms: after
        // a drag at 1000 ms, a tick at 1300 ms waits (300 ms) and a tick at 1500 ms fires (500
        // ms).
        if( bc.needsUpdate && System.currentTimeMillis() - bc.lastNeedsUpdateTime > (BIRDVIEW_UPDATE_TIME - 100) )
        {
          bc.needsUpdate = false;
          bc.update();
        }
      }
    } );
    updateScheduler.start();

    this.addMouseListener( this );
    this.addMouseMotionListener( this );

    // Listens for new sources and for teardown of the tool set.
    ObservationManager.register( UPDATE, this );
    ObservationManager.register( "TOOLSET_DESTRUCTOR", this );
  }

  /**
   * Moves the viewport change listener and the mouse-motion listener from the old source to the
   * new one. The source's parent must be a JViewport, or the cast throws.
   */
  private void setSource( DrawSurface source )
  {
    if( sourcePanel != null )
    {
      ((JViewport) sourcePanel.getParent()).removeChangeListener( sourcePanelObserver );
      sourcePanel.removeMouseMotionListener( sourcePanelObserver );
    }

    sourcePanel = source;

    if( sourcePanel != null )
    {
      ((JViewport) sourcePanel.getParent()).addChangeListener( sourcePanelObserver );
      sourcePanel.addMouseMotionListener( sourcePanelObserver );
    }
  }

  /**
   * Drops the cached image and the frame, then rebuilds only while this component is on screen. An
   * invalid source is revalidated and the update is requested again for a later tick instead of
   * printing a surface that is not laid out. With no source, all children are removed and the
   * blank view is repainted.
   */
  private synchronized void update()
  {
    cachedScaledImage = null;
    currentRectangle = null;
    clickInVisiblePart = false;
    
    if( isShowing() )
    {
      if( sourcePanel != null )
      {
        if( sourcePanel.isValid() )
        {
          createScaledImage();
          this.revalidate();
          this.repaint();
        }
        else
        {
          sourcePanel.revalidate();
          needsUpdate = true;
        }
      }
      else
      {
        this.removeAll();
        this.revalidate();
        this.repaint();
      }
    }
  }

  protected void paintComponent( Graphics g )
  {
    super.paintComponent( g );

    Dimension dimension = this.getSize();

    // paint background
    g.setColor( Colors.birdViewSeparationColor );
    g.fillRect( 0, 0, dimension.width, dimension.height );

    // With no usable source only the background is painted, and any pending update is cancelled.
    if( sourcePanel == null || !sourcePanel.isValid() )
    {
      needsUpdate = false;
      return;
    }

    Dimension sourcePanelSize = sourcePanel.getSize();
    // A missing image or a resized source requests a rebuild, and resetting the time to 0 lets the
    // next tick run it without waiting for quiet.
    if( ( cachedScaledImage == null ) ||
        ( oldSourcePanelSize == null || !oldSourcePanelSize.equals( sourcePanelSize ) ) )
    {
      oldSourcePanelSize = sourcePanelSize;
      needsUpdate = true;
      lastNeedsUpdateTime = 0l;
    }

    if( cachedScaledImage == null )
    {
      return;
    }

    g.drawImage( cachedScaledImage, 0, 0, this );
    
    // Cleared so that drawVisibleFrame allocates a fresh frame rectangle.
    currentRectangle = null;

    // draw frame of visible part of flex-panel
    drawVisibleFrame( (Graphics2D) g );

  }

  @Override
  public void mousePressed( MouseEvent e )
  {
    if( currentRectangle == null )
    {
      this.clickInVisiblePart = false;
      return;
    }

    this.last_x = e.getX();
    this.last_y = e.getY();

    // Only a press inside the drawn frame arms dragging.
    this.clickInVisiblePart = currentRectangle.contains( e.getPoint() );
  }

  @Override
  public void mouseClicked( MouseEvent e )
  {
  }

  @Override
  public void mouseDragged( MouseEvent e )
  {
    // Meta-down drags are ignored, as are drags with no source or image.
    if( !this.clickInVisiblePart || e.isMetaDown() || sourcePanel == null || cachedScaledImage == null )
    {
      return;
    }

    // Source width over image width maps thumbnail pixels to source pixels: a 2000 px surface
    // shown 300 px wide gives about 6.67, so a 3 px drag moves the view 20 px.
    double currentScaleFactor =
        sourcePanel.getWidth() / (double) cachedScaledImage.getWidth( this );

    sourcePanel.computeVisibleRect( this.reusableVisibleSourcePanelView );
    this.reusableVisibleSourcePanelView.x += ( e.getX() - this.last_x ) * currentScaleFactor;
    this.reusableVisibleSourcePanelView.y += ( e.getY() - this.last_y ) * currentScaleFactor;
    // Scrolls the source to the shifted rectangle, stores it for the current workflow, and flags
    // that the stored value be used on the next frame draw.
    sourcePanel.scrollRectToVisible( this.reusableVisibleSourcePanelView );
    saveVisbleRectangle(this.reusableVisibleSourcePanelView);
    isDragged = true;

    // Advancing the reference point keeps each later delta relative to this event.
    this.last_x = e.getX();
    this.last_y = e.getY();
  }
  
  
  /**
   * Stores rect under the current workflow name in the Local or Server birdview options map,
   * chosen by the source's concrete class. It needs sourceWorkflowIdentifier to be set, because
   * the workflow name is read whether or not a class matched.
   */
  private void saveVisbleRectangle(Rectangle rect)
  {
    MapProperty prop = null;
    
    if(sourcePanel instanceof DrawPanel)
      prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof DrawPanelTest)
      prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof BPDEdit)
      prop = (MapProperty) WorkSpace.getProperty(BPDBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof BPDView)
      prop = (MapProperty) WorkSpace.getProperty(BPDBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof SystemDiagramEdit)
      prop = (MapProperty) WorkSpace.getProperty(SystemDiagramBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof SystemDiagramView)
      prop = (MapProperty) WorkSpace.getProperty(SystemDiagramBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof ConstraintsDiagramEdit)
      prop = (MapProperty) WorkSpace.getProperty(BODBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof ConstraintsDiagramView)
      prop = (MapProperty) WorkSpace.getProperty(BODBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof OrganigramEdit)
      prop = (MapProperty) WorkSpace.getProperty(OrganizationBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof OrganigramView)
      prop = (MapProperty) WorkSpace.getProperty(OrganizationBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof ProcessMapEdit)
      prop = (MapProperty) WorkSpace.getProperty(ProcessMapBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof ProcessMapView)
      prop = (MapProperty) WorkSpace.getProperty(ProcessMapBirdviewOptions.ServerBirdViewOptions);
    
    BoundsProperty newprop =new BoundsProperty(sourceWorkflowIdentifier.getWorkflowName());
    newprop.setValue(rect);
    
    // An unmatched source class leaves prop null, so nothing is stored.
    if(null != prop){
    	prop.setProperty(newprop);
    }
  }

  public void mouseReleased( MouseEvent e )
  {
  }

  public void mouseEntered( MouseEvent e )
  {
    this.requestFocus();
  }

  public void mouseExited( MouseEvent e )
  {
    this.setCursor( DEFAULT_CURSOR );
  }

  /**
   * Shows the move cursor over the frame and the default cursor elsewhere; the identity checks
   * skip redundant setCursor calls.
   */
  public void mouseMoved( MouseEvent e )
  {
    if( currentRectangle != null && currentRectangle.contains( e.getPoint() ) )
    {
      if( this.getCursor() != this.DRAGGING_CURSOR )
      {
        this.setCursor( this.DRAGGING_CURSOR );
      }
    }
    else
    {
      if( this.getCursor() != this.DEFAULT_CURSOR )
      {
        this.setCursor( this.DEFAULT_CURSOR );
      }
    }
  }

  /**
   * Only a real change of bounds drops the cached image and requests a rebuild for the next tick;
   * repeated layout calls with the same bounds do nothing.
   */
  public void setBounds( int x, int y, int w, int h )
  {
    if( oldReshapeRectangle.x != x ||
        oldReshapeRectangle.y != y ||
        oldReshapeRectangle.width != w ||
        oldReshapeRectangle.height != h )
    {
      oldReshapeRectangle.setBounds( x, y, w, h );
      super.setBounds( x, y, w, h );
      needsUpdate = true;
      lastNeedsUpdateTime = 0l;
      
      cachedScaledImage = null;
    }
  }

  /**
   * Prints the whole source into a new RGB image scaled by the smaller of the width and height
   * ratios, so the aspect ratio is kept and the image fits. A 2000x1000 surface in a 300x100 view
   * uses min(0.15, 0.1) = 0.1, which gives a 200x100 image. An empty source, or a size that rounds
   * to zero pixels, leaves the cache null.
   */
  private void createScaledImage()
  {
    if( sourcePanel == null )
    {
      return;
    }

    Dimension sourcePanelSize = sourcePanel.getSize();
    if( sourcePanelSize.width <= 0 || sourcePanelSize.height <= 0 )
    {
      return;
    }

    double scaleFactorWidth, scaleFactorHeight, currentScaleFactor;

    Dimension thisComponentSize = this.getSize();
    scaleFactorWidth = thisComponentSize.width / sourcePanelSize.getWidth();
    scaleFactorHeight = thisComponentSize.height / sourcePanelSize.getHeight();
    currentScaleFactor = Math.min( scaleFactorHeight, scaleFactorWidth );

    int cw = (int) ( sourcePanelSize.width * currentScaleFactor );
    int ch = (int) ( sourcePanelSize.height * currentScaleFactor );

    if( cw <= 0 || ch <= 0 )
    {
      return;
    }

    Graphics2D g2 = null;
    try
    {
      cachedScaledImage = new BufferedImage( cw, ch, BufferedImage.TYPE_INT_RGB );
      g2 = (Graphics2D) cachedScaledImage.getGraphics();

      this.setGraphicsHints( g2, currentScaleFactor );

      // Grid painting is off only while the source is printed, so the snapshot shows no grid.
      sourcePanel.getGridPainter().setGridPaintingEnabled( false );
      sourcePanel.printAll( g2 );
      sourcePanel.getGridPainter().setGridPaintingEnabled( true );

    }
    finally
    {
      if( g2 != null )
      {
        g2.dispose();
      }
    }
  }

  /**
   * Scales the image's graphics so printAll draws the full-size source at snapshot size, and
   * applies quality and antialiasing hints built once and reused.
   */
  private void setGraphicsHints( Graphics2D g2d, double currentScaleFactor )
  {
    this.affineTransform.setToScale( currentScaleFactor, currentScaleFactor );
    g2d.transform( this.affineTransform );

    if( myQualityRenderingHints == null )
    {
      // precalculate this hints and reuse it every time (save memory)
      myQualityRenderingHints = new RenderingHints( null );
      myQualityRenderingHints.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
      myQualityRenderingHints.put( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
      myQualityRenderingHints.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      myQualityRenderingHints.put( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
      myQualityRenderingHints.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    }

    g2d.setRenderingHints( myQualityRenderingHints );
  }

  private void drawVisibleFrame( Graphics2D g2d )
  {
    if( sourcePanel == null || cachedScaledImage == null )
    {
      return;
    }
    
    // Image width over source width, the inverse of the ratio used while dragging.
    double currentScaleFactor =
      cachedScaledImage.getWidth(this)/(double) sourcePanel.getWidth();
    MapProperty prop=null;
    
    // After a drag or a new source, a rectangle stored for this workflow is restored by scrolling
    // the source to it, and isDragged is cleared. If none is stored, a visible area away from the
    // origin is saved. When isDragged is false, the current visible area is saved while isNotSaved
    // holds.
    if(isDragged)
    {
    if(sourcePanel instanceof DrawPanel)
      prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof DrawPanelTest)
      prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof BPDEdit)
      prop = (MapProperty) WorkSpace.getProperty(BPDBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof BPDView)
      prop = (MapProperty) WorkSpace.getProperty(BPDBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof SystemDiagramEdit)
      prop = (MapProperty) WorkSpace.getProperty(SystemDiagramBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof SystemDiagramView)
      prop = (MapProperty) WorkSpace.getProperty(SystemDiagramBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof ConstraintsDiagramEdit)
      prop = (MapProperty) WorkSpace.getProperty(BODBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof ConstraintsDiagramView)
      prop = (MapProperty) WorkSpace.getProperty(BODBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof OrganigramEdit)
      prop = (MapProperty) WorkSpace.getProperty(OrganizationBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof OrganigramView)
      prop = (MapProperty) WorkSpace.getProperty(OrganizationBirdviewOptions.ServerBirdViewOptions);
    else if(sourcePanel instanceof ProcessMapEdit)
      prop = (MapProperty) WorkSpace.getProperty(ProcessMapBirdviewOptions.LocalBirdViewOptions);
    else if(sourcePanel instanceof ProcessMapView)
      prop = (MapProperty) WorkSpace.getProperty(ProcessMapBirdviewOptions.ServerBirdViewOptions);
    
    if(null !=prop && prop.containsProperty(sourceWorkflowIdentifier.getWorkflowName()))
    {
    	BoundsProperty property =(BoundsProperty) prop.get(sourceWorkflowIdentifier.getWorkflowName());
    	this.reusableVisibleSourcePanelView.setBounds(property.getX(),property.getY(),property.getWidth(),property.getHeight());
    	sourcePanel.scrollRectToVisible( this.reusableVisibleSourcePanelView );
    	this.isDragged =false;
    	this.isNotSaved = true;
    }
    else if(sourcePanel.getVisibleRect().getX()!= 0.0 || sourcePanel.getVisibleRect().getY()!= 0.0)
    	 saveVisbleRectangle(sourcePanel.getVisibleRect());
    }
    else if(isNotSaved){
    	saveVisbleRectangle(sourcePanel.getVisibleRect());
    }
    
    // Built from the source's visible rectangle after any restore scroll, reusing currentRectangle
    // only when it is non-null.
    currentRectangle =
      getVisibleRectangle(sourcePanel.getVisibleRect(), currentScaleFactor, currentRectangle);
    
   

    g2d.setColor( Colors.workflowRubberbandColor );
    g2d.draw( currentRectangle );
  }

  /** Uses the input parameters to created a proper visible rectangle
   * for drawing it in the actual BirdViewComponent-Object.
   * 
   *   We need to correct values, because sometimes the calculation
   * is not correct. Without correction, sometimes values smaller than 0 
   * are returned [e.g. (-1,-1,4,4)], wich leads to an error 
   * while try to draw this rectangle [g.draw(rect)]. 
   * 
   * @param sourceVisibleRect
   * @param currentScaleFactor
   * @param rectangle 
   */
  private Rectangle getVisibleRectangle(Rectangle sourceVisibleRect, double currentScaleFactor, Rectangle rectangle)
  {
    // Offsets are clamped at 0, and sizes at one less than this component's size, so the frame
    // stays inside the view: a scaled width of 300 in a 300 px view becomes 299.
    int vx = (int)(sourceVisibleRect.x * currentScaleFactor);
    vx = (vx<0)? 0: vx;
    int vy = (int)(sourceVisibleRect.y * currentScaleFactor);
    vy = (vy<0)? 0: vy;
    int vw = (int)(sourceVisibleRect.width * currentScaleFactor);
    vw = (vw>=this.getWidth())? this.getWidth()-1 : vw;
    int vh = (int)(sourceVisibleRect.height * currentScaleFactor);
    vh = (vh>=this.getHeight())? this.getHeight()-1 : vh;
    
    // A null argument gets a new rectangle; otherwise the given one is overwritten and returned.
    if (rectangle == null){
      rectangle = new Rectangle();
    }
    rectangle.setLocation( vx, vy );
    rectangle.setSize( vw, vh );
   
    return rectangle;
  }
  
  public void eventOccurred( String subject, Object object )
  {
    if( subject == UPDATE )
    {
      // A showing DrawSurface becomes the source, and a restore of its stored rectangle is
      // flagged; a surface that is not showing is ignored.
      if( object instanceof DrawSurface )
      {
         DrawSurface source = (DrawSurface) object;
         if (source.isShowing())
         {
        	 if( sourcePanel != source )
             {
                this.setSource( source );
             }
             this.isDragged = true;
             // If the same workflow is still displayed, the rebuild waits for a quiet period from
             // now. For a different workflow, it runs on the next tick.
             if( sourceWorkflowIdentifier != null &&
                 source.isThisWorkflowInDisplay( sourceWorkflowIdentifier ) )
             {
                this.lastNeedsUpdateTime = System.currentTimeMillis();
             }
             else
             {
                this.lastNeedsUpdateTime = 0l;
             }
             // A non-empty selection clears the restore flag, so the view is not scrolled to a
             // stored rectangle.
             if (source.getSelectionModel() != null && source.getSelectionModel().size() != 0)
            	 this.isDragged = false;
             // Read after the check above, so that check compares against the previously shown
             // workflow.
             this.sourceWorkflowIdentifier = source.getCurrentWorkflowIdentifier();
                this.needsUpdate = true;
             this.cachedScaledImage = null;
         }
      }
      else
      {
        // Any other payload detaches the source, and the next update clears the view.
        this.setSource( null );
        this.lastNeedsUpdateTime = 0l;
        this.sourceWorkflowIdentifier = null;
        this.needsUpdate = true;
        this.cachedScaledImage = null;
      }
    }
    else if( subject == "TOOLSET_DESTRUCTOR" )
    {
      // Teardown detaches the listeners and stops the timer.
      this.setSource( null );
      this.cachedScaledImage = null;
      this.oldSourcePanelSize = null;
      this.oldReshapeRectangle = null;
      this.updateScheduler.stop();
      this.updateScheduler = null;
    }
  }

  /**
   * Viewport changes repaint the frame unless the source view currently shows the move cursor.
   * Drags on the source refresh lastNeedsUpdateTime, which postpones a pending rebuild until
   * dragging stops for over 400 ms.
   */
  private class SourcePanelObserver implements ChangeListener, MouseMotionListener
  {

    public void stateChanged( ChangeEvent e )
    {
      Object source = e.getSource();
      if( source instanceof JViewport )
      {
        JViewport vp = (JViewport) source;
        if( vp.getView().getCursor().getType() != Cursor.MOVE_CURSOR )
        {
          BirdViewComponent.this.repaint();
        }
      }
    }

    public void mouseDragged( MouseEvent e )
    {
      BirdViewComponent bc = BirdViewComponent.this;
      bc.lastNeedsUpdateTime = System.currentTimeMillis();
    }

    public void mouseMoved( MouseEvent e )
    {
    }
  }
}
