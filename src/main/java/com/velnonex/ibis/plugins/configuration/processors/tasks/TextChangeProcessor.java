/*
 * Handles TextChange by requiring a Changes child in the operation content, serializing it back to
 * an XML string, and passing it to a TaskTextImportHandler created for the login user, which
 * imports the labels under that same user name.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer.TaskTextImportHandler;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * Processor for the operation TextChange.
 *
 */
public class TextChangeProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_TEXT_CHANGE = "TextChange";

	@Override
	protected void doProcess() throws Exception {
		Element changes = getChangesElement();

		 //Import and save labels
		TaskTextImportHandler taskTextImporter = new TaskTextImportHandler(getLoginUserName());
		// asXML serializes the Changes element itself together with its children, not only its
		// inner content.
		taskTextImporter.importLabels(changes.asXML(), getLoginUserName());
	}

	@Override
	protected String getOperationName() {
		return OPERATION_TEXT_CHANGE;
	}

	Element getChangesElement() throws VelnonexException {
		Element changes = getOperationContent().element("Changes");

		// A missing Changes element stops the operation with an exception before any import
		// handler is created.
		if (changes != null) {
			return changes;
		}

		throw new VelnonexException("No changes specified!");
	}

}
