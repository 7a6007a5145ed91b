package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;

/**
 *
 *
 * This abstract class implements basic methods of the tool interface.
 *
 *
 */
public abstract class AbstractTool implements Tool {

  // ----------------------
  // variables
  // ----------------------

  private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractTool.class);

  /**
   * Unlike the model listener lists, addToolListener keeps this list free of duplicates.
   */
  private final ArrayList<ToolListener> listeners;


  // ----------------------
  // cons
  // ----------------------

  /**
   * Creates this AbstractTool
   */
  public AbstractTool()
  {
    this.listeners = new ArrayList<ToolListener>();
  }

  // ----------------------
  // public methods
  // ----------------------

  @Override
  public void addToolListener( final ToolListener toolListener ) {
    // the same listener may not be added twice
    if ( !this.listeners.contains( toolListener ) ) {
      this.listeners.add( toolListener );
    }
  }

  @Override
  public void removeToolListener( final ToolListener toolListener ) {
    this.listeners.remove( toolListener );
  }

  @Override
  abstract public void install( final DrawSurface drawSurface );

  @Override
  abstract public void uninstall( final DrawSurface drawSurface );


  /**
   * Informs all tool listeners, that the tool starts now.
   */
  protected void fireToolStarted() {

    // The try block wraps the whole loop. An exception from one listener is logged and skips every
    // remaining listener for this event. This includes a ConcurrentModificationException raised
    // when a listener adds or removes listeners during delivery.
    try {

      for ( final ToolListener listener : this.listeners ) {
        if ( listener != null ) {
          listener.toolStarted( this );
        }
      }

    } catch ( final Throwable t ) {
      Tracer.error( "Could not inform the listeners for the tool started event.", t );
    }

  }

  /**
   * Informs all tool listeners, that the tool finished now.
   */
  protected void fireToolFinished() {

    try {

      for ( final ToolListener listener : this.listeners ) {
        if ( listener != null ) {
          listener.toolFinished( this );
        }
      }

    } catch ( final Throwable t ) {
      Tracer.error( "Could not inform the listeners for the tool finished event.", t );
    }

  }

}
