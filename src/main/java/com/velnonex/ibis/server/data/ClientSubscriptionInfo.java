/*
 * Holds one client's subscription details and maps them to attributes of a ClientSubscriptionInfo
 * XML element through JAXB field access. These details are client id, user, user group, two event
 * types and last update time. The client id can only be set by the constructor, while the other
 * fields have setters, and toString prints only the string fields that are not null.
 */
package com.velnonex.ibis.server.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Infos describing client subscriptions
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ClientSubscriptionInfo")
public class ClientSubscriptionInfo {
	
	/**
	 * Because access is by field, these attribute annotations decide the XML names, not the getter
	 * names.
	 */
	@XmlAttribute(name="clientUID")
	private String clientUID;
	@XmlAttribute(name="user")
	private String user;
	@XmlAttribute(name="userGroup")
	private String userGroup;
	@XmlAttribute(name="eventType")
	private String eventType;
	@XmlAttribute(name="eventType2")
	private String eventType2;
	/**
	 * As a primitive it is written to the XML even when never set, carrying 0 as its value.
	 */
	@XmlAttribute(name="lastUpdateTimeMillis")
	private long lastUpdateTimeMillis = 0;
	
	/**
	 * default constructor needed for JAXB serialization
	 */
	public ClientSubscriptionInfo() {
		
	}

	public ClientSubscriptionInfo(String clientUID) {
		this.clientUID = clientUID;
	}
	
	public String getClientUID() {
		return clientUID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Reads the field serialized as the userGroup attribute, so the accessor name differs from the
	 * XML name.
	 */
	public String getSwitchedToAdditionalUserGroup() {
		return userGroup;
	}

	public void setSwitchedToAdditionalUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType2() {
		return eventType2;
	}

	public void setEventType2(String eventType2) {
		this.eventType2 = eventType2;
	}
	
	public long getLastUpdateTimeMillis() {
		return lastUpdateTimeMillis;
	}

	public void setLastUpdateTimeMillis(long lastUpdateTimeMillis) {
		this.lastUpdateTimeMillis = lastUpdateTimeMillis;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ClientSubscriptionInfo [");
		// Each present field ends with ", ", so with only user "a" set the result is
		// "ClientSubscriptionInfo [user=a, ]", and lastUpdateTimeMillis is never printed.
		if(user != null)
			sb.append("user=").append(user).append(", ");
		if(clientUID != null)
			sb.append("clientUID=").append(clientUID).append(", ");
		if(userGroup != null)
			sb.append("userGroup=").append(userGroup).append(", ");
		if(eventType != null)
			sb.append("eventType=").append(eventType).append(", ");
		if(eventType2 != null)
			sb.append("eventType2=").append(eventType2).append(", ");
		sb.append("]");
		return sb.toString();
	}
}
