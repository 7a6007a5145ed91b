/*
 * Commons Collections predicate that keeps a queue entry only when its owner equals the given
 * user's name and its process id passes the optional id set.
 */
package com.velnonex.ibis.server.backup.collfilter;

import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.Set;

import org.apache.commons.collections.Predicate;

public class QueueDataFilter implements Predicate {
	
	private final IBISUserEntity userEntity;
	private final Set<String> processIdsToExport;

	public QueueDataFilter(IBISUserEntity userEntity, Set<String> processIdsToExport) {
		this.userEntity = userEntity;
		this.processIdsToExport = processIdsToExport;
	}

	@Override
	public boolean evaluate(Object obj) {
		QueueData queueData = (QueueData) obj;
		return userMatches(queueData)
                        && processIdMatches(queueData);
	}

	private boolean userMatches(QueueData queueData) {
		return userEntity.getUserName().equals(queueData.getOwner());
	}
	
	private boolean processIdMatches(QueueData queueData) {
            // An empty set turns the id check off, so every entry owned by the user passes.
            // Otherwise the numeric id is compared as a decimal string: id 42 passes the set
            // {"42"} but not {"042"}.
            return processIdsToExport.isEmpty()
                    || processIdsToExport.contains(Long.toString(queueData.getProcessId()));
	}
}
