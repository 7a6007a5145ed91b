/*
 * Supplies the qualifier list's model and tells its base model that the entries are of class
 * EDIQualifier.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifier;

public class EDIQualifierListModel extends AbstractBaseListModel<EDIQualifier> {

	@Override
	public Class<EDIQualifier> getEntryClass() {
		return EDIQualifier.class;
	}
}
