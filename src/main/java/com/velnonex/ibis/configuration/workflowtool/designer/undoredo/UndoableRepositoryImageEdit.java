/*
 * Snapshots draw elements around a repository image import so the change can be undone and redone.
 * For ordinary elements keepDrawElementValue stores a Data record with a copy of the bounds and of
 * the value's property map; for connection lines it stores the collection returned by
 * getJunctures. keepOldData, keepNewData and the juncture variants feed single elements or lists
 * into the inherited old and new capture methods, and setDrawElementValue writes a stored record
 * back according to the element and value types.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 *         <p/>
 *         is used to enable undo/redo support whenever the repository imports new images while draw elements have been
 *         changed
 */

public class UndoableRepositoryImageEdit extends AbstractUndoableDrawElementsEdit {

  /**
   * c'tor
   * 
   * @param drawSurface
   */
  public UndoableRepositoryImageEdit(final DrawSurface drawSurface) {
    super(drawSurface);
  }

  /**
   * keeps the old data from the given shape
   * 
   * @param drawElement
   */
  public void keepOldData(final DrawElement drawElement) {
    keepOldDrawElementValues(Arrays.asList(new DrawElement[] { drawElement }));
  }

  /**
   * keeps the new data from the given shape
   * 
   * @param drawElement
   */
  public void keepNewData(final DrawElement drawElement) {
    keepNewDrawElementValues(Arrays.asList(new DrawElement[] { drawElement }));
  }

  /**
   * saves the old {@link ConnectionLine} junctures
   * 
   * @param connectionLines
   *            , List of {@link ConnectionLine}
   */
  public void keepOldJunctures(final List<? extends DrawElement> connectionLines) {
    if (connectionLines != null) {
      // A null list records nothing; otherwise the list is passed on as an array.
      keepOldDrawElementValues(connectionLines.toArray(new DrawElement[0]));
    }
  }

  /**
   * saves the new {@link ConnectionLine} junctures
   * 
   * @param connectionLines
   *            , List of {@link ConnectionLine}
   */
  public void keepNewJunctures(final List<? extends DrawElement> connectionLines) {
    if (connectionLines != null) {
      keepNewDrawElementValues(connectionLines.toArray(new DrawElement[0]));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void keepDrawElementValue(final Hashtable<DrawElement, Object> localContainer, final DrawElement drawElement) {
    if (drawElement instanceof ConnectionLine) {
      ConnectionLine connectionLine = (ConnectionLine) drawElement;
      // Connection lines keep only their junctures, not bounds or properties.
      localContainer.put(connectionLine, connectionLine.getJunctures());
    } else if (drawElement != null) {
      final Data data = new Data();

      // The bounds are copied into a new Rectangle so later moves or resizes do not change the
      // snapshot.
      data.drawElementBounds = new Rectangle(drawElement.getBounds());

      final DrawElementValue currentDrawElementValue = drawElement.getDrawElementValue();
      if (currentDrawElementValue != null) {
        // Left null when the element has no value, which makes the restore skip the properties.
        data.drawElementProperties = currentDrawElementValue.getProperties().copy();
      }

      localContainer.put(drawElement, data);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setDrawElementValue(final DrawElement drawElement, final Object value) {
    // Element and value kinds must match; any other pairing, including a null element, leaves the
    // element unchanged.
    if (drawElement instanceof ConnectionLine && value instanceof Collection) {
      ConnectionLine connectionLine = (ConnectionLine) drawElement;
      @SuppressWarnings("unchecked")
      Collection<Point> junctures = (Collection<Point>) value;
      connectionLine.setJunctures(junctures);
    } else if (drawElement != null && value instanceof Data) {
      Data data = (Data) value;

      // For example, a snapshot with x 10, y 20, width 100 and height 50 sets exactly those four
      // values back.
      drawElement.setBounds(data.drawElementBounds.x, data.drawElementBounds.y, data.drawElementBounds.width, data.drawElementBounds.height);

      if (data.drawElementProperties instanceof MapProperty) {
        final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
        // Clearing first means keys added after the snapshot do not survive alongside the restored
        // ones.
        drawElementValue.getProperties().clear();
        drawElementValue.getProperties().setProperties(data.drawElementProperties);
      }
    }
  }

  private static class Data implements Serializable {
    Rectangle drawElementBounds;
    MapProperty drawElementProperties;
  }
}
