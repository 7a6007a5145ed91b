/*
 * Records where a connection line is attached so that reconnecting it can be undone and redone as
 * one edit. keepDrawElementValue stores a ConnectionLineSourceAndTarget snapshot of each
 * connection line in the inherited old and new value tables. The keepAdditional methods add copies
 * of the property maps of other elements to the same tables. setDrawElementValue applies either
 * kind of stored value. getOldValues and getNewValues find the line snapshot in each table, so a
 * restore can also swap one line object in the model for another.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Point;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Task: keep connection line source as well as target
 * Special: all this objects together as one edit only
 */
public class UndoableConnectionLineSourceAndTargetEdit extends AbstractUndoableDrawElementsEdit {

	public UndoableConnectionLineSourceAndTargetEdit(DrawSurface drawSurface) {
		super(drawSurface);
	}

	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value) {
		// A connection line paired with a snapshot has its endpoints restored; any other pairing
		// is treated as a property copy stored by a keepAdditional method.
		if (drawElement instanceof ConnectionDrawElement && value instanceof ConnectionLineSourceAndTarget) {
			ConnectionDrawElement connectionDrawElement = (ConnectionDrawElement) drawElement;
			// Despite its name, this is simply the snapshot being applied, whichever table it came
			// from.
			ConnectionLineSourceAndTarget oldValues = (ConnectionLineSourceAndTarget) value;
			
			// Both tables must already hold a line snapshot here, because the result of each
			// lookup is dereferenced directly.
			ConnectionDrawElement oldConnectionLine = getOldValues().getConnectionLine();
			ConnectionDrawElement newConnectionLine = getNewValues().getConnectionLine();
			// If the edit replaced the line object itself, the model must end up holding the
			// instance being restored: restoring the old line removes the new one and re-adds the
			// old one, and the reverse happens for the new line.
			if (oldConnectionLine != newConnectionLine) {
				if (connectionDrawElement == oldConnectionLine) {
					drawSurface.getModel().remove(newConnectionLine);
					drawSurface.getModel().add(connectionDrawElement);
				}
				else if (connectionDrawElement == newConnectionLine) {
					drawSurface.getModel().remove(oldConnectionLine);
					drawSurface.getModel().add(connectionDrawElement);
				}
			}
			
			// Re-attaches the line to the stored endpoints and juncture points.
			DrawElement oldSource = oldValues.getSource();
			DrawElement oldTarget = oldValues.getTarget();
			connectionDrawElement.setAsSource(oldSource);
			connectionDrawElement.setAsTarget(oldTarget);
			connectionDrawElement.setJunctures(oldValues.getJunctures());

			// Property maps are replaced rather than merged, so keys added after the snapshot do
			// not survive; for an anchored endpoint the map belongs to its parent.
			MapProperty oldSourceProperties = getDrawElementProperties(oldSource);
			oldSourceProperties.clear();
			oldSourceProperties.setProperties(oldValues.getSourceProperties());
			
			MapProperty oldTargetProperties = getDrawElementProperties(oldTarget);
			oldTargetProperties.clear();
			oldTargetProperties.setProperties(oldValues.getTargetProperties());

		}
		else {

			/*
			 * restores the property copies kept by keepAdditionalOldDrawElementValues
			 * and keepAdditionalNewDrawElementValues
			 */
			
			MapProperty currentProperties = getDrawElementProperties(drawElement);
			// The map is always emptied, and it is refilled only when the stored value really is a
			// MapProperty.
			currentProperties.clear();
			if (value instanceof MapProperty) {
				currentProperties.setProperties((MapProperty) value);
			}
		}
	}

	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement) {
		// Only connection lines are captured here; property maps of other elements reach the
		// tables through the keepAdditional methods.
		if (drawElement instanceof ConnectionDrawElement) {
			ConnectionDrawElement connectionDrawElement = (ConnectionDrawElement) drawElement;
			ConnectionLineSourceAndTarget keepThisValues = new ConnectionLineSourceAndTarget(connectionDrawElement);
			localContainer.put(connectionDrawElement, keepThisValues);
		}
	}
	
	/**
	 * Creates the inherited table on first use and stores a copy, so later changes do not reach
	 * the stored value; a second call for the same element replaces its entry, even a line
	 * snapshot.
	 */
	public void keepAdditionalOldDrawElementValues(DrawElement drawElement) {
		if (oldDrawElementValues == null) {
			oldDrawElementValues = new Hashtable<DrawElement, Object>();
		}
		
		oldDrawElementValues.put(drawElement, getDrawElementProperties(drawElement).copy());
	}

	/**
	 * Mirror of keepAdditionalOldDrawElementValues for the table that holds the state after the
	 * change.
	 */
	public void keepAdditionalNewDrawElementValues(DrawElement drawElement) {
		if (newDrawElementValues == null) {
			newDrawElementValues = new Hashtable<DrawElement, Object>();
		}
		
		newDrawElementValues.put(drawElement, getDrawElementProperties(drawElement).copy());
	}

	/**
	 * Returns the first line snapshot in Hashtable iteration order, which is unspecified, so with
	 * several lines stored the choice is not fixed; returns null if there is no table or no
	 * snapshot.
	 */
	public ConnectionLineSourceAndTarget getOldValues() {
		if (oldDrawElementValues != null) {
			for (Object o : oldDrawElementValues.values()) {
				if (o instanceof ConnectionLineSourceAndTarget) {
					return (ConnectionLineSourceAndTarget) o;
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as getOldValues, applied to the table of new values.
	 */
	public ConnectionLineSourceAndTarget getNewValues() {
		if (newDrawElementValues != null) {
			for (Object o : newDrawElementValues.values()) {
				if (o instanceof ConnectionLineSourceAndTarget) {
					return (ConnectionLineSourceAndTarget) o;
				}
			}
		}
		return null;
	}

	/**
	 * Compares endpoints by identity and is true if either the source or the target differs; both
	 * snapshots must exist.
	 */
	public boolean isNewSourceOrTarget() {
		ConnectionLineSourceAndTarget oldSourceAndTarget = getOldValues();
		ConnectionLineSourceAndTarget newSourceAndTarget = getNewValues();
		
		return oldSourceAndTarget.getSource() != newSourceAndTarget.getSource()
			|| oldSourceAndTarget.getTarget() != newSourceAndTarget.getTarget();
	}

	/**
	 * Anchored elements keep their properties on their parent, so the lookup moves up one level.
	 * An element without a value gets a fresh empty map, so writes to it change nothing.
	 */
	private static MapProperty getDrawElementProperties(DrawElement drawElement) {
		DrawElement drawElementWithProperties = drawElement;
		if (drawElementWithProperties instanceof AnchoredDrawElement) {
			drawElementWithProperties = ((AnchoredDrawElement) drawElementWithProperties).getParent();
		}
		DrawElementValue drawElementValue = drawElementWithProperties.getDrawElementValue();
		return drawElementValue == null ? new MapProperty() : drawElementValue.getProperties();
	}

	/**
	 * ConnectionLineSourceAndTarget helps with keeping values for undo/redo.
	 */
	public static class ConnectionLineSourceAndTarget {
		
		private ConnectionDrawElement connectionLine;
		private DrawElement source;
		private DrawElement target;
		
		private MapProperty sourceProperties;
		private MapProperty targetProperties;
		
		private Collection<Point> junctures;
		
		/**
		 * Stores the line, its endpoints and its juncture collection, and copies both endpoint
		 * property maps so that later edits leave the snapshot unchanged; the line must already
		 * have a source and a target, because both are dereferenced.
		 */
		public ConnectionLineSourceAndTarget(ConnectionDrawElement connectionDrawElement) {
			connectionLine = connectionDrawElement;
			source = connectionDrawElement.getSource();
			target = connectionDrawElement.getTarget();
			
			junctures = connectionDrawElement.getJunctures();
			
			sourceProperties = getDrawElementProperties(source).copy();
			targetProperties = getDrawElementProperties(target).copy();
		}

		public ConnectionDrawElement getConnectionLine() {
			return connectionLine;
		}
		
		public DrawElement getSource() {
			return source;
		}
		
		public DrawElement getTarget() {
			return target;
		}
		
		public Collection<Point> getJunctures() {
			return junctures;
		}

		public MapProperty getSourceProperties() {
			return sourceProperties;
		}
		
		public MapProperty getTargetProperties() {
			return targetProperties;
		}
	}
}
