package com.velnonex.ibis.plugins.json;

import javax.xml.transform.stream.StreamSource;

public class JSONAdapterSettings {

	private StreamSource xmlSchema;

	/**
	 * Created on first call and then reused. Its single stream is consumed by whoever reads it
	 * first.
	 */
	public StreamSource getXmlSchema() {
		if (xmlSchema == null) {
			xmlSchema = new StreamSource(this.getClass().getResourceAsStream("json.xsd"));
		}
		return xmlSchema;
	}

}
