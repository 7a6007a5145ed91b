/*
 * Holds the SelectionListener list for selection models and provides protected fire methods for
 * one or several elements entering or leaving the selection. Unlike the draw model's events, these
 * notifications are delivered synchronously on the calling thread, with no hand-off to the Swing
 * event dispatch thread. Each fire method reads the list size once before looping and skips null
 * entries.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.ArrayList;
import java.util.Vector;

/**
 *
 *
 * This abstract class is the superclass of the default selection model and provides basic
 * methods to fire the specific selection listener methods.
 *
 *
 */
public abstract class AbstractSelectionModel implements SelectionModel {

  // ------------------
  // variables
  // ------------------

  private Vector<SelectionListener> listeners;

  // ------------------
  // cons
  // ------------------

  /**
   * Creates the AbstractSelectionModel
   */
  public AbstractSelectionModel()
  {
    // Vector's synchronized methods allow listeners to be registered from any thread; duplicate
    // registrations are kept and receive every event more than once.
    this.listeners = new Vector<SelectionListener>();
  }

  // ------------------
  // methods
  // ------------------

protected void fireDrawElementAdded( final DrawElement drawElement ) {
    // Listeners added during the loop are not called in this pass because the size is read only
    // once.
    final int numberOfListeners = this.listeners.size();
    for ( int i = 0; i < numberOfListeners; i++ ) {
      final SelectionListener selectionListener = this.listeners.get(i);
      if ( selectionListener != null ) {
        // Called directly on the caller's thread; an exception thrown by a listener ends the loop,
        // and the listeners after it are not informed.
        selectionListener.drawElementAdded( this, drawElement );
      }
    }
  }

  /**
   * The same list reference is passed to every listener, so a change one listener makes to it is
   * seen by the listeners called after it.
   */
  protected void fireDrawElementsAdded( final ArrayList drawElements ) {
      final int numberOfListeners = this.listeners.size();
      for ( int i = 0; i < numberOfListeners; i++ ) {
        final SelectionListener selectionListener = this.listeners.get(i);
        if ( selectionListener != null ) {
          selectionListener.drawElementsAdded( this, drawElements );
        }
      }
    }

protected void fireDrawElementRemoved( final DrawElement drawElement ) {
    final int numberOfListeners = this.listeners.size();
    for ( int i = 0; i < numberOfListeners; i++ ) {
      final SelectionListener selectionListener = this.listeners.get(i);
      if ( selectionListener != null ) {
        selectionListener.drawElementRemoved( this, drawElement );
      }
    }
  }

  protected void fireDrawElementsRemoved( final ArrayList drawElements ) {
      final int numberOfListeners = this.listeners.size();
      for ( int i = 0; i < numberOfListeners; i++ ) {
        final SelectionListener selectionListener = this.listeners.get(i);
        if ( selectionListener != null ) {
          selectionListener.drawElementsRemoved( this, drawElements );
        }
      }
    }


  /**
   * Adds a SelectionListener to the model
   */
  public void addSelectionListener( final SelectionListener selectionListener ) {
    this.listeners.add( selectionListener );
  }

   /**
   * Removes a SelectionListener from the model
   */
  public void removeSelectionListener( final SelectionListener selectionListener ) {
    // Removes only the first matching entry, so a listener that was added twice remains registered
    // once.
    this.listeners.remove( selectionListener );
  }

   /**
    * Removes all SelectionListener from the model
    */
   public void removeAllSelectionListener() {
     this.listeners.clear();
   }



}
