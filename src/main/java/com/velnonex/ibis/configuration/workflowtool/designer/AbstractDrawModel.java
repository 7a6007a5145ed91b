/*
 * Keeps a list of DrawModelListener objects and notifies them when a draw element is added,
 * removed or updated, or when the whole model changes. Subclasses call the protected fire methods
 * after changing their own state. Each fire method reads the list size once, skips null entries,
 * and calls the listener directly when already on the Swing event dispatch thread. Otherwise it
 * queues the call with invokeLater, so listener code runs on that thread either way.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This class is the basis for a drawmodel.
 * Here the listener actions like firing etc. are managed.
 *
 *
 */
public abstract class AbstractDrawModel implements DrawModel {

  /**
   * Vector's synchronized methods allow listeners to be added or removed from other threads; add
   * does not check for duplicates, so a listener registered twice is notified twice per event.
   */
  private Vector <DrawModelListener> listeners;

  /**
   * Creates the DrawModell
   */
  public  AbstractDrawModel()
  {
    this.listeners = new Vector<DrawModelListener>();
  }


  /**
   * adds a DrawModelListener which is called on changes of the DrawModel
   */
  public void addDrawModelListener( DrawModelListener drawModelListener )
  {
      this.listeners.add( drawModelListener );

  }


  /**
   * removes a DrawModelListener
   */
  public void removeDrawModelListener( DrawModelListener drawModelListener )
  {
      // Only the first matching entry is removed, so a listener registered twice stays registered
      // once.
      this.listeners.remove( drawModelListener );
  }


  /**
   * removes all DrawModelListenerss
   */
  public void removeAllDrawModelListener()
  {
      this.listeners.clear();
  }


protected void fireDrawElementAdded( final DrawElement drawElement ) {
    // The size is read once before the loop, so listeners added while notification is in progress
    // are not called in this pass.
    final int numberOfListener = this.listeners.size();
    for ( int i = 0; i < numberOfListener; i++ ) {
      final DrawModelListener drawModelListener = this.listeners.get(i);
      if ( drawModelListener != null ) {
        if ( SwingUtilities.isEventDispatchThread()) {
          drawModelListener.drawElementAdded( this, drawElement );
        } else {
          // Off the dispatch thread the notification is deferred: it arrives after this method has
          // returned, possibly after further model changes.
          SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
              // Inside the anonymous Runnable plain this would be the Runnable, so the outer
              // instance is named explicitly as the event source.
              drawModelListener.drawElementAdded(AbstractDrawModel.this, drawElement );
            }
          });
        }
      }
    }
  }

protected void fireDrawElementRemoved( final DrawElement drawElement ) {
    final int numberOfListener = this.listeners.size();
    for ( int i = 0; i < numberOfListener; i++ ) {
      final DrawModelListener drawModelListener = this.listeners.get(i);
      if ( drawModelListener != null ) {
        if ( SwingUtilities.isEventDispatchThread()) {
          drawModelListener.drawElementRemoved( this, drawElement );
        } else {
          SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
              drawModelListener.drawElementRemoved( AbstractDrawModel.this, drawElement );
            }
          });
        }
      }
    }
  }

protected void fireDrawElementUpdated( final DrawElement drawElement ) {
    final int numberOfListener = this.listeners.size();
    for ( int i = 0; i < numberOfListener; i++ ) {
      final DrawModelListener drawModelListener = this.listeners.get(i);
      if ( drawModelListener != null ) {
        if ( SwingUtilities.isEventDispatchThread()) {
          drawModelListener.drawElementUpdated( this, drawElement );
        } else {
          SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
              drawModelListener.drawElementUpdated( AbstractDrawModel.this, drawElement );
            }
          });
        }
      }
    }
  }

  /**
   * Reports a change that is not tied to one element, using the same direct-or-deferred dispatch
   * as the element events.
   */
  protected void fireModelChanged()
  {
    final int numberOfListener = this.listeners.size();
    for ( int i = 0; i < numberOfListener; i++ ) {
      final DrawModelListener drawModelListener = this.listeners.get(i);
      if ( drawModelListener != null ) {
        if ( SwingUtilities.isEventDispatchThread() ) {
          drawModelListener.modelChanged( this);
        } else {
          SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
              drawModelListener.modelChanged( AbstractDrawModel.this );
            }
          } );
        }
      }
    }
  }




}
