/*
 * Creates a tag for a named object while the cluster lock is held. The constructor stores the
 * login user, the object's name and type, and the tag name and rule, and call passes them
 * unchanged to a new TagCreator and returns null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class CreateTagCallable extends AbstractClusterLockCallable<Void> {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CreateTagCallable.class);

	private final String suParentUserName;


	private final String loginUserName;

	private final String objectName;

	private final String objectType;

	private final String tagName;

	private final String tagRule;

	/**
	 * No checks are made here; the values reach createTag exactly as given.
	 */
	public CreateTagCallable(String suParentUserName, String loginUserName,
			String objectName, String objectType, String tagName, String tagRule) {
		this.suParentUserName = suParentUserName;
		this.loginUserName = loginUserName;
		this.objectName = objectName;
		this.objectType = objectType;
		this.tagName = tagName;
		this.tagRule = tagRule;
	}

	@Override
	protected Void call() throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateTagCallable.call:begin");
		}

		// Any exception from createTag propagates out of call, and the end trace is then skipped.
		TagCreator tagCreator = new TagCreator();
		tagCreator.createTag(suParentUserName, loginUserName, objectName, objectType,
				tagName, tagRule);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateTagCallable.call:end");
		}
		return null;
	}
}
