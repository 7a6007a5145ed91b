/*
 * Tree table that shows a dom4j document through a XulTreeAsRenderer built from that document.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;

import org.dom4j.Document;

public class XulTreeTable extends ISXslTreeTable {

	public XulTreeTable(Document document) {
		super(new XulTreeAsRenderer(document));
	}

	@Override
	public void removeData() {
		//XulTreeTable never removes data
	}	
}
