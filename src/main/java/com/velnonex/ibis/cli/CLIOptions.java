/*
 * Options set that copies in each option of another Options instance by re-adding it.
 */
package com.velnonex.ibis.cli;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CLIOptions extends Options {
	
	public void addOptions(Options optionsToAdd){
		for (Object o : optionsToAdd.getOptions()) {
			this.addOption((Option)o);
		}
	}
}
