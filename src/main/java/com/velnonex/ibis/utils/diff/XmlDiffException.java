package com.velnonex.ibis.utils.diff;

/**
 * exception indicating that there was a problem diffing two xml documents
 */
public class XmlDiffException extends RuntimeException {

	/**
	 * Only the cause's localized message is kept. The cause is not chained, so its stack trace is
	 * lost.
	 */
	public XmlDiffException(Throwable t) {
		super(t.getLocalizedMessage());
	}
}
