/*
 * Wraps the list of owner entries that the map adapters read and write.
 */
package com.velnonex.ibis.server.rest.metrics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class MapOwnerDataList {
	private List<MapOwnerProcessData> processData;

	public List<MapOwnerProcessData> getProcessData() {
		return processData;
	}

	public void setProcessData(List<MapOwnerProcessData> processData) {
		this.processData = processData;
	}

	/**
	 * Constructor
	 */
	public MapOwnerDataList() {
		// Starts with an empty list, so the adapters can add entries through getProcessData
		// without a null check.
		processData = new ArrayList<>();
	}
}
