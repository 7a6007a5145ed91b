/*
 * Builds the XML notification for an entity creation: valueOf tags it with the create operation,
 * fills type, user and name from the parameter, then reads the newest version from the entity's
 * version history.
 */
package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.modelchange.notification.attribute.NameAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.NewVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NewObjectPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NotificationPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Notification")
public class CreateNotification extends Notification implements NameAttribute, NewVersionAttribute{

	private String name;
	private String newVersion;
	
	/**
	 * Protected so that instances come from valueOf, while JAXB still has the no-argument
	 * constructor it needs.
	 */
	protected CreateNotification() {}
	
	@Override
	@XmlElement(name="NewVersion")
	public String getNewVersion() {
		return this.newVersion;
	}
	
	@Override
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	
	@Override
	@XmlElement(name="Name")
	public String getName() {
		return this.name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns a new array on each call. A creation has only a new version, so only the new-object
	 * post-processor applies.
	 */
	@Override
	public NotificationPostProcessor[] getPostProcessors() {
		return new NotificationPostProcessor[] {
			new NewObjectPostProcessor()
		};
	}
	
	public static CreateNotification valueOf(NotificationParameter parameter) {
		CreateNotification notification = new CreateNotification();
		notification.operation = OPERATION_CREATE;
		setName(notification,parameter);
		setType(notification,parameter);
		setUser(notification,parameter);
		
		setNewVersion(notification, parameter);
		
		return notification;
	}
}
