package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

import org.noos.xing.mydoggy.ToolWindow;

/**
 * Base panel for tool panes associated with a draw surface.
 *
 *
 */
public abstract class AbstractToolPane extends JPanel implements ObservationObserver {

    // ------------------------
    // variables
    // ------------------------

    private static final long serialVersionUID = 1L;

    protected DrawSurface drawSurface;

    protected WizardMode mode;

    private ToolWindow toolWindow;

    /**
     * Set once by callLazyConstructor and never reset in this class.
     */
    protected boolean lazyConstructorCalled = false;

    // ------------------------
    // cons
    // ------------------------

    public AbstractToolPane(final DrawSurface drawSurface, final WizardMode wizardMode) {
        super(new BorderLayout());
        this.drawSurface = drawSurface;
        this.mode = wizardMode;
        // Both subscriptions are made in the constructor, so the pane receives events before it is
        // displayed or lazily built.
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
        ObservationManager.register( "DrawSurfaceHasNewWorkflow", this);
    }

    /**
     * @return the drawSurface this tool is associated with
     */
    public DrawSurface getDrawSurface() {
        return this.drawSurface;
    }

    // --------------------------------
    // abstract methods
    // --------------------------------

    /**
     * This method is automatically called within the eventOccurred method to inform the tool pane,
     * that a new workflow has arrived. The tool pane has to create or obtain the corresponding
     * model instance, containing all data for the tool pane.
     *
     * @param newWorkflow
     *            The new I_Workflow to be used for the model of the module editor.
     */
    public abstract void newWorkflowArrived(I_Workflow newWorkflow);

    /**
     * This method is called when the tool window of the view get shown or hidden. So tool panes
     * have the possibility to deactivate themself or to update the corresponding gui elements.
     *
     * @param visible
     *            The flag, indicating if the tool window has been shown or hidden.
     */
    public abstract void toolWindowSetVisible(boolean visible);

    // --------------------------------
    // methods
    // --------------------------------

    /**
     * Returns whether this tool pane is working in edit mode.
     */
    public boolean isModeEdit() {
        return this.mode == WizardMode.EDIT;
    }

    public void setToolWindow(final ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
    }

    public ToolWindow getToolWindow() {
        return this.toolWindow;
    }


    @Override
    public void eventOccurred(final String subject, final Object theSender) {

    if ( "TOOLSET_DESTRUCTOR".equals( subject ) ) {
      ObservationManager.unregister( "TOOLSET_DESTRUCTOR", this );
    }

    // Workflow changes on other draw surfaces are ignored; the sender is compared by identity.
    if( "DrawSurfaceHasNewWorkflow".equals( subject ) &&
        theSender == this.drawSurface ) {

      // When no workflow is displayed, null is passed, so newWorkflowArrived implementations must
      // accept null.
      I_Workflow workflow = null;
      if( this.drawSurface.isWorkflowInDisplay() ) {
        workflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      }
      newWorkflowArrived( workflow );

    }

  }


  public boolean isLazyConstructorCalled() {
    return this.lazyConstructorCalled;
  }

  /**
   * Every paint and repaint entry point triggers lazy construction, so content is built on the
   * first visible painting rather than in the constructor.
   */
  @Override
  public void paint(final Graphics g) {
    callSoftLazyConstructor();
    super.paint(g);
  }

  @Override
  public void paintAll(final Graphics g) {
    callSoftLazyConstructor();
    super.paintAll(g);
  }

  @Override
  public void paintComponents(final Graphics g) {
    callSoftLazyConstructor();
    super.paintComponents(g);
  }

  @Override
  public void repaint() {
    callSoftLazyConstructor();
    super.repaint();
  }

  @Override
  public void repaint(final long time) {
    callSoftLazyConstructor();
    super.repaint(time);
  }

  @Override
  public void repaint(final int x, final int y, final int width, final int height) {
    callSoftLazyConstructor();
    super.repaint(x, y, width, height);
  }

  @Override
  public void repaint(final long time, final int x, final int y, final int width, final int height) {
    callSoftLazyConstructor();
    super.repaint(time, x, y, width, height);
  }

  @Override
  public void update(final Graphics g) {
    callSoftLazyConstructor();
    super.update(g);
  }

  /**
   * Builds the content at most once, and only after the pane has a parent. Calls made before then
   * do nothing and leave the flag false, so a later call tries again. validate lays out the newly
   * added children.
   */
  public final synchronized void callLazyConstructor() {
    if (!this.lazyConstructorCalled && getParent() != null) {
      this.lazyConstructorCalled = true;
      lazyConstructor();
      validate();
    }
  }

  /**
   * Invisible panes defer construction. callLazyConstructor can be called directly to build
   * regardless of visibility.
   */
  public final synchronized void callSoftLazyConstructor() {
    if (isVisible()) callLazyConstructor();
  }

  protected abstract void lazyConstructor();

}
