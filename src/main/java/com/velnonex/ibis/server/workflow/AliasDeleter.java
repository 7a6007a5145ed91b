/*
 * Deletes one or more credential aliases given as a single string joined by "###". The data facade
 * removes them all in one call, and the result is written to the audit log. Failures inside the
 * try block are logged and audited but never reach the caller.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasDeleter {
		
	private final static Logger LOGGER = LoggerFactory.getLogger(AliasDeleter.class);
	
	public void deleteAlias(final ModelChangeContext context, final String alias) {
		LOGGER.debug("deleteAlias:Begin");
		
		// For example, "a###b" gives the list [a, b]. A null alias throws NullPointerException
		// here, before the lock check.
		List<String> aliases = Arrays.asList(alias.split("###"));
		// Outside the try block, so lock and coordinator failures propagate to the caller.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		try {							
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("deleteAlias, aliases={}", alias);
			}
			final ConfigurationDataFacade configDataFacade = getConfigDataFacade();			
			configDataFacade.removePasswordData(aliases);
			IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteAlias", alias, 
					System.currentTimeMillis(), true, "", context.getLoginUser(), null);
		} catch (Exception ex) {
		    
			LOGGER.debug("Exception: ", ex);			
			final StringBuilder sb = new StringBuilder();
			
			// The failure entry lists the names separated by spaces, with a trailing space ("a b
			// "). The success entry keeps the raw "###" string.
			aliases.forEach(aliasname -> sb.append(aliasname + " "));
			final VelnonexException tmpEx = new VelnonexException("AuditLogDeleteAliasFailure");
			IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteAlias", sb.toString(), 
					System.currentTimeMillis(), false, tmpEx.getFormattedMessageForLog(), context.getLoginUser(), null);
		}
	}
	
	private ConfigurationDataFacade getConfigDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
	}
	
}
