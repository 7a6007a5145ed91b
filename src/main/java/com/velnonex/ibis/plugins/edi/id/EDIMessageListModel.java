/*
 * List model for EDIMessage entries; it reports EDIMessage as its entry class to the base model.
 */
package com.velnonex.ibis.plugins.edi.id;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

public class EDIMessageListModel extends AbstractBaseListModel<EDIMessage> 
{	
	@Override
	public Class<EDIMessage> getEntryClass()
	{
		return EDIMessage.class;
	}

}
