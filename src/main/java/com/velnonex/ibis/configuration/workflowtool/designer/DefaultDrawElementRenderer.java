package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Swing component used as a paint stamp. setContext and getRendererComponent prepare it before
 * each paint, so one instance can serve many elements.
 */
public class DefaultDrawElementRenderer extends JComponent implements DrawElementRenderer {

	private static IBISTracer Tracer = IBISTracer.getTracer(DefaultDrawElementRenderer.class);
	
	/**
	 * Enumeration to set/retrieve the user component's alignment.
	 */
	public static enum UserComponentAlignment {
		Center,
		Bottom
	}
	
	//-------------------------------------------------------------------------
	// attributes
	//-------------------------------------------------------------------------
	
	/**
	 * The default alignment.
	 */
	protected UserComponentAlignment userComponentAlignment = UserComponentAlignment.Center;
	
	/**
	 * Font used, if nothing different is specified.
	 */
	public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 11);
	
	/** Default space to border */
	public static final int DEFAULT_EXPANSION = 6;
	
	  /**
	   * Static, so all renderers share the same border instances.
	   */
	  private static final Border SELECTION_BORDER =
		    BorderFactory.createLineBorder(Colors.workflowSelectionColor);

	  private static final Border HOVER_BORDER =
		    BorderFactory.createLineBorder(Colors.workflowHoverColor);
	  
	  private static DropShadowPainterSettings dropShadowPainterSettings =
		  new DropShadowPainterSettings();
	  
	  /**
	   * 1 means selected and 2 means hovered; any other value paints no border.
	   */
	  private int renderingHint = 0;
	  
	  private DrawSurface drawSurface = null;
	  private DrawElement drawElement = null;
	  
	  private boolean useCustomSelectionBorder = false;
	  
	  /**
	   * Reused across paints; getBounds(Rectangle) fills it, and creates a new one while it is
	   * still null.
	   */
	  private Rectangle reusableUserComponentBounds;
	  
	  //-------------------------------------------------------------------------
	  // constructor(s)
	  //-------------------------------------------------------------------------
	  
	  public DefaultDrawElementRenderer() {
		  this(false);
	  }
	  
	  public DefaultDrawElementRenderer(boolean useCustomSelectionBorder) {
		  // With a null layout, the user component is positioned only by
		  // updateUserComponentBounds.
		  setLayout(null);
		  setFont(DEFAULT_FONT);
		  
		  this.useCustomSelectionBorder = useCustomSelectionBorder;
	  }
	  
	  //-------------------------------------------------------------------------
	  // setter & getter for attributes 
	  //-------------------------------------------------------------------------
	  
	  @Override
	  public void setContext(DrawSurface drawSurface, DrawElement drawElement) {
		  this.drawSurface = drawSurface;
		  this.drawElement = drawElement;
	  }
	  
	  @Override
	  public Rectangle2D getDecoratedBounds(Rectangle2D rectangleBounds) {
		  // For example, 100x40 at (10,10) with expansion 6 becomes 112x52 at (4,4).
		  int expansion = getExpansion();
		  Rectangle2D rcBounds = getDrawElement().getBounds2D(rectangleBounds);
		  rcBounds.setFrame(
			rcBounds.getX() - expansion, rcBounds.getY() - expansion,
			rcBounds.getWidth() + 2 * expansion, rcBounds.getHeight() + 2 * expansion
		  );
		  return rcBounds;
	  }
	  
	  public int getExpansion() {
		  return DEFAULT_EXPANSION;
	  }

	public boolean isUseCustomSelectionBorder() {
		return useCustomSelectionBorder;
	}

	public void setUseCustomSelectionBorder(boolean useCustomSelectionBorder) {
		this.useCustomSelectionBorder = useCustomSelectionBorder;
	}
	  
	  //-------------------------------------------------------------------------

	  /**
	   * Retrieves the current render values label.
	   * 
	   * @return the current render values label; may be <code>null</code>.
	   */
	  protected String getLabel() {
		  return getLabel(this.drawElement);
	  }
	  
	  /**
	   * Retrieves the render values label.
	   * 
	   * @return the render values label; may be <code>null</code>.
	   */
	  protected String getLabel(DrawElement dElement) {
		  DrawElementValue drawElementValue = dElement.getDrawElementValue();
		  return (drawElementValue == null) ? null : drawElementValue.getName().getText(drawSurface.getLanguage());
	  }
	  
	  /**
	   * Retrieves the current draw surface the draw element renderer belongs to.
	   * 
	   * @return the current draw surface.
	   */
	  public DrawSurface getDrawSurface() {
		  return this.drawSurface;
	  }
	  
	  /**
	   * Retrieves the current draw element, the draw element renderer belongs to.
	   * 
	   * @return the draw element, the draw element renderer belongs to; may be <code>null</code>.
	   */
	  public DrawElement getDrawElement() {
		  return this.drawElement;
	  }
	  
	  /**
	   * Retrieves this renderer's reusable user component bounds. 
	   * 
	   * @return the user component bounds cache.
	   */
	  protected Rectangle getReusableUserComponentBounds() {
		  return reusableUserComponentBounds;
	  }
	  
	  @Override
	  public Component getRendererComponent(int renderingHint) {
		  // The hint is stored first because the border choice reads it back. A custom selection
		  // border suppresses both built-in borders.
		  this.renderingHint = renderingHint;
		  // 1: selected, 2: hovered
		  if (!this.useCustomSelectionBorder &&
			(getRenderingHint() == 1)) {
			  setBorder(getSelectionBorder());
		  }
		  else if (!this.useCustomSelectionBorder && 
			(getRenderingHint() == 2)) {
			  setBorder(getHoverBorder());
		  }
		  else {
			  setBorder(null);
		  }
		  return this;
	  }
	  
	  /**
	   * @return the rendering mode currently used
	   */
	  public int getRenderingHint() {
		  return this.renderingHint;
	  }
	  
	  /** 
	   * Returns the selection border for this renderer, subclasses can override this.
	   *
	   * @return the border
	   */
	  protected Border getSelectionBorder() {
		  return SELECTION_BORDER;
	  }
	  
	  protected Border getHoverBorder() {
		  return HOVER_BORDER;
	  }
	  
	  protected void paintUserComponent(Graphics g) {
		  Component userComponent = updateUserComponentBounds(getUserComponent());
		  if (userComponent != null) {
			  reusableUserComponentBounds = userComponent.getBounds(reusableUserComponentBounds);
			  // The clip is saved and restored so the user component's narrowed clip does not leak
			  // into later painting.
			  Shape oldClip = g.getClip();
			  
			  if (oldClip != null) {
				  g.setClip(reusableUserComponentBounds.createIntersection(oldClip.getBounds()));
			  }
	
			  // Centered horizontally; for example, width 120 with a 108-wide component gives tx
			  // 6.
			  int tx = (getWidth() - reusableUserComponentBounds.width) / 2;
			  int ty;
			  
			  if (userComponentAlignment == UserComponentAlignment.Bottom) {
				  // With the default bounds (height minus 2 * expansion), Bottom and Center both
				  // give ty = expansion; they differ only if a subclass sizes the component
				  // differently.
				  ty = getHeight() - reusableUserComponentBounds.height - getExpansion();
			  }
			  else {
				  ty = (getHeight() - reusableUserComponentBounds.height) / 2;
			  }

			  g.translate(tx, ty);			  
			  userComponent.paint(g);
			  // Translation is undone because the Graphics object continues to be used after this
			  // call.
			  g.translate(-tx, -ty);

			  if (oldClip != null) {
				  g.setClip(oldClip);
			  }
		  }
	  }
	  
	  /**
	   * You can provide an user custom component within this renderer based on the concrete {@link DrawElement} type.
	   * 
	   * @return the user component, which should be part of this renderer and display the component. May be null.
	   */
	  public Component getUserComponent() {
		  return null;
	  }
	  
	  /**
	   * Insets the component by the expansion on each side; for example, a 120x60 renderer with
	   * expansion 6 gives 108x48 at (6,6).
	   */
	  protected Component updateUserComponentBounds(Component userComponent) {
		  if (userComponent != null) {
			  int expansion = getExpansion();
			  int uc_x = expansion;
			  int uc_y = expansion;
			  int uc_width = getWidth() - 2 * expansion;
			  int uc_height = getHeight() - 2 * expansion;
			  userComponent.setBounds(uc_x, uc_y, uc_width, uc_height);
		  }
		  return userComponent;
	  }
	  
	  //-------------------------------------------------------------------------
	  // methods probably to be overridden
	  //-------------------------------------------------------------------------
	  
	  @Override
	  public void paintComponent(Graphics g) {
		  try {
			  // Exactly one branch runs, and highlighting wins over the global drop shadow option.
			  if (HighlightedDrawElements.getInstance().contains(this.drawElement)) {
				  ShadowPainter.paint((Graphics2D) g, this,
					HighlightedDrawElements.getInstance().getShadowPainterSettingsForDrawElement(this.drawElement));
			  }
			  else if (WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.DrawDropShadows)) {
				  ShadowPainter.paint((Graphics2D) g, this,
					dropShadowPainterSettings);
			  }
			  else {
				  paintDrawElement((Graphics2D) g);			  
			  }
		  }
		  catch (Exception ex) {
			  // Any exception is logged and replaced by a black rectangle inset by the expansion,
			  // so a failing element stays visible and painting continues.
			  Tracer.error("Could not render the current draw element (" + this.drawElement + ").", ex);
			  
			  // try to paint a black rectangle 
			  int x = getExpansion();
			  int y = getExpansion();
			  int width = getWidth() - 2 * getExpansion();
			  int height = getHeight() - 2 * getExpansion();
			  g.setColor(Color.black);
			  g.fillRect(x, y, width, height);
		  }
	  }
	  
	  /**
	   * Paint the drawelement, like a business process diagram flow
	   * object or whatever.
	   * 
	   * This method should be overwritten by all concrete
	   * draw elements, if necessary.
	   * 
	   * @param g
	   */
	  public void paintDrawElement(Graphics2D g) {
		  // No default painting operation defined
	  }

	  @Override
	  protected void paintBorder(Graphics g) {
		  Border border = getBorder();
		  if (border != null) {
			  // The border is drawn one pixel inside the component on every side.
			  border.paintBorder(this, g, 1, 1, getWidth() - 2, getHeight() - 2);
		  }
	  }
	  
	  /**
	   * Children are not painted by default.
	   */
	  @Override
	  protected void paintChildren(Graphics g) {
	  }
	  
}
