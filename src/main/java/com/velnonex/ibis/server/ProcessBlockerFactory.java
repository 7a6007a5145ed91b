/*
 * Chooses a ProcessBlocker implementation by the runtime type of the given config. Only the
 * process-id blocker receives an extra dependency, the blocked process ids data facade from the
 * registry. Unknown config types raise IllegalArgumentException.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.userentityblocker.UserEntityProcessBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.userentityblocker.UserEntityProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker.WorkflowVariableBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker.WorkflowVariableBlockerConfig;

public class ProcessBlockerFactory {
	public static ProcessBlocker create(ProcessBlockerConfig conf) {
		if (conf instanceof UserEntityProcessBlockerConfig) {
			return new UserEntityProcessBlocker((UserEntityProcessBlockerConfig) conf);
		} else if (conf instanceof ProcessIdBlockerConfig) {
		  // The facade is fetched only for this branch, so the other blocker types do not touch
		  // the registry.
		  BlockedProcessIdsDataFacade blockedPIdFacade = ServerComponentRegistry.getInstance().getDataFacade().getBlockedProcessIdsDataFacade();
			return new ProcessIdBlocker((ProcessIdBlockerConfig) conf, blockedPIdFacade);
		} else if (conf instanceof WorkflowVariableBlockerConfig) {
      return new WorkflowVariableBlocker((WorkflowVariableBlockerConfig) conf);
    } else {
			// A null config fails every instanceof test and reaches this branch, where
			// conf.getClass() throws a NullPointerException before the IllegalArgumentException is
			// built.
			throw new IllegalArgumentException("No process blocker implementation for config type " + conf.getClass().getName());
		}

	}
}
