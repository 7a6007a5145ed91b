/*
 * Adapts a nested map of owner to status type to count into the XML-bindable MapOwnerDataList, and
 * back again. marshal writes one owner entry per outer key, with one status item per inner entry;
 * unmarshal rebuilds the nested map from those entries.
 */
package com.velnonex.ibis.server.rest.metrics;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

class MapGroupAdapter extends XmlAdapter<MapOwnerDataList, Map<String, Map<String, Integer>>> {

	@Override
	public Map<String, Map<String, Integer>> unmarshal(MapOwnerDataList mapUserDataList) throws Exception {
		Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();

		for (MapOwnerProcessData mapGroupData : mapUserDataList.getProcessData()) {
			String group = mapGroupData.getOwner();
			for (MapProcessStatus entry : mapGroupData.getStatus()) {
				// Keeps the status map already stored for this owner. putIfAbsent stores the new
				// map only the first time, so repeated owner entries merge into one map. For a
				// repeated type, the last value wins.
				Map<String, Integer> valueMap = map.getOrDefault(group, new HashMap<String, Integer>());
				valueMap.put(entry.getType(), entry.getValue());
				map.putIfAbsent(group, valueMap);
			}
		}

		return map;
	}

	@Override
	public MapOwnerDataList marshal(Map<String, Map<String, Integer>> map) throws Exception {
		MapOwnerDataList mapOwnerDataList = new MapOwnerDataList();

		// An owner whose inner map is empty still gets an entry with an empty status list.
		for (Map.Entry<String, Map<String, Integer>> entry : map.entrySet()) {
			String groupName = entry.getKey();
			MapOwnerProcessData mapOwnerProcessData = new MapOwnerProcessData();
			mapOwnerProcessData.setOwner(groupName);
			Map<String, Integer> valueMap = entry.getValue();
			for (Map.Entry<String, Integer> valueEntries : valueMap.entrySet()) {
				MapProcessStatus entryData = new MapProcessStatus();
				entryData.setType(valueEntries.getKey());
				entryData.setValue(valueEntries.getValue());
				mapOwnerProcessData.getStatus().add(entryData);
			}
			mapOwnerDataList.getProcessData().add(mapOwnerProcessData);
		}

		return mapOwnerDataList;
	}

}
