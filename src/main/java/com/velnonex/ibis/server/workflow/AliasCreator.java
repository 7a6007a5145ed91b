/*
 * Creates a stored credential alias from its XML form. The cluster lock is checked first, then the
 * alias name, then the entity is parsed, normalised by type and saved through the configuration
 * data facade. Each attempt ends with one audit entry, either success or failure.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasCreator {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(AliasCreator.class);
	
	/**
	 * createAlias is only written to the debug log. The alias stored is the one inside
	 * serializedAlias, not aliasName.
	 */
	public void createAlias(final String suParentUserName, final ModelChangeContext context, final String aliasName, final String serializedAlias, 
			                                                                             final boolean createAlias) throws VelnonexException {
		LOGGER.debug("aliasName={}", aliasName);
		
		// Called outside the try block, so a missing lock or a non-coordinator node throws
		// IllegalStateException with no audit entry. The same is true of the blank-name check that
		// follows.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);		
		
		if(StringUtil.isNotSet(aliasName)) {
			throw new VelnonexException("AliasName");
		}
		String alias = null;
		// Every failure below is logged at debug level, written to the audit log as a
		// failure and then thrown to the caller. If parsing fails, the audit entry has a null alias.
		try {
			//Set data
			final PasswordManagerData aliasEntity = PasswordManagerData.createFromXMLString(serializedAlias);
			alias = aliasEntity.getAlias();
			
			// Must run before setPasswordData, because for username/password entries it replaces
			// the plain password with its ciphered form.
			processAliasEntity(aliasEntity);
			logDebugInfo(createAlias, aliasName, aliasEntity);
			getConfigDataFacade().setPasswordData(aliasEntity);
			logAudit(alias, true, "", context, suParentUserName);
			
		} catch(Exception ex) {
			
			LOGGER.debug("Exception: ", ex);			
			logAudit(alias, false, new VelnonexException("AuditLogCreateAliasFailure").getFormattedMessageForLog(), context, suParentUserName);
			// A VelnonexException, such as an unknown type, is rethrown unchanged. Any other
			// exception, for example a NullPointerException from a missing type, becomes the
			// generic create-failure exception.
			if (ex instanceof VelnonexException) {
				throw (VelnonexException) ex;
			}
			throw new VelnonexException("AuditLogCreateAliasFailure");
		}
	}

	private void processAliasEntity(final PasswordManagerData aliasEntity) throws VelnonexException {
		// The type is matched without regard to case, so "KeyStore" selects the keystore branch. A
		// null type throws NullPointerException here.
		switch (aliasEntity.getType().toLowerCase()) {
			// Only this branch changes a value: the password is replaced by the output of
			// PropertyHelper.cipherPassword.
			case ("username/password"):
				aliasEntity.setPassword(PropertyHelper.cipherPassword(aliasEntity.getPassword()));
				aliasEntity.setUserName(aliasEntity.getUserName());
			break;
			case ("truststore"):
				aliasEntity.setTrustStore(aliasEntity.getTruststore());
				aliasEntity.setExpiryDate(aliasEntity.getExpiryDate());
				aliasEntity.setTruststoreFile(aliasEntity.getTruststoreFile());
				aliasEntity.setTruststorePassword(aliasEntity.getTruststorePassword());
			break;				
			case ("keystore"):
				aliasEntity.setKeystore(aliasEntity.getKeystore());
				aliasEntity.setExpiryDate(aliasEntity.getExpiryDate());
				aliasEntity.setKeystoreFile(aliasEntity.getKeystoreFile());
				aliasEntity.setKeystorePassword(aliasEntity.getKeystorePassword());
			break;
			case ("certificate"):
				aliasEntity.setCertificate(aliasEntity.getCertificate());
				aliasEntity.setExpiryDate(aliasEntity.getExpiryDate());
				aliasEntity.setCertificateFile(aliasEntity.getCertificateFile());
			break;
			case ("keypair"):
				aliasEntity.setKeypair(aliasEntity.getKeypair());
				aliasEntity.setExpiryDate(aliasEntity.getExpiryDate());
				aliasEntity.setKeypairFile(aliasEntity.getKeypairFile());
				aliasEntity.setKeypairPassword(aliasEntity.getKeypairPassword());
			break;
			// This exception carries the raw type text. It is caught in createAlias, audited as a
			// failure and rethrown as is.
			default:
				throw new VelnonexException("Unknown alias type: " + aliasEntity.getType());
		}
		aliasEntity.setDescription(aliasEntity.getDescription());
	}
	
	private void logDebugInfo(final boolean createAlias, final String aliasName, final PasswordManagerData aliasEntity) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createAlias={} ,aliasName={}, aliasEntity.getUserName()={}",new Object[]{createAlias, aliasName, aliasEntity.getUserName()});
		}
	}

	private void logAudit(final String alias, final boolean success, final String message, final ModelChangeContext context, final String suParentUserName) {
		// The audit entry records the alias, the current time, the outcome, the login user from
		// the context and the parent user name.
		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogCreateAlias", 
				alias, System.currentTimeMillis(), success, message, context.getLoginUser(), suParentUserName);
	}
		
	private ConfigurationDataFacade getConfigDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
	}
	
}
