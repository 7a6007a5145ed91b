/*
 * Holds named object references shared by execution steps, in a HashMap keyed by plain name.
 * Lookups accept an optional leading "$", which is stripped before the map is consulted, so "$a"
 * and "a" find the same entry. Null instances are never stored, so a name whose value was null
 * later counts as unknown.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Set;

public class ExecutionStepContext
{
	private final static IBISTracer TRACER = IBISTracer.getTracer(ExecutionStepContext.class);
	private final static String PREFIX_REFERENCE = "$";

	/**
	 * A null name throws NullPointerException from startsWith.
	 */
	public static boolean isReference(String referenceName)
	{
		return referenceName.startsWith(PREFIX_REFERENCE);
	}

	private final HashMap<String, Object> referenceMap;

	public ExecutionStepContext()
	{
		this.referenceMap = new HashMap<>();
	}

	public void addReference(String referenceName, Object referenceInstance)
	{
		// Dropping nulls means a null value never replaces an earlier instance stored under the
		// same name.
		if (referenceInstance == null)
		{
			if (TRACER.isDebugEnabled())
			{
				TRACER.debug("addReference(): [" + referenceName + "]=[null]");
			}
			return;
		}
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("addReference(): [" + referenceName + "]=[" +
					referenceInstance.getClass().getCanonicalName() + "(" + referenceInstance.hashCode() + ")" + "]");
		}
		// An existing entry with the same name is replaced, so the last write wins.
		this.referenceMap.put(referenceName, referenceInstance);
	}

	public void appendContext(ExecutionStepContext context)
	{
		if (context == null)
		{
			return;
		}
		Set<String> referenceList = context.getAllReferences();
		for (String referenceName : referenceList)
		{
			try
			{
				Object referenceInstance = context.getReferenceInstance(referenceName);
				addReference(referenceName, referenceInstance);
			}
			catch (VelnonexException e)
			{
				// A failed lookup is logged and that entry skipped, so the remaining references
				// are still copied.
				TRACER.error("appendContent(): missing reference", e);
			}
		}
	}

	public Set<String> getAllReferences()
	{
		// Returns the map's live key view, so later additions show through it.
		return this.referenceMap.keySet();
	}

	/**
	 * Throws "JCRErrorReferenceUnknown" with the name as given, including its "$", when the
	 * stripped key is absent.
	 */
	public Object getReferenceInstance(String referenceName) throws VelnonexException
	{
		String referenceKey = referenceName;
		if (isReference(referenceName))
		{
			referenceKey = referenceName.substring(PREFIX_REFERENCE.length());
		}
		if (!this.referenceMap.containsKey(referenceKey))
		{
			throw new VelnonexException("JCRErrorReferenceUnknown", referenceName);
		}
		Object instance = this.referenceMap.get(referenceKey);
		if (TRACER.isDebugEnabled())
		{
			if (instance == null)
			{
				TRACER.debug("getReferenceInstance(" + referenceName + "): instance=null");
			}
			else
			{
				TRACER.debug("getReferenceInstance(" + referenceName + "): instance=" + instance.getClass().getCanonicalName() + "(" + instance.hashCode() + ")");
			}
		}
		return instance;
	}

	/**
	 * Applies the same "$" stripping as getReferenceInstance but returns false instead of
	 * throwing; "$x" checks for the key "x".
	 */
	public boolean referenceExists(String referenceName)
	{
		if (isReference(referenceName))
		{
			return getAllReferences().contains(referenceName.substring(PREFIX_REFERENCE.length()));
		}
		return getAllReferences().contains(referenceName);
	}

}
