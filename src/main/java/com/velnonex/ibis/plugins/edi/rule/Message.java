/*
 * Root component of a parsed rule, reporting type 0, that holds the top-level segments and groups.
 */
package com.velnonex.ibis.plugins.edi.rule;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Iterator;

public class Message extends AbstractComponent {

	private int _repeat = 0;

	public int getType() {
		return 0;
	}

	public void setRepeat(int repeat) {
		_repeat = repeat;
	}

	public int getRepeat() {
		return _repeat;
	}

	/**
	 * Gets a rule component by name.
	 * 
	 * @param name
	 * @return
	 * @throws VelnonexException
	 */
	public RuleComponent getMsgComponent(String name) throws VelnonexException {

		// Takes the first entry with this name and leaves the iteration cursor alone, unlike
		// getComponent, which searches forward from the cursor and moves it.
		int index = componentNames.indexOf(name);
		if (index == -1) {
			// Before throwing, logs every registered name at debug level so a name mismatch can be
			// spotted.
			Tracer.debug("getMsgComponent() name: " + name);
			Iterator it = componentNames.iterator();
			while (it.hasNext())
				Tracer.debug("Message component in current list: "
						+ (String) it.next());
			throw new VelnonexException("Message component \"" + name
					+ "\" not found");
		}

		return (RuleComponent) components.get(index);

	}

}
