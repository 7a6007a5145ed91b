package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * This special container is used to maintain draw elements in layers.
 * The elements are not sorted when adding them but only when they are
 * read ({@code get}, {@code getAll} or {@code toString}). This kind of
 * sorting improves the performance because in this case the elements are
 * potentially sorted only once after all elements have been added.
 *
 */
public class LayeredDrawElementsContainer {

	/**
	 * Order: an anchored child comes after a parent whose layer is the same or higher; then groups
	 * come first on equal layers; otherwise lower layers come first.
	 */
	private Comparator<DrawElement> layerComparator = null;

	private List<DrawElement> drawElements = null;
	/**
	 * Layers are looked up by identity, while the list uses equals for contains and remove.
	 */
	private Map<DrawElement, Integer> drawElementLayers = null;
	private boolean mustBeResorted = false;

	public LayeredDrawElementsContainer() {
		this.layerComparator = new Comparator<DrawElement>() {
			@Override
			public int compare(DrawElement a, DrawElement b) {

				int layerOfA = getLayer(a);
				int layerOfB = getLayer(b);
				
				// If a is a parent object and b a child, then let the layer of the child be incremented
				if (checkChildLayer(a, b)) {
					return 1;
				}
				if (checkChildLayer(b, a)) {
					return -1;
				}
				
				// sort by layer; on equal layers groups are sorted before other elements
				if (layerOfA == layerOfB) {
					if (a instanceof Group && b instanceof Group) {
						// For two groups on the same layer, the larger one comes first, so an
						// enclosing group is painted underneath the groups it holds. Comparing the
						// areas keeps the order consistent for any three groups.
						return Long.compare((long) b.getBounds().width * b.getBounds().height,
								(long) a.getBounds().width * a.getBounds().height);
					}else if(a instanceof Group) {
						return -1;						
					} else if(b instanceof Group) {
						return 1;
					}
				}
				return layerOfA - layerOfB;
			}
		};

		this.drawElements = new ArrayList<DrawElement>();
		this.drawElementLayers = new IdentityHashMap<DrawElement, Integer>();
		this.mustBeResorted = false;
	}
	
	/**
	 * True when b is an anchored child of a and a's layer is not lower than b's, so b has to be
	 * sorted after a.
	 */
	private boolean checkChildLayer(DrawElement a, DrawElement b) {
		int layerOfA = getLayer(a);
		int layerOfB = getLayer(b);
		if (a instanceof CompoundDrawElement) {
			CompoundDrawElement parent = (CompoundDrawElement) a;
			AnchoredChildren anchoredChildren = parent.getAnchoredChildren();
			if (   anchoredChildren != null
				&& anchoredChildren.getAllChildren() != null
				&& anchoredChildren.getAllChildren().contains(b)
				&& layerOfA >= layerOfB) {
				return true;
			}
		}
		return false;
	}

	public void clear() {
		this.drawElements.clear();
		this.drawElementLayers.clear();
		this.mustBeResorted = false;
	}

	public void insert(DrawElement drawElement, int layerLevel) {
		if (drawElement == null) {
			return;
		}
		// Inserting an element again does not add a duplicate; only its layer is replaced.
		if (!drawElements.contains(drawElement)) {
			this.drawElements.add(drawElement);
		}

		this.drawElementLayers.put(drawElement, layerLevel);
		this.mustBeResorted = true;
	}

	/**
	 * Elements that are not in the container are ignored.
	 */
	public void update(DrawElement drawElement, int layerLevel) {
		if (this.drawElements.contains(drawElement)) {
			this.drawElementLayers.put(drawElement, layerLevel);
			this.mustBeResorted = true;
		}
	}

	/**
	 * Removing keeps the remaining elements in order, so no resort is flagged.
	 */
	public void remove(DrawElement drawElement) {
		this.drawElements.remove(drawElement);
		this.drawElementLayers.remove(drawElement);
	}

	public int size() {
		return this.drawElements.size();
	}

	/**
	 * Sorts first, so index refers to the position in layer order.
	 */
	public DrawElement get(int index) {
		if (this.mustBeResorted) {
			sort();
		}

		return this.drawElements.get(index);
	}

	public int getLayer(DrawElement drawElement) {
		if (drawElement != null) {
			Integer layer = this.drawElementLayers.get(drawElement);
			if (layer != null) {
				return layer;
			}
		}
		// fallback layer for elements that are not in the container or have no layer level;
		// both cases are treated the same
		return 0;
	}

	/**
	 * Returns null, not an empty array, when the container is empty.
	 */
	public DrawElement[] getAll() {
		if (this.drawElements.isEmpty()) {
			return null;
		}

		if (this.mustBeResorted) {
			sort();
		}

		return this.drawElements.toArray(new DrawElement[this.drawElements.size()]);
	}

	/**
	 * The flag is checked again inside the lock so that only one caller sorts the list; the flag
	 * is cleared before sorting.
	 */
	private void sort() {
		if (this.mustBeResorted) {
			synchronized (this) {
				if (this.mustBeResorted) {
					this.mustBeResorted = false;
					Collections.sort(this.drawElements, this.layerComparator);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		if (mustBeResorted) {
			sort();
		}
		StringBuffer result = new StringBuffer("Draw element layers:");
		for (DrawElement drawElement : drawElements) {
			result.append("\n[").append(drawElement).append(" => ").append(getLayer(drawElement)).append("]");
		}
		return result.toString();
	}
}
