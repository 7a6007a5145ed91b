/*
 * Tests that the plugin turns each configured object into a key/value pair. The key is the
 * object's path, and the value is the workflow variable named by its id, or the id itself when no
 * such variable exists. Objects are given as MapProperty entries in a ListProperty of the module
 * properties, and the workflow variables are passed as a second property handler.
 */
package com.velnonex.ibis.plugins.jsconnector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import org.junit.jupiter.api.Test;

class JSConnectorServerPluginTest {

	/**
	 * Builds one list entry from a path and an id.
	 */
	private static MapProperty object(String path, String id) {
		MapProperty object = new MapProperty("IdentifiableObject");
		object.setProperty(new StringProperty("ObjectPath", path));
		object.setProperty(new StringProperty("ObjectId", id));
		return object;
	}

	/** Maps two objects: one to the value of its workflow variable, one (no such variable) to its id. */
	@Test
	void mapsObjectsToWorkflowVariables() throws Exception {
		ListProperty objects = new ListProperty("IdentifiableObjects");
		objects.addProperty(object("/order/id", "OrderId"));
		objects.addProperty(object("/order/customer", "CustomerId"));
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(objects);
		IBISPropertyHandler wf = new IBISPropertyHandler();
		// Only OrderId is defined, so CustomerId has to fall back to its id.
		wf.setProperty("OrderId", "4711");
		// The input is empty; the output is the mapping as XML text.
		String xml = EngineRun.run(JSConnectorServerPlugin.class, ph, wf, new byte[0]).text();
		// The two contains checks are separate, so they show that the key and the value occur, not
		// that they are paired.
		assertTrue(xml.contains("<key>/order/id</key>") && xml.contains("<value>4711</value>"), xml);
		assertTrue(xml.contains("<key>/order/customer</key>") && xml.contains("<value>CustomerId</value>"), xml);
	}
}
