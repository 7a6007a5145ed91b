package com.velnonex.ibis.server.modelchange.notification.postprocess;

import com.velnonex.ibis.server.modelchange.ModelChangeNotifyWorkflowStarter;
import com.velnonex.ibis.server.modelchange.notification.Notification;
import com.velnonex.ibis.server.modelchange.notification.attribute.NewVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * a notification post processor adding a child element to an existing node
 * <NewVersion>. the element will either contain a complete process model or
 * simply a single event depending of the value of
 * {@link NotificationParameter#isWorkflowEvent()}.<br>
 * 
 *
 */
public class NewObjectPostProcessor extends NotificationPostProcessor {

	private static final String TAG_NAME_NEW_OBJECT = "NewObject";

	public NewObjectPostProcessor() {
	}

	/**
	 * Notifications that don't implement NewVersionAttribute are left unchanged, and so is a
	 * document without a <NewVersion> element.
	 */
	@Override
	public void perform(Document doc, Notification notification)
			throws VelnonexException, IOException {
		/**
		 * assumption: doc contains a tag <NewVersion>
		 */

		if (notification instanceof NewVersionAttribute) {

			NewVersionAttribute nva = (NewVersionAttribute) notification;
			String newVersion = nva.getNewVersion();

			Node node = doc.selectSingleNode("//NewVersion");
			if (node == null) {
				return;
			}
			Element newVersionElement = (Element) node;
			// The element is added before the data is fetched. If the lookup below throws, an
			// empty <NewObject> stays in the document.
			Element newObjectElement = newVersionElement
					.addElement(TAG_NAME_NEW_OBJECT);
			NotificationParameter params = notification.getParameter();

			// A workflow event contributes one element. A module contributes two, the second
			// nested in the first. A null object type throws NullPointerException here.
			if (params.getObjectType().equals("WorkflowEvent")) {
				Node newObjectData = ModelChangeNotifyWorkflowStarter
						.getWorkflowElement(params.getEntityName(), newVersion);

				newObjectElement.elements().add((Element) newObjectData);
			}

			else {

				Node[] newObjectData = ModelChangeNotifyWorkflowStarter
						.getModuleElements(params.getEntityName(), newVersion);
				// Expects at least two entries: index 0 goes under <NewObject> and index 1 under
				// index 0.
				newObjectElement.elements().add((Element) newObjectData[0]);
				((Element) newObjectData[0]).elements().add(
						(Element) newObjectData[1]);
			}
		}
	}
}
