/*
 * Options set that remembers insertion order so that help output can list options in the order
 * they were added. Every addition goes through addOption, which appends to the ordered list and
 * ignores null.
 */
package com.velnonex.ibis.cli;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SortedOptions extends Options {
	
	private final List<Option> orderedOptions = new ArrayList<Option>();
	
	public Comparator<Option> getComparator() {
		return new Comparator<Option>() {

			public int compare(Option o1, Option o2) {
				// An option that is not in the list gets index -1 and sorts before all others; an
				// option added twice compares by its first position.
				int option1Position = orderedOptions.indexOf(o1);
				int option2Position = orderedOptions.indexOf(o2);
				if (option1Position < option2Position) {
					return -1;
				}
				if (option1Position > option2Position) {
					return 1;
				}
				return 0;
			}
		};
	}

	@Override
	public Options addOption(Option opt) {
		if (opt != null) {
			this.orderedOptions.add(opt);
			return super.addOption(opt);
		} else {
			return this;
		}
	}
	
	public Options addOptions(Option... options) {
		for(Option option : options) {
			this.addOption(option);
		}
		return this;
	}

	public Options addAll(SortedOptions options) {
		// Copies from the other set's ordered list so that its order is kept.
		for(Option opt : options.orderedOptions) {
			this.addOption(opt);
		}
		return this;
	}


	static public SortedOptions empty() {
		return new SortedOptions();
	}

}
