/*
 * Gives restored records fresh process and sequence IDs drawn from the configuration data facade,
 * so that one old ID always becomes the same new ID across every record type. Each modify overload
 * maps the record's process ID through mapProcessId. It also rewrites the global process ID when
 * that equalled the old process ID, and patches IDs embedded in file names, keys and property
 * stacks. The two concurrent maps are the shared state that every overload and both inner
 * replacers consult. modifyCacheKey rewrites cache keys by trying its patterns in a fixed order.
 */
package com.velnonex.ibis.server.backup.restoreModifier;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

public class ProcessIdModifier implements Modifier {

	private static final IBISTracer Tracer = IBISTracer.getTracer( ProcessIdModifier.class );

	public static final String STACK_SEPARATOR = "###";

	private final ConfigurationDataFacade cdf;

	/**
	 * Old process ID to new process ID, filled lazily by mapProcessId; entries are only ever
	 * added, so a mapping stays fixed for the life of the instance.
	 */
	private final ConcurrentMap<Long, Long> oldPidToNewPid = new ConcurrentHashMap<Long, Long>();

	/**
	 * Old section sequence ID to new one, filled lazily by mapSequenceId under the same add-only
	 * rule.
	 */
	private final ConcurrentMap<Long, Long> oldSeqToNewSeq = new ConcurrentHashMap<Long, Long>();

	public static final String IS_PROCESS_ID = "ISProcessId";
	private static final String IS_GLOBAL_PROCESS_ID = "ISGlobalProcessId";

	private final Pattern cacheKeyProcessIdPattern = Pattern.compile( "(.*@)([0-9]+)(@.*)" );
	/**
	 * Both digit runs are replaced by the mapping of the first, e.g. ".../vartmp/12/12_x.wfsp"
	 * with 12 mapped to 900 becomes ".../vartmp/900/900_x.wfsp"; '/' or '\' are accepted as
	 * separators.
	 */
	private final Pattern localWFCVariableKeyProcessIdPattern = Pattern.compile( "(.*\\bvartmp[/\\\\])([0-9]+)([/\\\\])([0-9]+)(_.*\\.wfsp)" );
	/**
	 * Groups for "12/34_x" are "12", "/", "34", "_x".
	 */
	private final Pattern varStackKeyProcessIdPattern = Pattern.compile( "([0-9]+)([/\\\\])([0-9]+)(_.*)" );
	/**
	 * Digits directly after the last "@@@...@@@" pair and before an underscore.
	 */
	private final Pattern stackKeyProcessIdPattern = Pattern.compile( "(.*@@@.*@@@)([0-9]+)(_.*)" );
	/**
	 * Used with find; the digits after the last '/' are replaced by the transaction's new ID, not
	 * by a mapping of their own value.
	 */
	private final Pattern transactionDataModuleInputFileNamePattern = Pattern.compile( "(.*/)([0-9]+)(_.*)" );
	private final Pattern wsCallbackProcessIdPattern = Pattern.compile( "(.*[/\\\\]correlation[/\\\\])([0-9]+)(@.*)" );
	/**
	 * Matches keys such as "wf##17"; no path separator may appear before "##", and the digits must
	 * end the key.
	 */
	private final Pattern wfInstanceKeyProcessIdPattern = Pattern.compile( "([^/\\\\]*##)([0-9]+)" );

	public ProcessIdModifier( ConfigurationDataFacade cdf ) {
		this.cdf = cdf;
	}


	@Override
	public void modify( RetryTaskCache retryTask ) {

		// The ID is stored as a string, so a non-numeric value throws NumberFormatException here.
		Long oldPid = Long.valueOf( retryTask.getProcessId() );
		Long newPid = mapProcessId( oldPid );
		retryTask.setProcessId( newPid.toString() );
		// A global ID that differs from the process ID is left unchanged by this overload.
		if ( (retryTask.getGlobalPid()).equals( oldPid.toString() ) ) {
			retryTask.setGlobalPid( newPid.toString() );
		}
	}


	@Override
	public void modify( WorkflowLogEntry workflowLogEntry ) {
		Long oldPid = workflowLogEntry.getProcessId();
		Long newPid = mapProcessId( oldPid );
		workflowLogEntry.setProcessId( newPid );
		if ( (workflowLogEntry.getGlobalProcessId()).equals( oldPid.toString() ) ) {
			workflowLogEntry.setGlobalProcessId( newPid.toString() );
		}
		// Section and child section go through mapSequenceId, where null or 0 pass through
		// unmapped.
		Long oldSeqId = workflowLogEntry.getSection();
		workflowLogEntry.setSection( mapSequenceId( oldSeqId ) );
		Long oldChildSeqId = workflowLogEntry.getChildSection();
		workflowLogEntry.setChildSection( mapSequenceId( oldChildSeqId ) );
	}


	@Override
	public void modify( QueueLogEntry queueLogEntry ) {

		Long oldPid = queueLogEntry.getProcessId();
		Long newPid = mapProcessId( oldPid );
		queueLogEntry.setProcessId( newPid );
		if ( (queueLogEntry.getGlobalProcessId()).equals( oldPid.toString() ) ) {
			queueLogEntry.setGlobalProcessId( newPid.toString() );
		}

		String fileName = queueLogEntry.getFileName();
		// String.replace swaps every '@oldPid@' occurrence, not just the first.
		if ( fileName.contains( "@" + oldPid + "@" ) ) {
			String newFileName = fileName.replace( "@" + oldPid + "@", "@" + newPid + "@" );
			queueLogEntry.setFileName( newFileName );
		}
		// Only the forward-slash form is handled here, while wsCallbackProcessIdPattern also
		// accepts backslashes.
		if ( fileName.contains( "/correlation/" + oldPid + "@" ) ) {
			String replace = fileName.replace( "/correlation/" + oldPid + "@", "/correlation/" + newPid + "@" );
			queueLogEntry.setFileName( replace );
		}
	}

	@Override
	public void modify( SystemLogEntry systemLogEntry ) {
		Long oldPid = systemLogEntry.getProcessId();
		Long newPid = mapProcessId( oldPid );
		systemLogEntry.setProcessId( newPid );
		if ( systemLogEntry.getGlobalProcessId().equals( oldPid.toString() ) ) {
			systemLogEntry.setGlobalProcessId( newPid.toString() );
		}
	}

	@Override
	public void modify( TimeoutTask timeoutTask ) {

		String oldPid = timeoutTask.getProcessId();
		Long newPid = mapProcessId( Long.valueOf( oldPid ) );
		timeoutTask.setProcessId( newPid.toString() );

		// Compared against the original string, so a global ID written with, say, leading zeros
		// would not count as equal.
		if ( (timeoutTask.getGlobalProcessId()).equals( oldPid ) ) {
			timeoutTask.setGlobalProcessId( newPid.toString() );
		}

		String timeoutKey = timeoutTask.getTimeoutKey();
		if ( timeoutKey.contains( "@" + oldPid + "@" ) ) {
			String replace = timeoutKey.replace( "@" + oldPid + "@", "@" + newPid + "@" );
			timeoutTask.setTimeoutKey( replace );
		}
		// Called last, after the process ID and timeout key have both been updated.
		timeoutTask.setKey();
	}


	@Override
	public void modify( ProcessingData processingData ) {

		boolean debug = Tracer.isDebugEnabled();
		if ( debug ) {
			Tracer.debug( "Before modify: processingData = " + processingData );
		}

		String oldPid = processingData.getProcessId();
		Long newPid = mapProcessId( Long.valueOf( oldPid ) );
		processingData.setProcessId( newPid.toString() );

		processingData.getUniqueCacheKey();

		if ( (processingData.getGlobalProcessId()).equals( oldPid ) ) {
			processingData.setGlobalProcessId( newPid.toString() );
		}

		// The workflow system properties get the same mapping through the IBISPropertyHandler
		// overload.
		modify( processingData.getWorkflowSystemProperties() );

		if ( debug ) {
			Tracer.debug( "After modify: processingData = " + processingData );
		}
	}


	@Override
	public void modify( IBISPropertyHandler workflowProperties ) {

		modifyISProcessId( workflowProperties );

		// Modify workflow connector variable stacks.
		modifyISWFConnectorVarStack( workflowProperties, "_hidden.ISWFConnectorVarStack", new ISWFConnectorVarStackReplacer() );
		// Same walk over the connector stack property, which embeds IDs in the "@@@...@@@digits_"
		// form instead.
		modifyISWFConnectorVarStack( workflowProperties, "_hidden.ISWFConnectorStack", new ISWFConnectorStackReplacer() );
	}

	/**
	 * Map the process ID property and, if it was the same, the global process ID property.
	 */
	private void modifyISProcessId( IBISPropertyHandler workflowProperties ) {

		// With no process ID property, the global ID is left untouched as well.
		String oldPid = workflowProperties.getProperty( IS_PROCESS_ID );
		if ( oldPid == null ) {
			return;
		}

		Long newPid = mapProcessId( Long.valueOf( oldPid ) );
		workflowProperties.setProperty( IS_PROCESS_ID, newPid.toString() );

		String oldGlobalPid = workflowProperties.getProperty( IS_GLOBAL_PROCESS_ID );
		if ( (oldGlobalPid != null) && oldGlobalPid.equals( oldPid ) ) {
			workflowProperties.setProperty( IS_GLOBAL_PROCESS_ID, newPid.toString() );
		}
	}


	/**
	 * Rewrites one element of a "###"-separated stack and returns it, or returns the input
	 * unchanged.
	 */
	interface Replacer {

		String replace( String original );
	}

	/**
	 * Inner, non-static class, so it can reach the outer patterns and the shared ID map.
	 */
	class ISWFConnectorVarStackReplacer implements Replacer {

		@Override
		public String replace( String original ) {

			Matcher matcher = varStackKeyProcessIdPattern.matcher( original );
			// Because matching covers the whole element, "12/34_x" with 12 mapped to 900 becomes
			// "900/900_x"; the second number is discarded in favour of the first one's mapping.
			if ( matcher.matches() ) {
				Long newPid = mapProcessId( Long.parseLong( matcher.group( 1 ) ) );
				return (newPid + matcher.group( 2 )) + (newPid + matcher.group( 4 ));
			} else {
				return original;
			}
		}
	}

	class ISWFConnectorStackReplacer implements Replacer {

		@Override
		public String replace( String original ) {

			Matcher matcher = stackKeyProcessIdPattern.matcher( original );
			// E.g. "a@@@b@@@77_c" with 77 mapped to 5 becomes "a@@@b@@@5_c".
			if ( matcher.matches() ) {
				Long newPid = mapProcessId( Long.parseLong( matcher.group( 2 ) ) );
				return (matcher.group( 1 ) + newPid) + matcher.group( 3 );
			} else {
				return original;
			}
		}
	}

	/**
	 * Map process ID in sub-process input file names return address.
	 */
	private void modifyISWFConnectorVarStack(
			IBISPropertyHandler workflowProperties,
			String propertyName,
			Replacer replacer ) {

		// Walks name, name.1, name.2 and so on, and stops at the first index that is absent; if
		// only name and name.1 exist, two properties are rewritten.
		int i = 0;
		String suffix = "";
		String varStack = workflowProperties.getProperty( propertyName );
		while ( varStack != null ) {
			List<String> newVarKeys = new ArrayList<String>();
			// String.split drops trailing empty elements, so "a###" is rejoined as "a".
			for ( String varKey : varStack.split( STACK_SEPARATOR ) ) {
				newVarKeys.add( replacer.replace( varKey ) );
			}
			workflowProperties.setProperty( propertyName + suffix, StringUtils.join( newVarKeys, STACK_SEPARATOR ) );

			i++;
			suffix = "." + i;
			varStack = workflowProperties.getProperty( propertyName + suffix );
		}
	}


	@Override
	public void modify( Task task ) {
		long oldPid = task.getProcess();
		task.setProcess( mapProcessId( oldPid ) );
	}


	@Override
	public String modifyCacheKey( String cacheKey ) {

		// The first matching pattern wins and replaces only its own ID, so the order of these
		// checks decides how a key that fits several forms is rewritten.
		Matcher lWFCMatcher = localWFCVariableKeyProcessIdPattern.matcher( cacheKey );
		if ( lWFCMatcher.matches() ) {
			Long newPid = mapProcessId( Long.parseLong( lWFCMatcher.group( 2 ) ) );
			return lWFCMatcher.group( 1 ) + newPid + lWFCMatcher.group( 3 ) + newPid + lWFCMatcher.group( 5 );
		}

		Matcher matcher = cacheKeyProcessIdPattern.matcher( cacheKey );
		if ( matcher.matches() ) {
			return matcher.group( 1 ) + mapProcessId( Long.parseLong( matcher.group( 2 ) ) ) + matcher.group( 3 );
		}

		// E.g. "wf##17" with 17 mapped to 900 becomes "wf##900".
		Matcher wfIKMatcher = wfInstanceKeyProcessIdPattern.matcher( cacheKey );
		if ( wfIKMatcher.matches() ) {
			return wfIKMatcher.group( 1 ) + mapProcessId( Long.parseLong( wfIKMatcher.group( 2 ) ) );
		}

		Matcher wsCbMatcher = wsCallbackProcessIdPattern.matcher( cacheKey );
		if ( wsCbMatcher.matches() ) {
			return wsCbMatcher.group( 1 ) + mapProcessId( Long.parseLong( wsCbMatcher.group( 2 ) ) ) + wsCbMatcher.group( 3 );
		}

		// A key matching no pattern is returned unchanged.
		return cacheKey;
	}


	@Override
	public void modify( TransactionData transactionData ) {

		Long oldId = Long.valueOf( transactionData.getProcessId() );
		Long newId = mapProcessId( oldId );

		transactionData.setProcessId( String.valueOf( newId ) );

		String currentModuleInputFileName = transactionData.getCurrentModuleInputFileName();

		Matcher matcher = transactionDataModuleInputFileNamePattern.matcher( currentModuleInputFileName );
		// Without a match, the input file name is left as is, but the ID and key below are still
		// updated.
		if ( matcher.find() ) {
			String newCurrentModuleInputFileName = matcher.group( 1 ) + newId + matcher.group( 3 );
			transactionData.setCurrentModuleInputFileName( newCurrentModuleInputFileName );
		}

		// The key is rebuilt from the new ID alone, e.g. 900 gives "900|".
		String transactionDataKey = newId + "|";

		transactionData.setKey( transactionDataKey );
	}


	/**
	 * Returns the cached mapping, otherwise draws a fresh ID. If two threads race on the same old
	 * ID, both draw from the facade, but putIfAbsent keeps only the first. For example, A draws
	 * 501, B draws 502, and A inserts first: both return 501, 502 goes unused, and only A logs.
	 */
	protected Long mapProcessId( Long oldPid ) {

		Long newPid = oldPidToNewPid.get( oldPid );
		if ( newPid != null ) {
			return newPid;
		}

		newPid = cdf.getNextProcessId();
		Long concurrentlyModifiedValue = oldPidToNewPid.putIfAbsent( oldPid, newPid );
		if ( concurrentlyModifiedValue == null ) {
			Tracer.info( "Map process ID:\t" + oldPid + "\t->\t" + newPid );
			return newPid;
		} else {
			return concurrentlyModifiedValue;
		}
	}


	/**
	 * Map a sequence ID to a new one; null and 0 are returned unchanged.
	 */
	private Long mapSequenceId( Long oldSeqId ) {
		// Null and 0 are never mapped and are returned as is.
		if ( oldSeqId == null || oldSeqId == 0 ) {
			return oldSeqId;
		}

		Long newSeqId = oldSeqToNewSeq.get( oldSeqId );
		if ( newSeqId != null ) {
			return newSeqId;
		}
		// Same putIfAbsent race handling as mapProcessId, without logging.
		newSeqId = cdf.getNextSequenceId();
		Long concurrentlyModifiedValue = oldSeqToNewSeq.putIfAbsent( oldSeqId, newSeqId );
		if ( concurrentlyModifiedValue == null ) {
			return newSeqId;
		} else {
			return concurrentlyModifiedValue;
		}
	}
}
