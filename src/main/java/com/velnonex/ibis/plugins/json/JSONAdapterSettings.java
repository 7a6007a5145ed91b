package com.velnonex.ibis.plugins.json;

import javax.xml.transform.stream.StreamSource;

public class JSONAdapterSettings {

	private StreamSource xmlSchema;

	/**
	 * Created on first call and then reused. It refers to the schema by its system id, so each
	 * reader opens its own stream.
	 */
	public StreamSource getXmlSchema() {
		if (xmlSchema == null) {
			xmlSchema = new StreamSource(this.getClass().getResource("json.xsd").toExternalForm());
		}
		return xmlSchema;
	}

}
