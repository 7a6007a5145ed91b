package com.velnonex.ibis.server.ldap;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * Connector to ldap services.
 * <p/>
 * Use the method to operate on the ldap server.
 */
public class LDAPClient
{

   private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPClient.class);

   public final static String NUMERIC_OID_IDENTIFIER = "NUMERICOID";
   public final static String GENERALIZED_TIME_DATATYPE_OID = "1.3.6.1.4.1.33592.1.3.2";

   LDAPClientSettings ldapClientSettings = null;


   public LDAPClient(LDAPClientSettings ldapClientSettings)
   {
      this.ldapClientSettings = ldapClientSettings;
   }


   /**
    * @param user
    * @param password
    * @param rootDN   Search Root (dc={companyname},dc=local)
    * @return know thie user or not
    */

   public boolean authenticateUser(String user, String password, String rootDN)
   {
      // Example: user "u1" and rootDN "dc=example,dc=local" give "cn=u1, dc=example,dc=local".
      String cnUser = "cn=" + user + ", " + rootDN;
      return authenticateUser(cnUser, password);
   }

   /**
    * Binds as the given DN with the given password and returns true only if creating the context
    * succeeds. Any NamingException yields false, so an unreachable server also reports false.
    */
   public boolean authenticateUser(String cnUser, String password)
   {
      // an empty password would result in an unauthenticated bind that always succeeds
      if (password == null || password.isEmpty())
      {
         return false;
      }

      Hashtable<String, String> ldapEnv = new Hashtable<String, String>();

      ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, ldapClientSettings.getLdapNamingContextFactory());
      ldapEnv.put(Context.PROVIDER_URL, ldapClientSettings.getConnectionUrl());

      ldapEnv.put(Context.SECURITY_PRINCIPAL, cnUser);
      ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
      ldapEnv.put(Context.SECURITY_AUTHENTICATION, ldapClientSettings.getSecAuth().toString());

      try
      {
         InitialLdapContext userContext = new InitialLdapContext(ldapEnv, null);
         // if no exception was thrown => user is authenticated
         try
         {
            userContext.close();
         } catch (NamingException closeEx)
         {
            Tracer.debug("authenticateUser: Cannot close context for user " + cnUser, closeEx);
         }
         return true;

      } catch (AuthenticationException authEx)
      {
         // AuthenticationException is caught first because it is a subclass of NamingException.
         Tracer.debug("authenticateUser: Cannot authenticate user " + cnUser, authEx);
         return false;
      } catch (NamingException namEx)
      {
         Tracer.debug("authenticateUser: Cannot authenticate user " + cnUser, namEx);
         return false;
      }
   }

   /**
    * Checks if a connection is possible or not
    *
    * @return boolean, if test is successful then TRUE
    * else FALSE.
    * @throws NamingException if connection cant be established
    */
   public boolean isConnectionSuccessful() throws NamingException
   {
      // Never returns false; a failure surfaces only as the thrown NamingException.
      getInitialContext();
      return true;
   }


   /**
    * Search a tree
    *
    * @param dnUser        Search Base
    * @param ldapFilter    search condition
    * @param searchControls search attributes and levels
    * @return a NamingEnumeration (mostly only one attribute)
    * @throws NamingException NamingException
    */
   public NamingEnumeration<SearchResult> search(String dnUser, String ldapFilter, SearchControls searchControls)
         throws NamingException
   {
      // Each call opens a new context, bound with the service login from the settings.
      return getInitialContext().search(dnUser, ldapFilter, searchControls);
   }


   /**
    * searches a single exact result. next object just for compatibility
    *
    * @param dn            dn
    * @param ldapFilter    filter
    * @param searchControls search attributes and levels
    * @return first result
    * @throws NamingException NamingException
    */
   public SearchResult searchSingle(String dn, String ldapFilter, SearchControls searchControls)
         throws NamingException
   {
      // Returns only the first match, or null when there is none; further results are not read.
      InitialLdapContext theContext = getInitialContext();
      try
      {
         NamingEnumeration<SearchResult> searchResult = theContext.search(dn, ldapFilter, searchControls);
         if (searchResult == null)
         {
            return null;
         }
         try
         {
            if (!searchResult.hasMoreElements())
            {
               return null;
            } else
            {
               return searchResult.nextElement();
            }
         } finally
         {
            searchResult.close();
         }
      } finally
      {
         theContext.close();
      }

   }

   /**
    * returns a Schema for the container dn.
    *
    * @param dn of contained schema
    * @return DirContext with schema
    * @throws NamingException if something went wrong.
    */

   public DirContext getSchema(String dn) throws NamingException
   {
      return getInitialContext().getSchema(dn);
   }

   /**
    * Binds with the configured service login and password, unlike authenticateUser, which binds as
    * the user being checked.
    */
   private InitialLdapContext getInitialContext() throws NamingException
   {
      // LDAPClientSettings.toString leaves out the password, so the password does not reach this
      // trace.
      Tracer.debug("getInitialContext: " + ldapClientSettings);

      Hashtable<String, String> ldapEnv = new Hashtable<String, String>();
      ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, ldapClientSettings.getLdapNamingContextFactory());
      ldapEnv.put(Context.PROVIDER_URL, ldapClientSettings.getConnectionUrl());
      ldapEnv.put(Context.SECURITY_PRINCIPAL, ldapClientSettings.getLogin());
      ldapEnv.put(Context.SECURITY_CREDENTIALS, ldapClientSettings.getPassword());
      ldapEnv.put(Context.SECURITY_AUTHENTICATION, ldapClientSettings.getSecAuth().toString());

      try
      {
         return new InitialLdapContext(ldapEnv, null);
      } catch (NamingException e)
      {
         // Logged, then rethrown unchanged, so callers still see the original exception.
         Tracer.debug("LDAPClient: Error setting up connection:", e);
         throw e;
      }
   }

   /**
    * Escapes a value for use inside an LDAP search filter. The filter specials *, (, ), \ and NUL
    * become a backslash plus two hex digits, and other ASCII passes through. Any other char
    * becomes its UTF-8 bytes in the same form. Example: "a*(é" gives "a\2a\28\c3\a9".
    */
   public static String escapeSearchValue(String inputString) throws UnsupportedEncodingException
   {
      String escaped = "";
      for (int i = 0; i < inputString.length(); i++)
      {
         char character = inputString.charAt(i);
         if (character == '*')
         {
            escaped += "\\2a";
         } else if (character == '(')
         {
            escaped += "\\28";
         } else if (character == ')')
         {
            escaped += "\\29";
         } else if (character == '\\')
         {
            escaped += "\\5c";
         } else if (character == 0x00)
         {
            escaped += "\\00";
         } else if (character <= 0x7f)
         {
            // Covers 0x01 to 0x7F only because NUL is matched above, so the order of these checks
            // matters.
            escaped += String.valueOf(character);
         } else if (character >= 0x80)
         {
            byte[] utf8bytes = String.valueOf(character).getBytes("UTF8");

            for (byte b : utf8bytes)
            {
				// %02x prints a negative byte as its unsigned value, e.g. (byte)0xC3 as "c3",
				// always as two digits.
				escaped += String.format("\\%02x", b);
            }
         }
      }
      return escaped;
   }
}
