/*
 * An anchored child draw element that is marked as either inbound or outbound by its Type.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

public interface InboundOutboundChild<T extends DrawElement> extends DrawElement, AnchoredDrawElement<T> {

	public enum Type {INBOUND, OUTBOUND}
	
	public Type getType();

	public boolean isType(Type type);

	public boolean isInbound();
	public boolean isOutbound();
}
