/*
 * List model whose getEntryClass reports ContentLine as the type of every list element.
 */
package com.velnonex.ibis.plugins.jms.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

public class JMSConnectorPropertiesListModel extends AbstractBaseListModel<ContentLine> {

	@Override
	public Class<ContentLine> getEntryClass() {
		return ContentLine.class;
	}
}
