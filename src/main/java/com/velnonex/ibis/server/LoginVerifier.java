/*
 * Verifies a login password for a user entity by choosing one of three paths. An LDAP path,
 * optionally with a cached encoded password in the user data facade, is used when the user has a
 * DN and LDAP auto-sync is on. An identity provider path is used when the entity has a UUID.
 * Otherwise a local check compares against the stored password, which may be salted SHA-512 hex,
 * an "iterations:salt:hash" PBKDF2 string, or an Encoder-based form.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.user.AuthenticationIdentityProvider;
import com.velnonex.ibis.server.user.BasicCredential;
import com.velnonex.ibis.server.user.LDAPHandler;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * Class for checking a password for a given user entity.
 *
 */
public class LoginVerifier {

	public static final String SALT_SEPARATOR = ":";
	public static IBISPropertyHandler properties;

	private final static IBISTracer Tracer = IBISTracer.getTracer(LoginVerifier.class);
	private final static int LENGTH = 64;

	// iteration counter index in the full password string
	public static final int ITERATION_INDEX = 0;

	// pbkdf2 salt index in the full password string
	public static final int SALT_INDEX = 1;

	// pbkdf2 hash index in the full password string
	public static final int PBKDF2_INDEX = 2;

	private final AuthenticationIdentityProvider authenticationProvider;

	LoginVerifier(final AuthenticationIdentityProvider authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

  boolean checkPassword(IBISUserEntity userEntity, final String password) throws VelnonexException {
    String userDN = userEntity.getWholeUserDN();
    String userUUID = userEntity.getAttr("UUID");

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("User DN: " + userDN);
      Tracer.debug("LDAP Auto Sync: " + ServerConfiguration.isLDAPAutoSynchronizing());
    }
		boolean isSuccessfulLogin = false;

		// LDAP check
		if (!"".equals(userDN) && ServerConfiguration.isLDAPAutoSynchronizing()) {
			try {
				// Any exception in this block, including LDAP failures, is logged and rethrown
				// wrapped as an encoding error.
				byte[] passwordAsBytes = password.getBytes(ServerConfiguration.getServerEncoding());
				if (ServerConfiguration.isLDAPLoginCaching()) {
					isSuccessfulLogin = checkPasswordFromLDAPLoginCache(userDN, passwordAsBytes);
				} else {
					isSuccessfulLogin = checkPasswordFromLdap(userDN, passwordAsBytes);
				}
			} catch (final Exception e) {
				Tracer.error(e);
				throw new VelnonexException("Error during encoding", e);
			}
		} else if (StringUtil.isSet(userUUID)) {
		  // authentication via identity provider
		  if (userEntity.isActive()) {
		    BasicCredential credential = new BasicCredential(userEntity.getUserName(), password);
		    this.authenticationProvider.authenticate(credential);
		  }
		  isSuccessfulLogin = true;
		} else { // local user
			isSuccessfulLogin = checkLocalPassword(userEntity, password);
		}
		return isSuccessfulLogin;
	}

	private boolean checkPasswordFromLDAPLoginCache(final String userDN, final byte[] passwordAsBytes)
      throws IOException, VelnonexException {
		// Encoded once up front so the same value can be compared with the cache and also stored
		// in it.
		final String passwordEnc = new String(Encoder.encode(passwordAsBytes, 9));

		// check in LDAP cache, if LDAP login is enabled
		final String storedPassword = getUserFacade().getLdapPassword(userDN);

		// When a cached value exists, only the cache is consulted and LDAP is not contacted.
		if (storedPassword != null) {
			return storedPassword.equals(passwordEnc);
		} else {
			// check from LDAP
			if (!checkPasswordFromLdap(userDN, passwordAsBytes)) {
				return false;
			}

			// cache login... has been checked successfully
			getUserFacade().putLdapPassword(userDN, passwordEnc);
			return true;
		}
	}

	private boolean checkPasswordFromLdap(final String userDN, final byte[] password) throws VelnonexException {
		LDAPHandler uLDAPH = null;

		try {
			uLDAPH = new LDAPHandler(ServerConfiguration.getLDAPProperties());
			return uLDAPH.checkPassword(userDN, new String(password));
		} finally {
			if (uLDAPH != null) {
				uLDAPH.close();
			}
		}

	}

	/**
	 * returns whether the passwords match.
	 *
	 * @param maybeLoginEntity the local user entity to check
	 * @param password the password given at login
	 * @return true if the password matches the stored one
	 */
	private boolean checkLocalPassword(IBISUserEntity maybeLoginEntity, final String password) {
		Tracer.debug("checkLocalPassword");
		String newEncryptedPassword = "";
		String strOriginalSalt = getUserFacade().getUserPasswordSalt(maybeLoginEntity.getUserName());
		String userPassword;

    // The password from the user data facade takes precedence; the entity's own password is used
    // only when the facade has none.
    if (getUserFacade().getUserPassword(maybeLoginEntity.getUserName()) != null) {
      userPassword = getUserFacade().getUserPassword(maybeLoginEntity.getUserName());
    } else {
      userPassword = maybeLoginEntity.getPassword();
    }
		// A facade salt combined with a separator-free stored value selects the salted SHA-512
		// check; the hex forms of both sides are compared as bytes.
		if (StringUtil.isSet(strOriginalSalt) && !userPassword.contains(SALT_SEPARATOR)) {
			try {
				byte[] byteSalt = IBISUserEngine.fromHex(strOriginalSalt);
				byte[] loginPassword = IBISUserEngine.getSaltedHashSHA512(password, byteSalt);
				byte[] storedPassword = IBISUserEngine.fromHex(userPassword);
				return Arrays.equals(loginPassword, storedPassword);
			} catch (Exception e) {
				// On error, control falls through to the final comparison with
				// newEncryptedPassword still "".
				Tracer.debug("Error in validating password with salt");
			}
		} else {
			if (userPassword.contains(SALT_SEPARATOR)) {
				char[] loginPwd = password.toCharArray();
				// Decode the hash into its parameters
				String[] params = userPassword.split(SALT_SEPARATOR);
				// For a stored value "1000:<salthex>:<hashhex>", this gives 1000 iterations; the
				// derived key length comes from the decoded stored hash.
				int iter = Integer.parseInt(params[ITERATION_INDEX]);
				byte[] salt = IBISUserEngine.fromHex(params[SALT_INDEX]);
				byte[] hash = IBISUserEngine.fromHex(params[PBKDF2_INDEX]);
				// Compute the hash of the provided password, using the same salt,
				// iteration count, and hash length
				byte[] testHash = IBISUserEngine.pbkdf2KeyGenerator(loginPwd, salt, iter, hash.length);
				// Compare the hashes in constant time. The password is correct if
				// both hashes match.
				return IBISUserEngine.slowEquals(hash, testHash);
			} else {

				// fire user change event for the user
				IBISUserEngine.getInstance().fireUserChange(new UserChangeEvent(null, maybeLoginEntity));
				// stored password of 64 characters uses the encrypted password string
				if (userPassword.length() == 64) {
					// A stored value of exactly 64 characters is matched against
					// getEncryptedPasswordString; any other length is matched against Encoder
					// output.
					newEncryptedPassword = IBISUserEngine.getEncryptedPasswordString(password);
				} else {
					try {
						newEncryptedPassword = new String(
								Encoder.encode(password.getBytes(ServerConfiguration.getServerEncoding()), 7));
					} catch (IOException ex) {
						// If encoding fails, the error is logged and newEncryptedPassword stays
						// "", so the final comparison succeeds only for an empty stored password.
						Tracer.log(ex);
					}
				}
			}
		}

		// the password is valid if the generated one is equal to the stored one
		return userPassword.equals(newEncryptedPassword);
	}

	void clearCachedLdapUsers() {
		getUserFacade().clearLdapLogins();
	}

	private UserDataFacade getUserFacade() {
		// Resolved from the registry on every call rather than cached in a field.
		return ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
	}

}
