/*
 * Updates an existing credential alias from its XML form. The password is ciphered, the entity is
 * saved, REST connectors using the alias are re-registered, and an audit entry is written. Errors
 * after the lock check are traced and audited, not thrown.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.plugins.rest.listener.RESTConnectorsRegistry;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;

public class AliasUpdater {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer(AliasUpdater.class);
	
	public void updateAlias(final ModelChangeContext context, final String serializedAlias) {
		Tracer.debug("updateAlias:Begin");		
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		// Stays null if parsing fails, so the failure audit entry then has a null alias.
		String alias = null;
		try {
			final PasswordManagerData aliasEntity = PasswordManagerData.createFromXMLString(serializedAlias);
			alias = aliasEntity.getAlias();
			// The password is ciphered for every alias type here, unlike AliasCreator, which does
			// this only for username/password entries.
			aliasEntity.setPassword(PropertyHelper.cipherPassword(aliasEntity.getPassword()));
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("updateAlias, aliasEntity.getUserName()=" + aliasEntity.getUserName());
			}
			final ConfigurationDataFacade configDataFacade = getConfigDataFacade();
			configDataFacade.setPasswordData(aliasEntity);			
			// Runs only after the new data is saved, so the connectors pick up the updated
			// credentials. If this call throws, the data stays saved but the failure is audited.
			RESTConnectorsRegistry.getInstance().registerRestConnectorWithNewAlias(alias);			
			IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyAlias", alias, 
					System.currentTimeMillis(), true, "", context.getLoginUser(), null);

		} catch (Exception ex) {
			Tracer.log(ex);
			final VelnonexException tmpEx = new VelnonexException("AuditLogModifyAliasFailure");
			IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyAlias", alias, 
					System.currentTimeMillis(), false, tmpEx.getFormattedMessageForLog(), context.getLoginUser(), null);
		}					
	}
	
	private ConfigurationDataFacade getConfigDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
	}
	
}
