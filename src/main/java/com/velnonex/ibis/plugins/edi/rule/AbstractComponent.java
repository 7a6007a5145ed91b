package com.velnonex.ibis.plugins.edi.rule;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base for every rule node. Children live in two parallel lists, components and componentNames,
 * where index i of one matches index i of the other. A cursor (currentCompontentIndex, -1 before
 * any lookup) is shared by name lookups and getNextChild.
 */
public abstract class AbstractComponent implements RuleComponent {

	static IBISTracer Tracer = IBISTracer.getTracer(AbstractComponent.class);

	private boolean _required = false;
	private int _repeat = 0;
	private String _name = null;
	private int currentCompontentIndex = -1;
	private int lastCompontenIndex = -1;

	// components
	protected LinkedList components = new LinkedList();
	/**
	 * Names may repeat. A GDV segment is added once per key, so one component can appear under
	 * several names.
	 */
	protected LinkedList componentNames = new LinkedList();

	public abstract int getType();

	public void setName(String name) {
		_name = name;
	}


    public String getName() {
        return _name;
    }

    @Override
    public boolean hasChilds() {
        return components.size() > 0;
    }

    public void setRequired(boolean req) {
		_required = req;
	}

	public boolean isRequired() {
		return _required;
	}

	public void setRepeat(int repeat) {
		_repeat = repeat;
	}

	public int getRepeat() {
		return _repeat;
	}

	public void addComponent(String name, RuleComponent component) {
		components.add(component);
		componentNames.add(name);
	}

	/**
	 * Name lookup resumes from the cursor. If the first match lies before the cursor, the search
	 * restarts after the cursor. A hit moves the cursor there. A miss throws and leaves the cursor
	 * unchanged.
	 */
	public RuleComponent getComponent(String name) throws VelnonexException {
		int index = componentNames.indexOf(name);
		if (index < currentCompontentIndex){
			index = findNextComponnentIndex(currentCompontentIndex, name);
		}
		if (index == -1) {
			Tracer.debug("getComponent() name: " + name);
			Iterator it = componentNames.iterator();
			while (it.hasNext())
				Tracer.debug("component in current list: " + (String) it.next());
			throw new VelnonexException("Rule component \"" + name + "\" not found; curr index:" + currentCompontentIndex + "  name index : " + index);
		}
		else
			currentCompontentIndex = index;

		return (RuleComponent) components.get(index);
	}

	/**
	 * Returns the component at the given index, or null if the index is out of bounds.
	 * @param index
	 * @return
	 */
    public RuleComponent getComponent(int index) {
        // Same as 0 <= index < size; anything else yields null rather than an exception.
        if (index > -1 && index + 1 <= components.size())
            return (RuleComponent) components.get(index);
        else
            return null;
    }

    public RuleComponent getCurrentComponent() {
        return getComponent(currentCompontentIndex);
    }

    /**
     * First call returns the first child and sets the cursor to 0, and it throws
     * IndexOutOfBoundsException on an empty list. Later calls advance the cursor by one and return
     * the child at the new position, or null once the cursor is on the last index.
     */
    public RuleComponent getNextChild() {
        //it is first search
        if (currentCompontentIndex == -1) {
            currentCompontentIndex ++;
            return (RuleComponent) components.get(0);
        } else {
            // get next component if next component object is exist
            if (currentCompontentIndex + 1 < components.size()) {
                currentCompontentIndex ++;
                return (RuleComponent) components.get(currentCompontentIndex);
            } else
                return null;
        }
	}

    /**
     * indexOf uses equals, so a component stored under several names resolves to its first
     * position. An unknown component leaves the index unchanged.
     */
    public void setLastUsedComponent(RuleComponent component) {
        int index = components.indexOf(component);
        if (index > -1) {
            lastCompontenIndex = index;
        }
	}

	public int getCurrentComponentIndex() {
		return currentCompontentIndex;
	}

	public int getCompontentCount() {
		return components.size();
	}

    public int getLastComponentIndex() {
        return lastCompontenIndex;
    }

	/**
	 * Clears both indices, so iteration and name lookup start again from the first child.
	 */
	public void resetIndex() {
		currentCompontentIndex = -1;
		lastCompontenIndex = -1;
	}

    // searches for the next component with the given name after the given index
    private int findNextComponnentIndex(int index, String current) {
        String next = null;
        do {
            index ++;
            if (index > getCompontentCount() - 1)
                return -1;
            next = (String) componentNames.get(index);
        } while (!next.equals(current));
        return index;
    }
}
