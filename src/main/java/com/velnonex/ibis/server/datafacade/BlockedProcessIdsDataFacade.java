package com.velnonex.ibis.server.datafacade;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * Keyed by operation id. Each entry holds a set of blocked process ids and the date that set was
 * created. put, remove and containsOperationId act on a whole entry. add and containsPid act on
 * one process id inside an entry. clear drops every entry, whatever operation it belongs to.
 */
public interface BlockedProcessIdsDataFacade {

   /**
    * returns all currently blocked process ids for a given operation id.
    * @param operationId operation id
    * @return set of blocked process ids
    */
   Set<Long> getAllProcessIds(UUID operationId);

   /**
    * returns a set of all operation ids for which process ids are currently blocked.
    * @return set of operation ids
    */
   Set<UUID> getAllOperationIDs();

   /**
    * adds a set of process ids for the given operation id
    * @param operationId operation id of the operation whose process ids are to be blocked
    * @param processIds  set of process ids to be blocked
    */
   void put(UUID operationId, Set<Long> processIds);

   /**
    * add process for the given operation id
    * @param operationId operation id of the operation whose process id is to be blocked
    * @param processId  process id to be blocked
    */
   void add(UUID operationId, long processId);

   /**
    * clears the data storage for blocked process Ids.
    */
   void clear();

   /**
    * checks if the given process id is contained in the list of process ids for the given operation id.
    * @param operationId operation id of the operation whose process id is to be checked
    * @param processId  process id which is to be checked
    * @return true, if process is currently blocked
    */
   boolean containsPid(UUID operationId, long processId);

   /**
    * checks if the data storage for blocked process Ids contains the given operation id
    * @param operationId operation id to be checked
    * @return true, if contained
    */
   boolean containsOperationId(UUID operationId);

   /**
    * removes the storage for the given operation id, if contained.
    * @param operationId operation id to be removed
    */
   void remove(UUID operationId);

   /**
    * returns the time the list of blocked process ids was created for the given operation id.
    * @param operationId operation id of the list which should be checked
    * @return creation date
    */
   Date getCreatedDate(UUID operationId);
}
