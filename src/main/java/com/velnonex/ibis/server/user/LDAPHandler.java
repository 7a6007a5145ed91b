/*
 * Connects to a directory server over JNDI and reads user entries from it. The constructor builds
 * a mapping from user attribute names to directory attribute names. initializeLdapContext then
 * opens the shared context, which getUserDNs, getUser, getLDAPUsers and updateUsers all need and
 * which each of them treats as empty when it is missing. checkPassword binds with a user's own
 * credentials and, on success, swaps that new context in as the shared one. close releases the
 * context, the StartTLS response and the TLS session.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.plugins.ldap.core.LdapThreadLocalSSLFactory;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class LDAPHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPHandler.class);
	/**
	 * Server settings such as host, port, login, search base, filters and encryption flags;
	 * checkPassword works on a copy of them so the service login stays intact.
	 */
	private final MapProperty ldapProperties;
	private InitialLdapContext ldapContext;
	/**
	 * Shared by every search in getUserDNs; the scope is set to subtree before each use, and since
	 * no returning attributes are set, searches return all attributes.
	 */
	private final SearchControls searchControls = new SearchControls();
	private StartTlsResponse tls = null;
	private SSLSession sslSession = null;
	/**
	 * Keyed by user attribute name, valued by directory attribute name; several user attributes
	 * may point at the same directory attribute.
	 */
	private final Hashtable<String, String> userAttrToLDAPAttrs = new Hashtable<>();
	private static final String SECURITY_AUTH_TYPE = "simple";

	public LDAPHandler(MapProperty props) throws VelnonexException {
		Tracer.debug("UserLDAPHandler.UserLDAPHandler( props, userAttribs )");
		this.ldapProperties = props;

		final MapProperty ldapAttributes = ServerConfiguration.getLDAPAttributes();

		// Entries whose directory name is blank after trimming are skipped, so unmapped user
		// attributes are never requested from the server.
		for (Object newVar : ldapAttributes.getPropertyNames()) {
			final String userAttributeName = (String) newVar;
			final String ldapAttributeName = ldapAttributes.get(userAttributeName).getStringValue().trim();
			if (StringUtil.isNotSet(ldapAttributeName)) {
				continue;
			}
			userAttrToLDAPAttrs.put(userAttributeName, ldapAttributes.get(userAttributeName).getStringValue());
			Tracer.log("LDAPATTRTOUSER:" + ldapAttributeName + ":" + userAttributeName);
		}
	}

	/**
	 * Opens the shared context with the configured service login. A rejected login becomes an
	 * VelnonexException with the key "LDAPConnectionTestLoginFailed".
	 */
	public void initializeLdapContext() throws VelnonexException {
		try {
			initializeLdapContextIntern(ldapProperties);
		} catch (AuthenticationException ex) {
			Tracer.debug(ex);
			throw new VelnonexException("LDAPConnectionTestLoginFailed");
		}
	}

	/**
	 * AuthenticationException is rethrown unchanged so callers can tell a bad login from other
	 * failures, which become VelnonexExceptions. CommunicationException is a subclass of
	 * NamingException, so it must be caught first.
	 */
	private void initializeLdapContextIntern(final MapProperty properties) throws VelnonexException, AuthenticationException {
		Tracer.debug("UserLDAPHandler.initializeLdapContext");

		try {
			ldapContext = createContext(properties);
		} catch (AuthenticationException e) {
			Tracer.error(e);
			throw e;
		} catch (CommunicationException ce) {
			Tracer.error(ce);
			throw new VelnonexException("noLDAPServerError", ce);
		} catch (NamingException | IOException ex) {
			Tracer.error(ex);
			throw new VelnonexException("InitCtxLDAPError", ex);
		}
	}

	private InitialLdapContext createContext(final MapProperty properties) throws VelnonexException, NamingException, IOException {
		final String host = properties.get(ServerConfiguration.LDAPHost).getStringValue();
		final int port = properties.get(ServerConfiguration.LDAPPort).integerValue();

		String url = host != null ? host.toLowerCase() : "";
		if (!url.startsWith("ldap")) {
			url = "ldap://" + url;
		}
		url = url + ":" + port;
		final String login = properties.get(ServerConfiguration.LDAPLogin).getStringValue();
		final String password = properties.get(ServerConfiguration.LDAPPassword).getStringValue();

		InitialLdapContext initialLdapContext;
		try {
			final Hashtable<String, String> env = new Hashtable<>(5);
			env.put(Context.INITIAL_CONTEXT_FACTORY, properties.get(ServerConfiguration.LDAPNamingContextFactory).getStringValue());
			env.put(Context.PROVIDER_URL, url);
			env.put(Context.REFERRAL, properties.get(ServerConfiguration.LDAPReferralHandling).getStringValue());
			final boolean enableEncryption = properties.get(ServerConfiguration.LDAPEnableEncryption).booleanValue();
			SSLContext sslContext = null;
			if (enableEncryption || url.startsWith("ldaps")) {
				try {
					sslContext = this.createSSLContext(properties);
				} catch (Exception e) {
					Tracer.warn("createContext()", e);
					if (enableEncryption && url.startsWith("ldap://")) {
						throw new VelnonexException("InitCtxLDAPError", e);
					}
				}
				if (url.startsWith("ldaps://") && sslContext != null) {
					// JNDI creates the socket through this factory class, which hands out the SSL
					// socket factory held for the current thread; the finally block below clears
					// it so it cannot reach later contexts on this thread.
					env.put("java.naming.ldap.factory.socket", LdapThreadLocalSSLFactory.class.getName());
					LdapThreadLocalSSLFactory.setLocalSSLFactory(sslContext.getSocketFactory());
				}
			}
			// Credentials go into the initial environment unless this is the StartTLS path, where
			// they are added only after TLS has been negotiated below. If building the TLS context
			// fails on that path, the method has already thrown, so the plain connection never
			// binds without them.
			if (!enableEncryption || url.startsWith("ldaps")) {
				env.put(Context.SECURITY_AUTHENTICATION, SECURITY_AUTH_TYPE);
				env.put(Context.SECURITY_PRINCIPAL, login);
				env.put(Context.SECURITY_CREDENTIALS, password);
			}
			initialLdapContext = new InitialLdapContext(env, null);
			// In the StartTLS path TLS is negotiated on the first context, and the credentials are
			// then added to its environment and bound over the secured connection.
			if (enableEncryption && url.startsWith("ldap://") && sslContext != null) {
				tls = (StartTlsResponse) initialLdapContext.extendedOperation(new StartTlsRequest());
				if (RelaxedHostNameVerifier.isEnabled()) {
					tls.setHostnameVerifier(new RelaxedHostNameVerifier());
				}
				// The session is kept so that close can invalidate it.
				this.sslSession = this.tls.negotiate(sslContext.getSocketFactory());
				initialLdapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, SECURITY_AUTH_TYPE);
				initialLdapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, login);
				initialLdapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
				initialLdapContext.reconnect(null);
			}
		} catch (IOException | NamingException exception) {
			Tracer.error("Exception in creating LDAP context...", exception);
			throw exception;
		} finally {
			LdapThreadLocalSSLFactory.removeLocalSSLFactory();
		}
		return initialLdapContext;
	}

	private SSLContext createSSLContext(final MapProperty properties) throws Exception {
		// No key managers are supplied, so no client certificate is presented; only the trust side
		// is configured.
		final SSLContext sslContext = SSLContext.getInstance("SSL");
		TrustManager[] trustManagers = null;
		final KeyManager[] keyManagers = null;
		SSLStoreProperty sslConfig = (SSLStoreProperty) properties.get(ServerConfiguration.LDAPSSLConfig);
		// With server authentication on, the configured trust store decides which server
		// certificates are accepted; otherwise the no-argument trust managers are used.
		if (sslConfig.isServerAuth()) {
			KeyStore trustStore = sslConfig.getTrustStore();
			Tracer.debug("LDAP uses server authentication");
			trustManagers = SSLConfigUtil.getServerAuthTrustManagers(trustStore);
		} else {
			trustManagers = SSLConfigUtil.getServerAuthTrustManagers();
		}
		sslContext.init(keyManagers, trustManagers, new SecureRandom());
		return sslContext;
	}

	/**
	 * Returns an empty list when no context is open. Any failure during the search is wrapped as
	 * "searchLDAPError".
	 */
	public List<String> getUserDNs() throws VelnonexException {
		Tracer.debug("LDAPHandler.getUserList()");
		List<String> list = new ArrayList<>();
		if (ldapContext == null) {
			Tracer.debug("ldap context is null");
			return list;
		}
		try {
			ldapContext.setRequestControls(null);
			ldapContext.addToEnvironment("java.naming.ldap.derefAliases", "never");
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration<SearchResult> searchResult = ldapContext.search(ldapProperties.get(ServerConfiguration.LDAPSearchDN).getStringValue(),
					ldapProperties.get(ServerConfiguration.LDAPFilter).getStringValue(), searchControls);
			Object attr;

			while (searchResult.hasMore()) {
				SearchResult result = searchResult.next();
				Tracer.debug("Found " + result.toString());
				// In group mode every search hit is a group: each value of its group attribute is
				// taken as a member DN, searched with the group filter, and kept only if that
				// search returns at least one entry. Groups without the attribute are skipped.
				if (ldapProperties.get(ServerConfiguration.LDAPGroup).booleanValue()) {
					/*
					 * Search for groups ... search for users in group
					 */
					Attribute groupAttr = result.getAttributes().get(ldapProperties.get(ServerConfiguration.LDAPGroupAttribute).getStringValue());
					if (groupAttr == null) {
						continue;
					}
					NamingEnumeration atts = groupAttr.getAll();
					while (atts.hasMore()) {
						attr = atts.next();
						String userRef = attr.toString();
						Tracer.debug("UserRef: " + userRef);
						NamingEnumeration<SearchResult> userResult = ldapContext.search(userRef,
								ldapProperties.get(ServerConfiguration.LDAPGroupFilter).getStringValue(), searchControls);
						if (userResult.hasMore()) {
							Tracer.debug("Found user.");
							list.add(userRef);
						}
					}
				} else {
					/*
					 * search for users
					 */
					Tracer.debug("Result: " + result.getName());
					Tracer.debug("ClassName: " + result.getClassName());
					// An empty relative name is the search base entry itself and is skipped.
					if ("".equals(result.getName())) {
						continue;
					}
					// Search results carry names relative to the search base, so the base is
					// appended; a relative name cn=Ann under base ou=people gives
					// cn=Ann,ou=people.
					list.add(result.getName() + "," + ldapProperties.get(ServerConfiguration.LDAPSearchDN).getStringValue());
				}
			}
		} catch (Exception ex) {
			throw new VelnonexException("searchLDAPError", ex);
		}
		return list;
	}

	/**
	 * get the user Attributes
	 *
	 * @param userDNs
	 *            the users to search for.
	 * @return all attributes of the users.
	 * @throws VelnonexException
	 */
	@SuppressWarnings("unchecked")
	public Vector getUser(String[] userDNs) throws VelnonexException {
		// Builds one table per input DN in input order, even when no attributes are found; each
		// table holds the DN under the configured whole-DN attribute name plus every mapped
		// attribute the server returned.
		Tracer.log("UserLDAPHandler::getUser(...)");
		Vector userV = new Vector<>();

		if (ldapContext == null) {
			Tracer.warn("dirContext == null");
			return userV;
		}

		if (userAttrToLDAPAttrs.isEmpty()) {
			Tracer.warn("userAttrToLDAPAttrs == 0");
			return userV;
		}

		try {

			ldapContext.setRequestControls(null);
			ldapContext.addToEnvironment("java.naming.ldap.derefAliases", "never");
			String userDNAttributeName = ldapProperties.get(ServerConfiguration.LDAPWholeDNAttrib).getStringValue();
			String userDN;
			for (String userDN1 : userDNs) {
				userDN = userDN1;
				final Collection<String> strings = userAttrToLDAPAttrs.values();
				Attributes attrs = null;
				// When referrals are followed, the DN is rebuilt from its part starting at "cn" up
				// to and including the first comma, followed by the search base: CN=Ann,OU=Staff
				// with base ou=people gives CN=Ann,ou=people. If "ou" occurs before "cn" no lookup
				// is made and the entry keeps only its DN.
				if (ldapProperties.get(ServerConfiguration.LDAPReferralHandling).getStringValue().equalsIgnoreCase("follow")) {
					String searchDN = ldapProperties.get(ServerConfiguration.LDAPSearchDN).getStringValue();
					String lowerDN = userDN.toLowerCase(Locale.ROOT);
					if (lowerDN.indexOf("cn") <= lowerDN.indexOf("ou")) {
						userDN = userDN.substring(lowerDN.indexOf("cn"), userDN.indexOf(",") + 1) + searchDN;
						attrs = ldapContext.getAttributes(userDN, strings.toArray(new String[strings.size()]));
					}
				} else {
					attrs = ldapContext.getAttributes(userDN, strings.toArray(new String[strings.size()]));
				}
				Hashtable user = new Hashtable();
				user.put(userDNAttributeName, userDN);
				userV.addElement(user);

				if (attrs == null) {
					Tracer.debug("No attributes");
				} else {
					for (NamingEnumeration en = attrs.getAll(); en.hasMoreElements();) {
						Attribute att = (Attribute) en.next();
						Tracer.debug("Attribute: " + att.getID() + " = " + att.get());
						updateUserDetails(user, att);
					}
				}
			}

		} catch (Throwable ex) {
			Tracer.error(ex);
			throw new VelnonexException("searchLDAPError", ex);
		}

		return userV;
	}

	/**
	 * Update the attributes for a user.
	 *
	 * @param user
	 * @param attr
	 * @throws Exception
	 */
	private void updateUserDetails(final Hashtable user, final Attribute attr) throws Exception {
		Tracer.debug("UserLDAPHandler::updateUserDetails(...)");

		// Each user attribute mapped to this directory attribute receives its first value; the
		// match ignores case.
		for (Map.Entry<String, String> entry : userAttrToLDAPAttrs.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(attr.getID())) {
				user.put(entry.getKey(), attr.get());
			}
		}

	}

	/**
	 * Updates the users in the given list
	 *
	 * @param userList
	 * @throws VelnonexException
	 * @return a List of the updated users
	 */
	public List<IBISUserEntity> updateUsers(final Collection<IBISUserEntity> userList) throws VelnonexException {
		// Only users with at least one changed attribute are returned. A failed lookup is logged
		// and skips that user without ending the loop.
		List<IBISUserEntity> updatedUsers = new ArrayList<>();

		Collection<IBISUserEntity> usersList = userList;
		if (ldapContext == null || userAttrToLDAPAttrs.isEmpty()) {
			Tracer.warn("updateUsers(): dirContext == null or ldapAttrs == null or empty");
			return updatedUsers;
		}
		try {
			ldapContext.setRequestControls(null);
			ldapContext.addToEnvironment("java.naming.ldap.derefAliases", "never");
		} catch (NamingException e) {
			String errMsg = "Problem configuring ldap environment";
			Tracer.error(errMsg, e);
			throw new VelnonexException(errMsg);
		}
		for (IBISUserEntity user : usersList) {

			// Each input entity is wrapped in a new IBISUserEntity, and changes are applied to
			// that one.
			IBISUserEntity userEntity = new IBISUserEntity(user);
			String dn = userEntity.getWholeUserDN();
			// Users without a stored DN cannot be fetched and are skipped.
			if ("".equals(dn)) {
				continue;
			}

			Tracer.debug("Fetch data for: " + userEntity.getUserName());
			Collection<String> strings = userAttrToLDAPAttrs.values();
			try {
				final Attributes attrs = ldapContext.getAttributes(dn, strings.toArray(new String[strings.size()]));
				this.checkUpdateUserDetails(updatedUsers, userEntity, attrs);
			} catch (NameNotFoundException nameNotFoundException) {
				// User was renamed
				try {
					SearchControls sc = new SearchControls();
					String[] attributeFilter = strings.toArray(new String[strings.size()]);
					sc.setReturningAttributes(attributeFilter);
					sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
					// the user name is passed as a filter argument so that it gets escaped
					NamingEnumeration<SearchResult> searchResult = ldapContext.search(
							ldapProperties.get(ServerConfiguration.LDAPSearchDN).getStringValue(), "(&(cn={0}))",
							new Object[] { userEntity.getUserName() }, sc);
					// Only the first match is used; its full DN is stored on the entity and saved
					// through the user engine before the attributes are compared.
					if (searchResult.hasMore()) {
						SearchResult next = searchResult.next();
						String newFullName = next.getNameInNamespace();
						userEntity.setWholeUserDN(newFullName);
						// store new fullName
						IBISUserEngine.getInstance().setUser(userEntity);
						Attributes attrs = ldapContext.getAttributes(newFullName, strings.toArray(new String[strings.size()]));
						this.checkUpdateUserDetails(updatedUsers, userEntity, attrs);
					}
				} catch (NamingException e) {
					Tracer.error("Problem getting the user data from the ldap server in NameNotFoundException", e);
				}
			} catch (NamingException e) {
				Tracer.error("Problem getting the user data from the ldap server", e);
			}
		}
		return updatedUsers;
	}

	/**
	 * Checks and updates ibis user entity
	 * 
	 * @param updatedUsers
	 * @param pUser
	 * @param pAttrs
	 * @throws NamingException
	 */
	private void checkUpdateUserDetails(final List<IBISUserEntity> updatedUsers, final IBISUserEntity pUser, final Attributes pAttrs)
			throws NamingException {
		boolean userUpdated = false;
		// The name is captured before any comparison because checkUserDetails may overwrite the
		// user name; the name from before the update is then recorded as the old user name.
		final String oldUserName = pUser.getUserName();
		Attribute attr;
		final Enumeration eAttrs = pAttrs.getAll();
		while (eAttrs.hasMoreElements()) {
			attr = (Attribute) eAttrs.nextElement();
			String attrName = attr.getID();
			if (this.checkUserDetails(pUser, attr, attrName)) {
				userUpdated = true;
			}
		}
		if (userUpdated) {
			pUser.setOldUserName(oldUserName);
			updatedUsers.add(pUser);
		}
	}

	/**
	 * check the details of a user.
	 *
	 * @param user
	 *            Entity.
	 * @param pAttr
	 *            attributes.
	 * @param pAttrName
	 *            name of the attribute which comes from ldap.
	 * @return true if an attribute of the user was changed.
	 * @throws NamingException
	 *             if the attribute value could not be read.
	 */
	private boolean checkUserDetails(final IBISUserEntity user, final Attribute pAttr, final String pAttrName) throws NamingException {
		Tracer.debug("UserLDAPHandler::checkUserDetails(...)");
		boolean userUpdated = false;
		String userAttrName;
		String attrVal;
		String oldAttr;
		for (Map.Entry<String, String> entry : userAttrToLDAPAttrs.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(pAttrName)) {
				userAttrName = entry.getKey();
				// Only the first value of the attribute is compared, and it is cast to String. A
				// missing stored value counts as changed.
				attrVal = (String) pAttr.get();
				// check if changed
				oldAttr = user.getAttr(userAttrName);
				if (oldAttr != null && oldAttr.equals(attrVal)) {
					continue;
				}
				// found changed attribute
				Tracer.debug("Update attribute " + userAttrName + " to " + attrVal);
				// The old user name is recorded on every change, so callers can tell a rename from
				// the current name.
				user.setOldUserName(user.getUserName());
				user.setAttr(userAttrName, attrVal);
				userUpdated = true;
			}

		}
		return userUpdated;

	}

	/**
	 * Combines getUserDNs and getUser into a map from user name to full DN. Entries without a
	 * non-empty "UserName" value are dropped, and when a name occurs twice the later entry in the
	 * case-insensitive sort order wins.
	 */
	public Map<String, String> getLDAPUsers() throws VelnonexException {
		List<String> userList = this.getUserDNs();

		Collections.sort(userList, String.CASE_INSENSITIVE_ORDER);
		List<Map<String, Object>> list = this.getUser(userList.toArray(new String[userList.size()]));

		final Map<String, String> ldapUsers = new HashMap<>();
		for (Map<String, Object> userAttr : list) {
			if (userAttr.get("UserName") != null && StringUtil.isSet(userAttr.get("UserName").toString())) {
				ldapUsers.put(userAttr.get("UserName").toString(), userAttr.get(ldapProperties.get(ServerConfiguration.LDAPWholeDNAttrib).getStringValue())
						.toString());
			}
		}
		return ldapUsers;
	}

	/**
	 * 
	 * @param userDN
	 * @param password
	 * @return true if password is valid
	 */
	public boolean checkPassword(final String userDN, final String password) throws VelnonexException {
		// Null or empty passwords are rejected before any bind is attempted.
		if (password == null || password.isEmpty()) {
			return false;
		}
		try {
			// The bind uses a copy of the settings with the user's DN and password as the login,
			// so the shared settings keep the service credentials.
			final MapProperty properties = ldapProperties.copy();
			properties.get(ServerConfiguration.LDAPLogin).setValue(userDN);
			properties.get(ServerConfiguration.LDAPPassword).setValue(password);
			final InitialLdapContext previousContext = ldapContext;
			final StartTlsResponse previousTls = tls;
			initializeLdapContextIntern(properties);
			// A successful bind replaces the shared context, and TLS response when a new one was
			// made, so the previous ones are closed here; when they were not replaced they are
			// left open.
			if (previousTls != null && previousTls != tls) {
				try {
					previousTls.close();
				} catch (IOException ex) {
					Tracer.error(ex);
				}
			}
			if (previousContext != null && previousContext != ldapContext) {
				try {
					previousContext.close();
				} catch (NamingException ex) {
					Tracer.error(ex);
				}
			}
			return true;
		} catch (AuthenticationException e) {
			Tracer.error(e);
		}
		return false;
	}

	public void close() {
		if (ldapContext != null) {
			try {
				ldapContext.close();
				// The field is cleared only after a successful close, so the search methods then
				// return empty results.
				ldapContext = null;
			} catch (Throwable ex) {
				Tracer.error(ex);
			}
		}
		if (this.tls != null) {
			try {
				this.tls.close();
			} catch (IOException ex) {
				Tracer.error(ex);
			}
		}
		if (this.sslSession != null && this.sslSession.isValid()) {
			this.sslSession.invalidate();
		}
	}
}
