/*
 * Adds an OldObject child under the first OldVersion element of a serialized notification and
 * fills it with data fetched for the notification's entity name and old version. It acts only when
 * the notification implements OldVersionAttribute, and returns without changes if no OldVersion
 * element exists. For object type "WorkflowEvent" one workflow element is appended; any other type
 * gets a pair of module elements. Exceptions propagate to the caller, so
 * NotificationSerializer.toXML logs them and goes on with the next processor.
 */
package com.velnonex.ibis.server.modelchange.notification.postprocess;

import com.velnonex.ibis.server.modelchange.ModelChangeNotifyWorkflowStarter;
import com.velnonex.ibis.server.modelchange.notification.Notification;
import com.velnonex.ibis.server.modelchange.notification.attribute.OldVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * same as {@link NewObjectPostProcessor} applicates to <OldVersion>
 * 
 */
public class OldObjectPostProcessor extends NotificationPostProcessor {

	private static final String TAG_NAME_OLD_OBJECT = "OldObject";

	@Override
	public void perform(Document doc, Notification notification)
			throws VelnonexException, IOException {
		/**
		 * assumption: doc contains a tag <OldVersion>
		 */

		if (notification instanceof OldVersionAttribute) {

			OldVersionAttribute ova = (OldVersionAttribute) notification;
			String oldVersion = ova.getOldVersion();

			// "//OldVersion" matches at any depth, and selectSingleNode takes the first match in
			// document order, so at most one OldObject is added.
			Node node = doc.selectSingleNode("//OldVersion");
			if (node == null) {
				return;
			}
			Element oldVersionElement = (Element) node;
			// OldObject is attached before the data is fetched, so if a fetch throws, the document
			// keeps an empty OldObject element.
			Element oldObjectElement = oldVersionElement
					.addElement(TAG_NAME_OLD_OBJECT);
			NotificationParameter params = notification.getParameter();

			if (params.getObjectType().equals("WorkflowEvent")) {
				Node oldObjectData;
				if (notification.getOperation().equals("delete")) {
					oldObjectData = ModelChangeNotifyWorkflowStarter
							.getWorkflowElement(params.getEntityName(),
									oldVersion);
				} else {
					oldObjectData = ModelChangeNotifyWorkflowStarter
							.getWorkflowElement(params.getEntityName(),
									oldVersion);
				}

				// Adding to dom4j's live content list makes the fetched node a child of OldObject;
				// the cast requires an Element.
				oldObjectElement.elements().add((Element) oldObjectData);
			}

			else {
				Node[] oldObjectData;
				if (notification.getOperation().equals("delete")) {
					oldObjectData = ModelChangeNotifyWorkflowStarter
							.getModuleElements(params.getEntityName(),
									oldVersion);
				} else {
					oldObjectData = ModelChangeNotifyWorkflowStarter
							.getModuleElements(params.getEntityName(),
									oldVersion);
				}
				// Element 0 goes under OldObject and element 1 under element 0, giving
				// OldVersion/OldObject/[0]/[1]; an array shorter than two throws
				// ArrayIndexOutOfBoundsException.
				oldObjectElement.elements().add((Element) oldObjectData[0]);
				((Element) oldObjectData[0]).elements().add(
						(Element) oldObjectData[1]);
			}
		}
	}
}
