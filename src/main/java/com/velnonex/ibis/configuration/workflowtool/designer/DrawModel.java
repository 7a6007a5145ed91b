package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Model stores all elements int velnoNex-Designers.
 *
 */
public interface DrawModel
{
    /**
     * Registers a listener for added, removed and updated elements and for general model changes.
     */
    public void addDrawModelListener(DrawModelListener dml);


    public void removeDrawModelListener(DrawModelListener dml);


    /**
     * Drops every registered listener, so no further events reach any of them.
     */
    public void removeAllDrawModelListener();


    /**
     * Checks if the conntainer has already been added.
     *
     * @param element The element to check if its mode is registered here.
     * @return True if and only if the given element is already in this model.
     */
    public boolean hasDrawElement(DrawElement element);


    /**
     * Adding or removing an element is reported to listeners as drawElementAdded or
     * drawElementRemoved.
     */
    public void add(DrawElement member);


    public void remove(DrawElement member);


    /**
     * Reports a change of an element that stays in the model.
     */
    public void update(DrawElement member);


    /**
     * Bulk form of update for several members at once.
     */
    public void update(List<? extends DrawElement> members);


    /**
     * Removes every element from the model.
     */
    public void clear();


    /**
     * Fire a changed() Event to the ModelListeners.
     */
    public void changed();


    /**
     * This method returns all DrawElements in this model with the given ID.
     *
     * @param ids A collection of IDs.
     * @return A List of all DrawElements with the given ids.
     */
    public List<DrawElement> getDrawElementsByIDs(final List<String> ids);


    /**
     * This method returns a DrawElement by ID.
     *
     * @param id The id to get the element by.
     * @return The DrawElement with the given ID or null.
     */
    public DrawElement getDrawElementById(final String id);

    public DrawElement getDrawElementById(final String id, final boolean fromNewId);


    /**
     * Returns a List of DrawElements from the Model which have the given Name.
     *
     * @param name String: A String to identify the desired Elements for their Name.
     * @return List of DrawElements with the given name.
     */
    public List<DrawElement> getDrawElementsByName(String name);


    /**
     * Returns a List of DrawElements from the Model which have the given class.
     *
     * @param drawElementClass The class to select DrawElements to.
     * @return A List of all {@link DrawElement}s having the given class.
     */
    public <T extends DrawElement> List<T> getDrawElementsByClass(final Class<T> drawElementClass);


    /**
     * Returns a List of DrawElements from the Model which have the given name and are instance of the given class.
     *
     * @param name String: A String to identify the desired Elements for their Name.
     * @return List of DrawElements with the given name.
     */
    public List<DrawElement> getDrawElementsByNameAndClass(String name, Class drawElementClass);


    /**
     * Returns the id of the DrawElement de is containing.
     * TODO deprecate?
     *
     * @param de
     * @return
     */
    public String getDrawElementId(DrawElement de);


    /**
     * Returns the DrawElements of this model.
     *
     * @return
     */
    public ArrayList<DrawElement> getDrawElements();


    /**
     * Returns all ConnectionLines of this model.
     *
     * @return
     */
    public ArrayList<ConnectionLine> getConnectionLines();


    /**
     * Returns only the connection lines that are instances of clazz, typed as that class.
     */
    public <T> ArrayList<T> getConnectionLinesByClass(Class<T> clazz);


    /**
     * Returns the number of DrawElements in this Container.
     *
     * @return int: number of DrawElements in this Container
     */
    public int size();


    /**
     * Returns the next draw element id and registers it in this model.
     *
     * @return
     */
    public String getAndRegisterNextDrawElementId();


    /**
     * @param dropElement
     * @param newParent
     */
    public void assignToGroupedDrawElement(DrawElement dropElement, GroupedDrawElement newParent);


    /**
     * @param grouped
     */
    public void releaseGroupedDrawElements(ArrayList<DrawElement> grouped);


    /**
     * @param grouped
     */
    public void releaseGroupedDrawElement(DrawElement grouped);


    /**
     * Returns a Set which contains all DrawElements registered
     * as parent in this Model.
     * This Set will contain either GroupedDrawElements or sub classes thereof.
     *
     * @return Set<GroupedDrawElement>
     */
    public Set<GroupedDrawElement> getGroupedDrawElements();


    /**
     * @param parent
     * @return
     */
    public List<DrawElement> getChildDrawElements(GroupedDrawElement parent);


    /**
     * @param child
     * @return
     */
    public GroupedDrawElement getParentDrawElement(DrawElement child);


    /**
     * @param checkableGDE
     * @param move
     */
    public void removeParentDrawElementReference(GroupedDrawElement checkableGDE, DrawElement move);


    /**
     * This method returns all ModuleIDs that are unregistered in this DrawModel.
     *
     * @return a HashSet containing all ModuleIDs that are not used.
     */
    public HashSet<Integer> getRecentUnregisteredModuleIds();


    /**
     * Replaces the set of module ids that the model reports as unregistered.
     */
    public void setRecentUnregisteredModuleIds(HashSet<Integer> recentUnregisteredModuleIds);
}
