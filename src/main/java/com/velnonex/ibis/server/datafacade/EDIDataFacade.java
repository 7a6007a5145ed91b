package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Storage for EDI rules, schemas, rule qualifiers and generated ids. Readers return InputStreams,
 * and callers must close the streams they obtain.
 */
public interface EDIDataFacade {
   /**
    * @return an InputStream pointing to the rule content.
    * @throws IOException
    */
   InputStream getRule(String name) throws IOException;

   /**
    * @param name key
    * @return an InputStream pointing to the schema content.
    * @throws IOException
    */
   InputStream getSchema(String name) throws IOException;

   /**
    * @return an InputStream pointing to the qualifier content.
    * @throws IOException
    */
   InputStream getRuleQualifier(String name) throws IOException;

   /**
    * adds a new rule with given content to the server.
    * @param name rule name
    * @param content stream pointing to rule content
    * @throws IOException
    */
   void setRule(String name, InputStream content) throws IOException;

   /**
    * adds new rule identifier for a specific edi rule to the server.
    * @param name rule name
    * @param content stream pointing to rule identifier
    * @throws IOException
    */
   void setRuleQualifier(final String name, final InputStream content) throws IOException;

   /**
    * updates an existing rule on the server.
    * @param name rule name
    * @param is stream pointing to rule content
    * @throws IOException
    */
   void updateRule(String name, InputStream is) throws IOException;

   /**
    * updates or adds new schema with given content to the server.
    * @param name schema name
    * @param content stream pointing to schema content
    * @throws IOException
    */
   void setSchema(String name, InputStream content) throws IOException;

   /**
    * tests the existence of a rule at the server.
    * @param name rule name
    * @return true, if rule exists
    */
   boolean existsRule(String name);

   /**
    * tests the existence of schema at the server.
    * @param name schema name
    * @return true, if schema exists
    */
   boolean existsSchema(String name);

   /**
    * tests the existence of qualifier at the server.
    * @param name qualifier name
    * @return true, if qualifier exists
    */
   boolean existsQualifier(String name);

   /**
    * returns the names of all edi rules registered in the server.
    * @return names of all rules
    */
   Set<String> getRuleNames();

   /**
    * New ids are requested per group qualifier and rule name. Failure surfaces as VelnonexException,
    * not IOException as in the stream-based methods.
    */
   String getNewId(String groupQualifier, String ruleName, String separator, boolean binary) throws VelnonexException;

   /**
    * Writes id content for one key from a stream. The key is a plain string here, while getIdMap
    * is keyed by CacheKey.
    */
   void updateEDIId(String key, InputStream is) throws IOException;

   /**
    * clears the storage of edi informations.
    */
   void clear();

   /**
    * Exposes the id entries in bulk, keyed by CacheKey with raw byte values.
    */
   Map <CacheKey, byte[]> getIdMap();

   /**
    * Counterpart of getIdMap, taking a map of the same shape.
    */
   void setIdMap(Map <CacheKey, byte[]> map);

   /**
    * deletes the edi rule from the server.
    * @param ruleName rule name
    * @throws VelnonexException
    */
   void deleteEDIRule(final String ruleName) throws VelnonexException;

   /**
    * renames a rule on the server.
    * @param newName new rule name
    * @param oldName old rule name
    * @throws VelnonexException
    */
   void renameRule(final String newName, final String oldName) throws VelnonexException;
}
