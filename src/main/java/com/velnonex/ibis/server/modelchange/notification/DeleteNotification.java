/*
 * Describes an entity deletion notification that carries a name and an old version and is paired
 * with the old-object post-processor. Its valueOf fills operation, user, type and name but then
 * always throws, so Notification.valueOf propagates the exception for deletion events and no
 * instance is returned from this path.
 */
package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.modelchange.notification.attribute.NameAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.OldVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NotificationPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.postprocess.OldObjectPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * The notification implementation for entity deletion events. The notification
 * is jaxbefied via this class and {@link XmlRootElement} annotations.
 * 
 */
@XmlRootElement(name="Notification")
public class DeleteNotification extends Notification implements NameAttribute, OldVersionAttribute {
	
	private String name;
	private String oldVersion;
	
	@Override
	@XmlElement(name="OldVersion")
	public String getOldVersion() {
		return this.oldVersion;
	}
	
	@Override
	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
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
	
	@Override
	public NotificationPostProcessor[] getPostProcessors() {
		// Returns a new array on each call. A deletion has no new version, so only the old-object
		// post-processor is listed.
		return new NotificationPostProcessor[] {
			new OldObjectPostProcessor()
		};
	}
	
	public static DeleteNotification valueOf(NotificationParameter parameter) {
		DeleteNotification notification = new DeleteNotification();
		notification.operation = OPERATION_DELETE;
		// Unlike create, modify and rename, no version lookup runs here, so the model data facade
		// is never queried for a deleted entity.
		setUser(notification,parameter);
		setType(notification,parameter);
		setName(notification,parameter);

		// the old version cannot be determined yet
		throw new UnsupportedOperationException(
				"Attic versions not yet implemented!");
	}
}
