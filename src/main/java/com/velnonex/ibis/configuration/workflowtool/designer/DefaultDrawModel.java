/*
 * Keeps the ordered list of draw elements in a designer drawing, a second list of the connection
 * lines among them, and a two-way parent/child grouping of elements, and hands out numeric ids for
 * element values. add and remove walk into the anchored children of compound elements and fire one
 * event per element through the fire methods of AbstractDrawModel. Ids come from a set shared by
 * all models plus a per-model set of ids freed by remove; freed ids are held back from reuse until
 * clear empties that set or setRecentUnregisteredModuleIds replaces it. Grouping lives in two
 * identity maps that assignToGroupedDrawElement, releaseGroupedDrawElement and
 * removeParentDrawElementReference update together.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The DefaultDrawModel provides a default implemention of all provided methods.
 */
public class DefaultDrawModel extends AbstractDrawModel implements Serializable, Cloneable {

    /**
     * Logs three cases: running out of ids, ids not found in getDrawElementsByIDs, and a failed
     * clone in getCopy.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultDrawModel.class);

    /**
     * All elements in insertion order. Lookups by id and name scan it from the front, so when two
     * elements share an id, the one added first wins.
     */
    private final ArrayList<DrawElement> drawElements;
    /**
     * Holds only the ConnectionLine members of drawElements. add, remove and clear keep it in
     * step, so line queries need not scan every element.
     */
    private final ArrayList<ConnectionLine> connectionLines;
    /**
     * Maps a group parent to its children. Entries are not deleted when a list empties, so a
     * parent stays listed by getGroupedDrawElements after its last child is released.
     */
    private final Map<GroupedDrawElement, ArrayList<DrawElement>> parentAndItsChildsContainer;
    /**
     * Inverse of the map above: each child has at most one parent here.
     */
    private final Map<DrawElement, GroupedDrawElement> childAssignedToParentContainer;
    /**
     * Static, so every DefaultDrawModel instance shares this set. An id registered by one model is
     * never handed out by another, and clear() on a model releases only the ids of its own elements.
     */
    private static final HashSet<Integer> idxSet = new HashSet<>();
    /**
     * Ids freed by remove in this model. getAndRegisterNextDrawElementId skips them as well as
     * registered ids, so a removed element's id is not given to a new element of this model before
     * clear.
     */
    private HashSet<Integer> recentUnregisteredModuleIds;
    
    public DefaultDrawModel() {
        super();

        drawElements = new ArrayList<DrawElement>();
        connectionLines = new ArrayList<ConnectionLine>();
        // Identity maps compare keys by reference, so grouping never merges two distinct elements
        // that are equal by equals. drawElements.contains, by contrast, does use equals.
        parentAndItsChildsContainer = new IdentityHashMap<GroupedDrawElement, ArrayList<DrawElement>>();
        childAssignedToParentContainer = new IdentityHashMap<DrawElement, GroupedDrawElement>();
        recentUnregisteredModuleIds = new HashSet<>();
    }

    
    @Override
    public boolean hasDrawElement(DrawElement drawElement) {
        // Uses equals through ArrayList.contains and scans the whole list, so its cost grows with
        // the model size.
        return drawElements.contains(drawElement);
    }


    @Override
    public void add(DrawElement drawElement) {

        // A second add of the same element is ignored, which also stops the recursion over
        // anchored children from adding a child twice.
        if (drawElement != null && !hasDrawElement(drawElement)) {

            // Identify the element
            setDrawElementValueId(drawElement);

            // The id is set before the element is listed and before the add event fires, so
            // listeners already see it.
            drawElements.add(drawElement);

            // Remember the connection line if there is a connection line instance
            if (drawElement instanceof ConnectionLine) {
                final ConnectionLine connectionLine = (ConnectionLine) drawElement;
                if (!connectionLines.contains(connectionLine)) {
                    connectionLines.add(connectionLine);
                }
            }

            // Fire the add event
            fireDrawElementAdded(drawElement);

            // Check for childs
            if (drawElement instanceof CompoundDrawElement) {
                // The parent's add event has already fired at this point, so each anchored child
                // gets its own event afterwards, in list order.
                final CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;

                // Check for anchored childs

                final ArrayList<AnchoredDrawElement> anchoredChildren = compoundDrawElement.getAnchoredChildren()
                        .getAllChildren();

                if (anchoredChildren != null) {

                    // Childs of the El shape must be identified by the same id as the El shape.
                    if (!anchoredChildren.isEmpty() && (anchoredChildren.get(0) instanceof ELChild
                            || anchoredChildren.get(0) instanceof TransactionScopeChild)) {
                        // The first anchored child of an EL or transaction scope shape takes the
                        // parent's id before it is added, so setDrawElementValueId registers that
                        // id again instead of allocating one. For example, parent id "7" gives
                        // child id "7", and getDrawElementById("7") finds the parent because it
                        // was listed first.
                        anchoredChildren.get(0).getDrawElementValue().setId(drawElement.getDrawElementValue().getId());
                    }

                    final int numberOfChildren = anchoredChildren.size();

                    for (int i = 0; i < numberOfChildren; i++) {

                        // Add it to the model
                        final DrawElement anchoredChild = anchoredChildren.get(i);

                        // Recursive call, so a child that is itself a compound brings in its own
                        // anchored children. Children already in the model are skipped by the
                        // guard at the top.
                        add(anchoredChild);
                    }
                }
            }
        }
    }

    /**
     * Gives a value without an id the next free id, and registers an existing id so later
     * allocation skips it. Elements without a value get no id. The id must parse as an int, else
     * Integer.parseInt throws NumberFormatException.
     */
    private void setDrawElementValueId(DrawElement drawElement) {

        DrawElementValue drawElementValue = drawElement.getDrawElementValue();

        if (drawElementValue == null) {
            return;
        }

        if (drawElementValue.getId() == null) {
            drawElementValue.setId(getAndRegisterNextDrawElementId());
        }

        // Registering an id that is already in the shared set changes nothing, since it is a set.
        registerDrawElementId(Integer.parseInt(drawElementValue.getId()));
    }
    
   /**
    * Moves the element's id from the shared set into this model's recent set. An element with no
    * value or no id has nothing to free.
    */
   private void removeDrawElementValueId(DrawElement drawElement) {
        
        String drawElementId = getDrawElementId(drawElement);
        
        if(drawElementId==null) {
            return;
        }
        
        unregisterDrawElementId(Integer.parseInt(drawElementId));
    }      
    
    @Override
    public synchronized String getAndRegisterNextDrawElementId() {

        // Linear scan from 1 upward that returns the lowest id neither registered nor recently
        // freed. For example, registered {1,2,4} and recent {3} give "5". Integer.MAX_VALUE itself
        // is never tried.
        for (int i = 1; i < Integer.MAX_VALUE; i++) {


            if (!idxSet.contains(i) && !recentUnregisteredModuleIds.contains(i)) {
                registerDrawElementId(i);

                return Integer.toString(i);
            }
        }

        Tracer.error("getNextDrawElementId: No free id found!");

        // The "-1" fallback is not registered in either set.
        return "-1";
    }

    private synchronized void registerDrawElementId(int id) {
        idxSet.add(id);
    }

    /**
     * Only the shared set forgets the id. This model will not reuse it, but another model, which
     * checks only its own recent set, can hand it out again.
     */
    private synchronized void unregisterDrawElementId(int id) {
        idxSet.remove(id);
        recentUnregisteredModuleIds.add(id);
    }

    @Override
    public void remove(DrawElement drawElement) {

        // Null or unknown elements are ignored, so removing the same element twice fires one
        // event.
        if (drawElement != null && hasDrawElement(drawElement)) {

            //Remove the parent link of the draw element
            removeParentDrawElementReference(getParentDrawElement(drawElement), drawElement);
            
            // Remove the id
            removeDrawElementValueId(drawElement);
            
            drawElements.remove(drawElement);

            // Forget the connection line if there is a connection line instance
            if (drawElement instanceof ConnectionLine) {
                connectionLines.remove((ConnectionLine) drawElement);
            }

            // Fire the remove event
            fireDrawElementRemoved(drawElement);

            // Check for childs
            if (drawElement instanceof CompoundDrawElement) {
                // Anchored children are removed in place here rather than through remove(). Their
                // own anchored children and the indicator step below are therefore not applied to
                // them. They also stay in the compound's anchored list, so adding the compound
                // again brings them back.
                final CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;

                // Check for anchored childs

                final ArrayList<AnchoredDrawElement> anchoredChildren = compoundDrawElement.getAnchoredChildren()
                        .getAllChildren();

                if (anchoredChildren != null) {

                    final int numberOfChildren = anchoredChildren.size();

                    for (int i = 0; i < numberOfChildren; i++) {

                        final DrawElement anchoredChild = anchoredChildren.get(i);

                        // Check if the child is added to the model
                        if (hasDrawElement(anchoredChild)) {

                            //Remove the parent link of the draw element
                            removeParentDrawElementReference(getParentDrawElement(anchoredChild), anchoredChild);

                            // Remove the id
                            removeDrawElementValueId(anchoredChild);
                            
                            drawElements.remove(anchoredChild);


                            // Forget the connection line if there is a connection line instance
                            if (anchoredChild instanceof ConnectionLine) {
                                connectionLines.remove((ConnectionLine) anchoredChild);
                            }

                            // Fire the remove event
                            fireDrawElementRemoved(anchoredChild);
                        }
                    }
                }
            }

            // An indicator is also detached from its parent's anchored child list, so a later add
            // of that parent does not bring the removed indicator back.
            if (drawElement instanceof AnchoredIndicatorDrawElement) {
                AnchoredIndicatorDrawElement addictedToSelectedParentDrawElement = ((AnchoredIndicatorDrawElement) drawElement);

                final DrawElement parentDrawElement = addictedToSelectedParentDrawElement.getParent();

                if (parentDrawElement instanceof CompoundDrawElement) {
                    ((CompoundDrawElement) parentDrawElement).getAnchoredChildren()
                            .removeChild((AnchoredDrawElement) drawElement);
                }

            }
        }
    }

    @Override
    public void update(DrawElement drawElement) {

        if (drawElement != null && hasDrawElement(drawElement)) {

            // Only elements already in the model are updated. The id step gives an id to a value
            // that has none, and re-registers an existing one, before the update event fires.
            setDrawElementValueId(drawElement);

            fireDrawElementUpdated(drawElement);
        }
    }


    @Override
    public void update(List<? extends DrawElement> drawElements) {

        if (drawElements != null) {

            // Null lists are ignored. Each element gets its own update event, and elements not in
            // the model are skipped.
            for (final DrawElement drawElement : drawElements) {
                update(drawElement);
            }

        }

    }
    
    
    @Override
    public void changed() {
        // Fires the model-changed event without touching any element or id.
        fireModelChanged();
    }


    /**
     * Elements are removed from the end and one remove event fires per element. No anchored child
     * lists are touched; the ids of the removed elements are released from the shared id set and
     * the recent set of this model is emptied.
     */
    @Override
    public void clear() {

        while (!drawElements.isEmpty()) {

            final DrawElement removedDrawElement = drawElements.remove(drawElements.size() - 1);

            final String removedDrawElementId = getDrawElementId(removedDrawElement);
            if (removedDrawElementId != null) {
                // The id is removed straight from the shared set, not through
                // unregisterDrawElementId, so it does not enter the recent set, which is emptied
                // below anyway.
                idxSet.remove(Integer.parseInt(removedDrawElementId));
            }

            fireDrawElementRemoved(removedDrawElement);
        }

        connectionLines.clear();
        // Group links are dropped in bulk. Snapped connection lines set on children by
        // assignChildToParent are left as they are.
        parentAndItsChildsContainer.clear();
        childAssignedToParentContainer.clear();
        
        recentUnregisteredModuleIds.clear();
    }

    @Override
    public int size() {

        return drawElements.size();
    }


    @Override
    public void assignToGroupedDrawElement(DrawElement childDrawElement, GroupedDrawElement parentDrawElement) {

        // Null arguments are ignored.
        if (childDrawElement == null || parentDrawElement == null) {
            return;
        }

        GroupedDrawElement currentGroupedDrawElement = getParentDrawElement(childDrawElement);

        if (currentGroupedDrawElement != null) {

            // Reassigning a child to the parent it already has does nothing, so the child is never
            // listed twice under one parent.
            if (currentGroupedDrawElement != parentDrawElement) {
                //remove childDrawElement object from the assigned parentDrawElement and insert again in new one
                childAssignedToParentContainer.remove(childDrawElement);
                // Example: child C in group A moved to group B. C now maps to B, A's list loses C
                // and B's list gains C. A keeps its list entry even if it is now empty.
                childAssignedToParentContainer.put(childDrawElement, parentDrawElement);
                ArrayList<DrawElement> currentGroupedDEs = parentAndItsChildsContainer.get(currentGroupedDrawElement);
                currentGroupedDEs.remove(childDrawElement);
                assignChildToParent(childDrawElement, parentDrawElement);
            }
        } else {
            // An element is never made its own parent. This check exists only in the unassigned
            // branch.
            if (childDrawElement != parentDrawElement) {
                childAssignedToParentContainer.put(childDrawElement, parentDrawElement);
                assignChildToParent(childDrawElement, parentDrawElement);
            }
        }
    }

    /**
     * Appends the child to the parent's list, creating the list on first use. When a snapping
     * element joins a connection line group, it also records that line on the element.
     */
    private void assignChildToParent(DrawElement childDrawElement, GroupedDrawElement parentDrawElement) {

        if (parentAndItsChildsContainer.containsKey(parentDrawElement)) {
            ArrayList<DrawElement> groupedDEs = parentAndItsChildsContainer.get(parentDrawElement);
            groupedDEs.add(childDrawElement);
        } else {
            ArrayList<DrawElement> groupedDEs = new ArrayList<DrawElement>();
            groupedDEs.add(childDrawElement);
            parentAndItsChildsContainer.put(parentDrawElement, groupedDEs);
        }
        
        
        if(childDrawElement instanceof ConnectionLineSnappingDrawElement
                && parentDrawElement instanceof ConnectionLine) {
            
            ((ConnectionLineSnappingDrawElement)childDrawElement).setSnappedConnectionLine((ConnectionLine) parentDrawElement);
        }
    
    }

    /**
     * Null or empty lists are ignored. Each element is checked against its own parent's bounds.
     */
    @Override
    public void releaseGroupedDrawElements(ArrayList<DrawElement> drawElements) {

        if (drawElements == null || drawElements.isEmpty()) {
            return;
        }

        for (DrawElement drawElement : drawElements) {

            releaseGroupedDrawElement(drawElement);
        }
    }


    @Override
    public void releaseGroupedDrawElement(DrawElement drawElement) {

        if (drawElement == null) {
            return;
        }

        GroupedDrawElement parentDrawElement = getParentDrawElement(drawElement);

        if (parentDrawElement == null) {
            return;
        }

        //if de does not overlap the assigned gde release the assignment
        if (!drawElement.intersects(parentDrawElement.getBounds())) {
            
            //release de from the assigned gde
            childAssignedToParentContainer.remove(drawElement);
            // Reached only when the element no longer touches its parent's bounds. Both maps drop
            // the link, and a snapping element loses its snapped line. An element that still
            // overlaps stays grouped.
            ArrayList<DrawElement> currentGroupedDEs = parentAndItsChildsContainer.get(parentDrawElement);
            currentGroupedDEs.remove(drawElement);
            
            
            if(drawElement instanceof ConnectionLineSnappingDrawElement
                    && parentDrawElement instanceof ConnectionLine) {
                
                ((ConnectionLineSnappingDrawElement)drawElement).setSnappedConnectionLine(null);
            }
        
        }
    }

    @Override
    public Set<GroupedDrawElement> getGroupedDrawElements() {

        // Returns the live key set of the identity map. It changes as groups are created and keeps
        // parents whose child list has emptied.
        return parentAndItsChildsContainer.keySet();
    }

    @Override
    public ArrayList<DrawElement> getDrawElements() {

        // Returns the internal list, not a copy.
        return drawElements;
    }


    @Override
    public ArrayList<ConnectionLine> getConnectionLines() {

        // Returns the internal list, not a copy.
        return connectionLines;
    }

    @Override
    public <T> ArrayList<T> getConnectionLinesByClass(Class<T> connectionLineClass) {

        // isInstance admits subclasses. The result is always a new list, empty when nothing
        // matches.
        ArrayList<T> result = new ArrayList<T>();

        DrawElement drawElement;

        final int size = connectionLines.size();

        for (int i = 0; i < size; i++) {

            drawElement = connectionLines.get(i);

            if (connectionLineClass.isInstance(drawElement)) {

                result.add(connectionLineClass.cast(drawElement));
            }
        }

        return result;
    }

    @Override
    public List<DrawElement> getChildDrawElements(GroupedDrawElement groupedDrawElement) {

        // For a known parent this returns the model's own child list, so changing it changes the
        // grouping. For null or unknown parents it returns an immutable empty list.
        List<DrawElement> childDrawElements = null;

        if (groupedDrawElement != null) {

            if (parentAndItsChildsContainer.containsKey(groupedDrawElement)) {

                childDrawElements = parentAndItsChildsContainer.get(groupedDrawElement);
            }
        }

        if (childDrawElements == null) {

            return Collections.emptyList();
        }

        return childDrawElements;
    }


    @Override
    public GroupedDrawElement getParentDrawElement(DrawElement drawElement) {

        // Null and ungrouped elements give null.
        if (drawElement != null && childAssignedToParentContainer.containsKey(drawElement)) {
            return childAssignedToParentContainer.get(drawElement);
        }

        return null;
    }

    @Override
    public void removeParentDrawElementReference(GroupedDrawElement parent, DrawElement child) {
        
        // Unlike releaseGroupedDrawElement, this unlinks regardless of position and leaves any
        // snapped connection line as it is. A null parent or child does nothing.
        if(parent != null && child != null) {
            
            childAssignedToParentContainer.remove(child);
            ArrayList<DrawElement> currentGroupedDEs = parentAndItsChildsContainer.get(parent);
            
            if(currentGroupedDEs != null) {
                currentGroupedDEs.remove(child);
            }
        }
    }
    
    @Override
    public HashSet<Integer> getRecentUnregisteredModuleIds() {
      // Returns the live set, not a copy.
      return recentUnregisteredModuleIds;
    }
    
    @Override 
    public void setRecentUnregisteredModuleIds(HashSet<Integer> recentUnregisteredModuleIds) {
      // The given set is stored as is, so the caller and this model share it for later id
      // allocation.
      this.recentUnregisteredModuleIds = recentUnregisteredModuleIds;
    }

    @Override
    public List<DrawElement> getDrawElementsByIDs(List<String> moduleIDs) {

        // The result follows the order of moduleIDs and repeats duplicates. Unknown ids are
        // skipped after an info trace. Null or empty input gives an empty mutable list.
        ArrayList<DrawElement> modules = new ArrayList<DrawElement>();

        if (moduleIDs == null || moduleIDs.isEmpty()) {
            return modules;
        }

        for (String moduleId : moduleIDs) {

            final DrawElement drawElement = getDrawElementById(moduleId);
            if (drawElement != null) {
                modules.add(drawElement);
            } else {
                Tracer.info("Could not find the draw element with the id:" + moduleId);
            }
        }

        return modules;
    }

    @Override
    public DrawElement getDrawElementById(String drawElementId) {

        // Same as the two-argument form with getLeftSideChild false.
        return getDrawElementById(drawElementId, false);
    }

    @Override
    public DrawElement getDrawElementById(String drawElementId, boolean getLeftSideChild) {

        // Scans in list order and returns the first element whose value id equals the argument. An
        // id failing StringUtil.isSet, or an empty model, gives null.
        if (StringUtil.isSet(drawElementId) && !drawElements.isEmpty()) {

            String currentDrawElementId = null;
            DrawElement drawElement;

            for (int x = 0, xSize = drawElements.size(); x < xSize; x++) {

                drawElement = drawElements.get(x);
                currentDrawElementId = getDrawElementId(drawElement);

                if (currentDrawElementId != null && currentDrawElementId.equals(drawElementId)) {

                    // With getLeftSideChild set, an EL shape or transaction scope gives its
                    // inbound child and a partner management shape gives its child. Any other type
                    // gives the matched element itself.
                    if (getLeftSideChild) {
                        if (drawElement instanceof ELDrawElement) {
                            return ((ELDrawElement) drawElement).getInboundChild();
                        } else if (drawElement instanceof PartnerManagement) {
                            return ((PartnerManagement) drawElement).getChild();
                        } else if (drawElement instanceof TransactionScope) {
                            return ((TransactionScope) drawElement).getInboundChild();
                        }
                    }

                    return drawElement;
                }
            }
        }

        return null;
    }


    @Override
    public List<DrawElement> getDrawElementsByName(String drawElementName) {

        ArrayList<DrawElement> foundDrawElements = null;

        // Matches the default language text of the value name exactly, case included. Elements
        // without a value are skipped.
        if (StringUtil.isSet(drawElementName) && !drawElements.isEmpty()) {

            DrawElementValue drawElementValue;
            String currentDrawElementName;

            for (DrawElement element : drawElements) {

                drawElementValue = element.getDrawElementValue();

                if (drawElementValue != null) {

                    currentDrawElementName = drawElementValue.getName().getDefaultLanguageText();

                    if (currentDrawElementName != null && currentDrawElementName.equals(drawElementName)) {

                        if (foundDrawElements == null) {
                            foundDrawElements = new ArrayList<DrawElement>();
                        }

                        foundDrawElements.add(element);
                    }
                }
            }
        }

        // No match gives an immutable empty list; otherwise a new list in model order.
        if (foundDrawElements == null) {
            return Collections.emptyList();
        }

        return foundDrawElements;
    }


    @Override
    public <T extends DrawElement> List<T> getDrawElementsByClass(Class<T> drawElementClass) {

        // Always returns a new mutable list. isInstance admits subclasses, so DrawElement.class
        // returns every element.
        ArrayList<T> foundDrawElements = new ArrayList<T>();

        DrawElement drawElement;

        final int size = drawElements.size();

        for (int i = 0; i < size; i++) {

            drawElement = drawElements.get(i);

            if (drawElementClass.isInstance(drawElement)) {

                foundDrawElements.add(drawElementClass.cast(drawElement));
            }
        }

        return foundDrawElements;
    }

    @Override
    public List<DrawElement> getDrawElementsByNameAndClass(String drawElementName, Class drawElementClass) {

        List<DrawElement> foundDrawElements = null;

        // Filters the name matches by class, subclasses included, keeping model order. No match
        // gives an immutable empty list.
        for (DrawElement drawElement : getDrawElementsByName(drawElementName)) {

            if (drawElementClass.isInstance(drawElement)) {

                if (foundDrawElements == null) {
                    foundDrawElements = new ArrayList<DrawElement>();
                }

                foundDrawElements.add(drawElement);
            }
        }

        if (foundDrawElements == null) {
            return Collections.emptyList();
        }

        return foundDrawElements;
    }


    @Override
    public String getDrawElementId(DrawElement drawElement) {

        // Gives null for a null element or one without a value; otherwise the id string as stored.
        if (drawElement != null) {

            DrawElementValue drawElementValue = drawElement.getDrawElementValue();

            if (drawElementValue != null) {

                return drawElementValue.getId();
            }
        }

        return null;
    }

    /**
     * A clone failure is traced at debug level and turned into a null result, so callers must
     * check for null.
     */
    public Object getCopy() throws CloneNotSupportedException {

        try {
            return this.clone();
        } catch (CloneNotSupportedException e) {
            Tracer.debug("CloneNotSuported" + e);
        }
        return null;
    }


}
