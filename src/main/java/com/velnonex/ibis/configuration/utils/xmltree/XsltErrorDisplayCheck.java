/*
 * Holds one process-wide boolean about XSLT error display in a lazily created single instance;
 * isXsltErrorDisplayFlag and getXsltErrorDisplayFlag return the same field.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

public class XsltErrorDisplayCheck {
	private static XsltErrorDisplayCheck instance;
	private boolean xsltErrorDisplayFlag = false;

	/**
	 * @return the xsltErrorDisplayFlag
	 */
	public boolean isXsltErrorDisplayFlag() {
		return xsltErrorDisplayFlag;
	}

	/**
	 * @param xsltErrorDisplayFlag the xsltErrorDisplayFlag to set
	 */
	public void setXsltErrorDisplayFlag(boolean xsltErrorDisplayFlag) {
		this.xsltErrorDisplayFlag = xsltErrorDisplayFlag;
	}

	public boolean getXsltErrorDisplayFlag() {
		return this.xsltErrorDisplayFlag;
	}

	private XsltErrorDisplayCheck() {
	}

	/**
	 * The second null check inside the class lock stops two threads that both saw null from
	 * creating two instances.
	 */
	public static XsltErrorDisplayCheck getInstance(){
		if (instance == null) {
			synchronized (XsltErrorDisplayCheck.class) {
				if (instance == null) {
					instance = new XsltErrorDisplayCheck();
				}
			}
		}
		return instance;
	}
}
